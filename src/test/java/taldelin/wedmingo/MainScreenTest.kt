/*
 * Tests MainActivity's drawer and logout. nav() finds the NavigationView, and badge() reads
 * DrawerLayout's private mListeners by reflection to get the one BadgeDrawerToggle registered
 * there. logOut() signs in, opens the main screen and triggers the logout menu item. The tests
 * check the header texts, the unread count, a profile picture loaded from storage, and what
 * follows a logout that succeeds or fails.
 */
package taldelin.wedmingo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.google.firebase.StandIn
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import taldelin.wedmingo.view.auth.AuthActivity
import taldelin.wedmingo.view.main.BadgeDrawerToggle
import taldelin.wedmingo.view.main.MainActivity
import java.io.File

class MainScreenTest : AppTestBase() {
    private fun MainActivity.nav() = findViewById<NavigationView>(R.id.nav_view)

    /**
     * single() fails unless exactly one BadgeDrawerToggle listener is registered.
     */
    private fun MainActivity.badge() = DrawerLayout::class.java.getDeclaredField("mListeners").let {
        it.isAccessible = true
        (it.get(findViewById(R.id.drawer_layout)) as List<*>).filterIsInstance<BadgeDrawerToggle>().single()
    }

    private fun logOut(): MainActivity {
        signIn("ann@x.com", "Ann")
        return start(MainActivity::class.java).also {
            it.nav().menu.performIdentifierAction(R.id.nav_logout, 0)
            settle()
        }
    }

    @Test
    fun drawerShowsProfileAndUnreadCount() {
        val uid = signIn("ann@x.com", "Ann")
        val inbox = FirebaseDatabase.getInstance().getReference("messages/$uid")
        // The three messages have isRead null, false and true. Two of them count as unread, which
        // gives Inbox (2) and a badge of 2.
        listOf(null, false, true).forEachIndexed { i, read ->
            inbox.child("m$i").setValue(mapOf("title" to "Hi $i", "isRead" to read))
        }
        val main = start(MainActivity::class.java)

        assertEquals(listOf("v2.0.8", "Ann", "ann@x.com"), texts(main.nav().getHeaderView(0)))
        assertEquals("Inbox (2)", main.nav().menu.getItem(0).title)
        assertTrue(main.badge().isBadgeEnabled)
        assertEquals("2", main.badge().badgeText)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun headerShowsProfilePictureFromStorage() {
        val uid = signIn("ann@x.com", "Ann")
        // An image from the app's own drawables is copied into storage and referenced by the
        // user's profileImage.
        val picture = File("src/main/res/drawable/ic_marker_active.png").copyTo(File(storage, "profiles/ann.png"))
        put("users/$uid", "profileImage" to "gs://wedmingo.appspot.com/profiles/ann.png")
        val header = start(MainActivity::class.java).nav().getHeaderView(0).findViewById<ImageView>(R.id.imgProfilePicture)
        val expected = picture.inputStream().use(BitmapFactory::decodeStream).center()
        // Only the centre pixel is compared, and the loop waits up to 50 settle(1) steps for the
        // loaded image to match it.
        repeat(50) { if ((header.drawable as? BitmapDrawable)?.bitmap?.center() != expected) settle(1) }
        assertEquals(expected, (header.drawable as BitmapDrawable).bitmap.center())
    }

    private fun Bitmap.center() = getPixel(width / 2, height / 2)

    @Test
    fun logoutReturnsToSignIn() {
        val main = logOut()
        assertEquals(AuthActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun failedLogoutShowsSnackbar() {
        // Denying auth/signOut makes the logout fail, so the screen stays open and shows
        // logout_failed in a snackbar.
        StandIn.deniedPaths += "auth/signOut"
        val main = logOut()
        val text = main.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text
        assertEquals(main.getString(R.string.logout_failed), text.toString())
        assertFalse(main.isFinishing)
    }
}
