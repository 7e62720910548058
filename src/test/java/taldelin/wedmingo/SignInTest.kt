/*
 * Tests of AuthActivity: a new e-mail account goes to Privacy and then to Main; a known user
 * reaches Main after a delay and queues unique work; leaving early starts nothing; cancelling or
 * being offline shows a snackbar. signInWith taps a button, drives KickoffActivity and returns its
 * result to auth. snackbar() and started() read from whichever auth screen was last set.
 */
package taldelin.wedmingo

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkManager
import com.firebase.ui.auth.KickoffActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import taldelin.wedmingo.view.auth.AuthActivity
import taldelin.wedmingo.view.main.MainActivity
import taldelin.wedmingo.view.privacy.PrivacyActivity
import java.time.Duration

class SignInTest : AppTestBase() {
    /**
     * This must be set, by signInWith or by the test itself, before snackbar() or started() is
     * called.
     */
    private lateinit var auth: AuthActivity

    /** Taps a sign-in button, plays the sign-in screen with [act] and hands its result back. */
    private fun signInWith(button: Int, act: (KickoffActivity) -> Unit) {
        auth = start(AuthActivity::class.java)
        auth.findViewById<Button>(button).performClick()
        // Peeking leaves the started intent queued, so it can still be followed while its intent
        // is kept as the request to answer.
        val request = shadowOf(auth).peekNextStartedActivityForResult().intent
        val kickoff = follow(auth, KickoffActivity::class.java)
        act(kickoff)
        shadowOf(auth).receiveResult(request, shadowOf(kickoff).resultCode, shadowOf(kickoff).resultIntent)
        settle()
    }

    private fun tap(kickoff: Activity, button: Int) = kickoff.findViewById<Button>(button).performClick()

    /**
     * If the view is missing, the null text becomes "null", so the assertion fails with a readable
     * value.
     */
    private fun snackbar() =
        auth.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text.toString()

    /**
     * Consumes the next started activity; returns null if there is none.
     */
    private fun started() = shadowOf(auth).nextStartedActivity?.component?.className

    @Test
    fun newAccountSetsPrivacyThenOpensMain() {
        signInWith(R.id.btnSignInViaEmail) {
            it.findViewById<EditText>(android.R.id.input).setText("new@x.com")
            tap(it, android.R.id.button1)
        }
        val privacy = shadowOf(auth).nextStartedActivityForResult.intent
        assertEquals(PrivacyActivity::class.java.name, privacy.component?.className)
        assertEquals("Global", privacy.getStringExtra("PRIVACY_SETTINGS_SCOPE"))

        // The privacy result is delivered as RESULT_OK with no data, which should open Main and
        // finish auth.
        shadowOf(auth).receiveResult(privacy, Activity.RESULT_OK, null)
        assertEquals(MainActivity::class.java.name, started())
        assertTrue(auth.isFinishing)
    }

    @Test
    fun knownUserOpensMainAfterDelayAndQueuesDookdikUpdate() {
        // Saved privacy settings without a picture.
        put("users/${signIn("ann@x.com", "Ann")}", "profileImage" to "")
        auth = start(AuthActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        assertNull(started())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, started())
        assertTrue(auth.isFinishing)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("dookdik-update-all").get().size)
    }

    @Test
    fun leavingBeforeTheDelayOpensNothing() {
        signIn("ann@x.com", "Ann")
        // The screen is built directly so the test can drive its lifecycle to destroy before the
        // delay ends.
        val screen = Robolectric.buildActivity(AuthActivity::class.java).setup()
        settle()
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertNull(shadowOf(screen.get()).nextStartedActivity)
    }

    @Test
    fun cancelShowsSnackbar() {
        // button2 on the sign-in screen cancels it.
        signInWith(R.id.btnSignInViaPhone) { tap(it, android.R.id.button2) }
        assertEquals(app.getString(R.string.sign_in_cancelled), snackbar())
    }

    @Test
    fun offlineShowsSnackbar() {
        signInWith(R.id.btnSignInViaPhone) {
            // Removing the active network before confirming makes the sign-in report no
            // connection.
            shadowOf(it.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
            tap(it, android.R.id.button1)
        }
        assertEquals(app.getString(R.string.sign_in_no_internet_connection), snackbar())
    }
}
