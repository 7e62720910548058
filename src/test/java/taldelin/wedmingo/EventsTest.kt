/*
 * Tests the events list and the ways of joining an event. Helpers store events together with the
 * user's membership documents. gala() stores event e3, invite token t1 and an empty dookdik
 * meta.json in storage. Joining by scanned QR code and joining by link both end in assertJoined,
 * which checks the message shown, the joinAt write, one queued dookdik update and the downloaded
 * meta.json. Other tests cover a denied camera, an event already joined, failing reads or writes,
 * and a view model with no signed-in user.
 */
package taldelin.wedmingo

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import com.google.firebase.StandIn
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import jp.shts.android.library.TriangleLabelView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import taldelin.wedmingo.view.eventdetail.EventDetailActivity
import taldelin.wedmingo.view.events.JoinEventActivity
import taldelin.wedmingo.view.events.JoinEventFragment
import taldelin.wedmingo.view.main.MainActivity
import taldelin.wedmingo.viewmodels.EventsViewModel
import java.io.File
import java.time.Instant
import java.util.Date

/**
 * Native graphics give real Bitmap pixels and real PNG encoding, which the thumbnail and the QR
 * frame rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EventsTest : AppTestBase() {
    private val link = "https://wedmingo.page.link/?link=https://wedmingo.com/invite/t1"

    @After
    fun noCamera() { System.clearProperty("wedmingo.camera.frame") }

    /**
     * Noon UTC keeps the local calendar day unchanged for zone offsets between -11 and +11 hours.
     */
    private fun day(d: String) = Timestamp(Date.from(Instant.parse("${d}T12:00:00Z")))

    /**
     * Stores both the event document and the user's membership with joinAt; the list tests need
     * both.
     */
    private fun event(uid: String, id: String, start: String, vararg fields: Pair<String, Any?>) {
        put("events/$id", "schedule" to mapOf("start" to day(start)), *fields)
        put("users/$uid/events/$id", "joinAt" to Date())
    }

    private fun gala() {
        put("events/e3", "name" to "Gala", "schedule" to mapOf("start" to day("2021-06-01")), "executed" to day("2021-01-01"))
        put("inviteTokens/t1", "eventId" to "e3", "eventName" to "Gala")
        // An empty meta.json in storage lets the dookdik update queued by joining finish without
        // images.
        File(storage, "events/e3/dookdik/meta.json").apply { parentFile!!.mkdirs(); writeText("""{"updated":1,"images":[]}""") }
    }

    private fun shown(activity: Activity) = texts(activity.window.decorView)

    private fun openLink() = start(MainActivity::class.java, Intent(app, MainActivity::class.java).setData(Uri.parse(link)))

    private fun assertJoined(main: Activity, uid: String) {
        assertTrue(shown(main).toString(), "You joined Gala" in shown(main))
        val doc = FirebaseFirestore.getInstance().collection("users/$uid/events").document("e3").get()
        settle()
        assertNotNull(doc.result!!.get("joinAt"))
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("dookdik-update-e3").get().size)
        val downloaded = File(app.filesDir, "e3/dookdik/meta.json")
        // The download finishes in the background, so this polls for up to 50 settle(1) steps
        // before asserting.
        repeat(50) { if (!downloaded.exists()) settle(1) }
        assertTrue(downloaded.exists())
        // Exactly one row is shown: the event just joined.
        assertEquals(1, main.findViewById<RecyclerView>(R.id.recyclerview_events).adapter!!.itemCount)
    }

    @Test
    fun eventsListedNewestFirstAndTapOpensDetail() {
        val uid = signIn("ann@x.com")
        event(uid, "e1", "2019-05-04", "name" to "Spring", "bride" to "Ann", "groom" to "Bob",
            "hosts" to listOf(uid), "executed" to day("2019-01-01"))
        // A 4x4 PNG at t.png in storage serves as e2's thumbnail.
        File(storage, "t.png").outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        event(uid, "e2", "2020-01-10", "name" to "Winter", "bride" to "Cat", "groom" to "Dan",
            "isDemo" to true, "executed" to day("2019-01-01"), "thumbnailImage" to "gs://wedmingo.appspot.com/t.png")
        val main = start(MainActivity::class.java)
        val rows = main.findViewById<RecyclerView>(R.id.recyclerview_events).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }
        fun backgrounds() = rows.map { it.findViewById<ImageView>(R.id.event_background).drawable }
        repeat(50) { if (backgrounds()[0] == null) settle(1) } // Glide decodes on its own threads
        assertNotNull(backgrounds()[0])

        // Rows are ordered by start, newest first, so e2 is above e1. Each row shows day, month,
        // year, bride and groom.
        assertEquals(listOf("10", "Jan", "2020", "Bride: Cat", "Groom: Dan"), texts(rows[0]))
        assertEquals(listOf("04", "May", "2019", "Bride: Ann", "Groom: Bob"), texts(rows[1]))
        // e2 is a demo and e1 lists the user among its hosts, which gives the DEMO and HOST
        // ribbons.
        assertEquals(listOf("DEMO", "HOST"), rows.take(2).map { it.findViewById<TriangleLabelView>(R.id.ribbon).primaryText })

        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            (rows[0].parent as View).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10f, rows[0].top + 10f, 0))
        val next = shadowOf(main).nextStartedActivity
        assertEquals(EventDetailActivity::class.java.name, next.component?.className)
        assertEquals(listOf("e2", "Winter"), listOf(next.getStringExtra("EVENT_ID"), next.getStringExtra("EVENT_NAME")))

        // Rows bound again to events without a picture drop the one they showed.
        event(uid, "e2", "2020-01-10", "thumbnailImage" to "")
        settle()
        assertEquals(listOf(null, null), backgrounds())
    }

    @Test
    fun scanningInviteCodeJoinsEvent() {
        val uid = signIn("ann@x.com")
        gala()
        // Encodes the invite link as a 200x200 QR matrix and paints it pixel by pixel, black for
        // set modules, into a PNG file.
        val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 200, 200)
        val frame = File.createTempFile("qrcode", ".png")
        val image = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 200) image.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        frame.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // CAMERA is granted up front, so the scan screen does not stop at the permission request.
        shadowOf(app).grantPermissions(CAMERA)
        val main = start(MainActivity::class.java)
        main.findViewById<View>(R.id.fab).performClick()
        val scan = follow(main, JoinEventActivity::class.java)
        val holder = shadowOf(scan.findViewById<SurfaceView>(R.id.surfaceViewQRCode)).fakeSurfaceHolder
        // The surface goes away and comes back, as when the app is sent to the background.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder); it.surfaceDestroyed(holder) }
        // The frame path is set only before the second surfaceCreated, so any decoded result must
        // come from the recreated surface.
        System.setProperty("wedmingo.camera.frame", frame.path)
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // Polls until the scan screen finishes after setting its result.
        repeat(50) { if (!scan.isFinishing) settle(1) }

        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        assertEquals(link, shadowOf(scan).resultIntent.dataString)
        // Robolectric does not deliver activity results by itself, so the scan result is handed to
        // MainActivity here.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scan).resultIntent)
        settle()
        assertJoined(main, uid)
    }

    @Test
    fun deniedCameraCancelsScan() {
        val scan = start(JoinEventActivity::class.java)
        (scan.supportFragmentManager.fragments[0] as JoinEventFragment)
            .onRequestPermissionsResult(1, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(scan.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).resultCode)
    }

    @Test
    fun inviteLinkOpeningAppJoinsEvent() {
        val uid = signIn("ann@x.com")
        gala()
        assertJoined(openLink(), uid)
    }

    @Test
    fun inviteLinkToJoinedEventSaysAlreadyJoined() {
        val uid = signIn("ann@x.com")
        gala()
        put("users/$uid/events/e3", "joinAt" to Date())
        // The membership already exists, so opening the link reports that instead of joining
        // again.
        assertTrue("You have already joined Gala" in shown(openLink()))
    }

    @Test
    fun failedTokenReadOrJoinWriteSaysJoiningFailed() {
        val uid = signIn("ann@x.com")
        gala()
        // The token read and then the membership write are denied in turn, and both must give the
        // same failure message. Clearing the list after each pass keeps the two runs apart.
        for (path in listOf("inviteTokens", "users/$uid/events/e3")) {
            StandIn.deniedPaths.add(path)
            assertTrue(path, "Could not join the event." in shown(openLink()))
            StandIn.deniedPaths.clear()
        }
    }

    @Test
    fun joiningSignedOutAsksToSignIn() {
        val viewModel = EventsViewModel()
        settle()
        viewModel.joinEventFromDeepLink(Uri.parse("https://wedmingo.com/invite/t1"))
        settle()
        // No user is signed in, so the join reports user_not_signed_in through eventJoiningStatus.
        assertEquals("user_not_signed_in", viewModel.eventJoiningStatus.value)
    }
}
