/*
 * Checks the app's launch state: starting AuthActivity leaves night mode off, registers a
 * Crashlytics kit with Fabric and shows both sign-in buttons. Night mode and the Fabric kits are
 * global settings, so they are asserted after the start rather than read from the screen.
 */
package taldelin.wedmingo

import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatDelegate
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import taldelin.wedmingo.view.auth.AuthActivity

class StartTest : AppTestBase() {
    @Test
    fun launcherShowsBothSignInButtons() {
        val activity = start(AuthActivity::class.java)

        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertTrue(Fabric.kits.any { it is Crashlytics })
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.btnSignInViaPhone).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.btnSignInViaEmail).visibility)
    }
}
