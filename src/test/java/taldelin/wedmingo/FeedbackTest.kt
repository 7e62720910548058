/*
 * Tests FeedbackActivity against the Realtime Database node feedback/uid, with a user signed in
 * before each test. form() reads back what the screen shows: the checked id in each of the two
 * radio groups, the five checkboxes and the suggestion text. send() clicks send and returns the
 * snackbar text. The tests cover stored feedback filling the form, the written changes, a send
 * before loading finished, leaving during a send, and a denied send.
 */
package taldelin.wedmingo

import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import com.google.firebase.StandIn
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import taldelin.wedmingo.view.feedback.FeedbackActivity
import java.time.Duration

class FeedbackTest : AppTestBase() {
    private lateinit var uid: String
    private val boxes = listOf(R.id.check_dookdik, R.id.check_bouquet, R.id.check_vote, R.id.check_guestbook, R.id.check_standalone_dookdik)

    @Before
    fun user() {
        uid = signIn("fay@example.com")
    }

    /** The segments' checked ids, the boxes' states and the suggestion, as shown. */
    private fun FeedbackActivity.form() = listOf(
        segment(R.id.rate_app), segment(R.id.suggest_friend),
        boxes.map { findViewById<CheckBox>(it).isChecked }, findViewById<EditText>(R.id.suggestion).text.toString())

    /**
     * checkedRadioButtonId is -1 when nothing is checked, and takeIf turns that into null.
     */
    private fun FeedbackActivity.segment(id: Int) = findViewById<RadioGroup>(id).checkedRadioButtonId.takeIf { it > 0 }

    private fun FeedbackActivity.send(): String {
        findViewById<TextView>(R.id.btnSend).performClick()
        // Advances the main looper by 2 seconds, so the write finishes and the snackbar shows its
        // text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return window.decorView.findViewById<TextView>(R.id.snackbar_text).text.toString()
    }

    @Test
    fun storedFeedbackFillsTheFormAndSendWritesTheChanges() {
        FirebaseDatabase.getInstance().getReference("feedback/$uid").setValue(mapOf("rating" to 4, "suggestFriend" to 2,
            "standaloneDookdik" to true, "suggest" to "More music", "features" to mapOf("vote" to true)))
        val screen = start(FeedbackActivity::class.java)
        // The stored features.vote and standaloneDookdik check the third and fifth boxes in the
        // order of boxes.
        assertEquals(listOf(R.id.rate_app_4, R.id.suggest_friend_2, listOf(false, false, true, false, true), "More music"), screen.form())

        // Each click toggles a box, so dookdik turns on and vote turns off. That leaves features
        // holding only dookdik, and numbers read back as Long.
        listOf(R.id.rate_app_5, R.id.check_dookdik, R.id.check_vote).forEach { screen.findViewById<TextView>(it).performClick() }
        screen.findViewById<EditText>(R.id.suggestion).setText("Louder")
        assertEquals(app.getString(R.string.feedback_send_complete), screen.send())
        assertEquals(mapOf("rating" to 5L, "suggestFriend" to 2L, "standaloneDookdik" to true, "suggest" to "Louder",
            "features" to mapOf("dookdik" to true)), dbValue("feedback/$uid", Any::class.java))
    }

    @Test
    fun sendBeforeLoadingKeepsTheStoredFeedbackAndLeavingDuringSendIsSafe() {
        FirebaseDatabase.getInstance().getReference("feedback/$uid").setValue(mapOf("rating" to 4))
        // With feedback denied while the screen loads, the stored values never reach the form. A
        // send must then leave rating 4 in place.
        StandIn.deniedPaths.add("feedback")
        val screen = Robolectric.buildActivity(FeedbackActivity::class.java).setup()
        settle()
        StandIn.deniedPaths.clear()
        screen.get().findViewById<TextView>(R.id.btnSend).performClick()
        settle()
        assertEquals(mapOf("rating" to 4L), dbValue("feedback/$uid", Any::class.java))

        val other = Robolectric.buildActivity(FeedbackActivity::class.java).setup()
        settle()
        other.get().findViewById<TextView>(R.id.btnSend).performClick()
        // This screen is torn down before its send settles, and the stored rating must still be 4
        // afterwards.
        other.pause().stop().destroy()
        settle()
        assertEquals(4L, (dbValue("feedback/$uid", Any::class.java) as Map<*, *>)["rating"])
    }

    @Test
    fun noFeedbackShowsAnEmptyFormAndADeniedSendAnError() {
        val screen = start(FeedbackActivity::class.java)
        // Nothing is stored, so no segment is checked, every box is off and the suggestion is
        // empty.
        assertEquals(listOf(null, null, listOf(false, false, false, false, false), ""), screen.form())

        StandIn.deniedPaths.add("feedback")
        assertEquals(app.getString(R.string.feedback_send_error), screen.send())
    }
}
