/*
 * Opens the event screen on its fifth page, the dookdik page, and answers the camera permission
 * request that page makes. When the permission is denied, the info text asks for the camera. When
 * it is granted, the page shows a GLView in its preview if filesDir/e1/dookdik/meta.json exists,
 * and the feature-disabled text if it does not.
 */
package taldelin.wedmingo

import android.Manifest.permission.CAMERA
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import taldelin.wedmingo.commons.BundleKeys
import taldelin.wedmingo.view.dookdik.DookdikFragment
import taldelin.wedmingo.view.dookdik.GLView
import taldelin.wedmingo.view.eventdetail.EventDetailActivity
import java.io.File

class DookdikPageTest : AppTestBase() {
    @Test
    fun deniedCameraAsksForIt() =
        assertEquals(app.getString(R.string.dookdik_camera_permission_required), info(answerCamera(PERMISSION_DENIED)))

    // The pager may show the page before it is attached.
    @Test
    fun shownBeforeAttachedIsSafe() = DookdikFragment.newInstance().setUserVisibleHint(true)

    @Test
    fun grantedCameraShowsTheEventsDookdik() {
        // The meta goes under filesDir/{EVENT_ID}/dookdik, with "e1" as the event id used by
        // answerCamera. GLView parses this file when it is built.
        File(app.filesDir, "e1/dookdik").apply { mkdirs() }.resolve("meta.json")
            .writeText("""{"updated":1,"images":[{"name":"a.jpg","updated":1}]}""")
        val preview = answerCamera(PERMISSION_GRANTED).findViewById<FrameLayout>(R.id.preview)
        assertTrue(preview.childCount == 1 && preview.getChildAt(0) is GLView)
    }

    @Test
    fun grantedCameraWithoutDookdikSaysDisabled() =
        assertEquals(app.getString(R.string.event_feature_disabled), info(answerCamera(PERMISSION_GRANTED)))

    private fun info(activity: AppCompatActivity) = activity.findViewById<TextView>(R.id.dookdik_info).text.toString()

    private fun answerCamera(result: Int): AppCompatActivity {
        val activity = start(EventDetailActivity::class.java, Intent(app, EventDetailActivity::class.java)
            .putExtra(BundleKeys.EVENT_ID, "e1").putExtra(BundleKeys.EVENT_NAME, "Party"))
        // Index 4 is the dookdik page, the fifth one added to the pager. Showing it is what makes
        // the page ask for the camera.
        activity.findViewById<ViewPager>(R.id.viewpager).currentItem = 4
        settle()
        // Exactly one permission, CAMERA, must have been requested by this point.
        assertEquals(listOf(CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Granting CAMERA on the app as well means a later permission check by the page agrees
        // with the result passed to it.
        if (result == PERMISSION_GRANTED) shadowOf(app).grantPermissions(CAMERA)
        // Delivers the answer directly to the fragment with request code 0. single() fails unless
        // the pager holds exactly one dookdik fragment.
        activity.supportFragmentManager.fragments.filterIsInstance<DookdikFragment>().single()
            .onRequestPermissionsResult(0, arrayOf(CAMERA), intArrayOf(result))
        // The page reads the meta on a background thread; wait for it to show its result.
        val preview = activity.findViewById<FrameLayout>(R.id.preview)
        // Settles for up to 200 rounds while the preview is empty and the info still shows
        // dookdik_init. It stops as soon as either changes, so a page stuck at init fails the
        // assertions that follow.
        repeat(200) { if (preview.childCount == 0 && info(activity) == app.getString(R.string.dookdik_init)) settle(1) }
        return activity
    }
}
