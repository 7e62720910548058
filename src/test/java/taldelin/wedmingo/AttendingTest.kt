/*
 * Drives the attending page, page 1 of the event screen, and the full attending list through their
 * views. It checks what lands in events/e1/participants/{uid} and which names are shown.
 * Participant documents are put before the screen opens, so the page reads them on first load.
 * Taps on a name are checked through the extras of the activity started next.
 */
package taldelin.wedmingo

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import taldelin.wedmingo.view.attending.AttendingActivity
import taldelin.wedmingo.view.profile.ProfileActivity
import java.util.Date

class AttendingTest : EventPageTest() {
    // Saved privacy settings without a picture.
    private val noPicture = "profileImage" to mapOf("value" to "", "visible" to true)

    /**
     * Expects the activity that from started last to be ProfileActivity, with the tapped user in
     * USER_ID and "e1" in EVENT_ID.
     */
    private fun assertOpensProfile(from: Activity, uid: String) {
        val next = shadowOf(from).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, next.component!!.className)
        assertEquals(listOf(uid, "e1"), listOf(next.getStringExtra("USER_ID"), next.getStringExtra("EVENT_ID")))
    }

    @Test
    fun answersAreSavedAndHighlighted() {
        val uid = signIn("ann@example.com")
        val page = openEvent().page(1)
        val answers = listOf(R.id.btnAttendingNo to "no", R.id.btnAttendingMaybe to "maybe", R.id.btnAttendingYes to "yes")
        // A button counts as highlighted when its background was inflated from circle_pink.
        fun pink(id: Int) = shadowOf(page.requireView().findViewById<View>(id).background).createdFromResId == R.drawable.circle_pink

        // Answers are clicked in the order no, maybe, yes, and after each click only that button
        // is pink; after maybe, for example, the expected list is [false, true, false]. Guests is
        // saved as 1 only with yes and is absent otherwise.
        for ((id, choice) in answers) {
            page.click(id)
            val saved = doc("events/e1/participants/$uid")
            assertEquals(choice, saved.getString("choice"))
            assertNotNull(saved.getTimestamp("choiceUpdateAt"))
            assertEquals(if (choice == "yes") 1L else null, saved.getLong("guests"))
            assertEquals(answers.map { it.first == id }, answers.map { pink(it.first) })
        }
    }

    @Test
    fun guestsStayWithinOneToTwentyAndSaveAsYes() {
        val uid = signIn("ann@example.com")
        val page = openEvent().page(1)
        page.click(R.id.btnAttendingYes)
        page.click(R.id.btnEditGuests)
        // Decreasing from the starting count leaves 1, the floor. Twenty increases stop at 20
        // rather than going past it. The second btnEditGuests click ends editing, after which the
        // document holds yes with 20 guests.
        page.click(R.id.btnDecreaseGuests)
        assertEquals("1", page.text(R.id.txtNoOfPeople))
        repeat(20) { page.click(R.id.btnIncreaseGuests) }
        assertEquals("20", page.text(R.id.txtNoOfPeople))
        page.click(R.id.btnEditGuests)

        val saved = doc("events/e1/participants/$uid")
        assertEquals(listOf("yes", 20L), listOf(saved.getString("choice"), saved.getLong("guests")))
    }

    @Test
    fun yesParticipantsAreListedAndOpenTheirProfile() {
        put("events/e1/participants/u1", *person("Bea", "choice" to "yes", "choiceUpdateAt" to Date(1000), noPicture))
        put("events/e1/participants/u2", *person("Cal", "choice" to "no", "choiceUpdateAt" to Date(2000)))
        put("events/e1/participants/u3", *person("Dan", "choice" to "yes", "choiceUpdateAt" to Date(3000)))
        val activity = openEvent()
        val list = activity.page(1).requireView().findViewById<RecyclerView>(R.id.recyclerviewParticipants)

        // Only yes answers are listed, newest choiceUpdateAt first: Dan (3000) comes before Bea
        // (1000), and Cal, who said no, is left out. Row 1 is therefore Bea, u1.
        assertEquals(listOf("Dan", "Bea"), texts(list))
        list.tap(1)
        assertOpensProfile(activity, "u1")
    }

    @Test
    fun moreListsYesParticipantsByRank() {
        put("events/e1/participants/u1", *person("Bea", "choice" to "yes", "rank" to 1, noPicture))
        put("events/e1/participants/u2", *person("Cal", "choice" to "no", "rank" to 9))
        put("events/e1/participants/u3", *person("Dan", "choice" to "yes", "rank" to 5))
        val event = openEvent()
        event.page(1).click(R.id.txtMoreParticipants)
        val all = follow(event, AttendingActivity::class.java)

        // The full list orders yes answers by rank, higher first: Dan (5) comes before Bea (1).
        // Cal's rank 9 does not count because his choice is no, so row 0 is Dan, u3.
        assertEquals(listOf("Dan", "Bea"), texts(all.findViewById(R.id.container)))
        all.findViewById<RecyclerView>(R.id.attending_recyclerview).tap(0)
        assertOpensProfile(all, "u3")
    }

    @Test
    fun attendingShowsNoneTextWithoutYes() {
        put("events/e1/participants/u2", *person("Cal", "choice" to "no", "rank" to 9))
        // Started on its own with only EVENT_ID. With no yes participant, the container holds
        // nothing but the attending_none text.
        val all = start(AttendingActivity::class.java, Intent(app, AttendingActivity::class.java).putExtra("EVENT_ID", "e1"))

        assertEquals(listOf(app.getString(R.string.attending_none)), texts(all.findViewById(R.id.container)))
    }
}
