/*
 * Tests InboxActivity over the Realtime Database node messages/uid, with a user signed in before
 * each test. message() writes one message with its id, the title T plus that id and an action,
 * then settles. tap() presses a row and returns the activity the tap started. The tests check
 * ordering, unread marks and the icon for each action, the empty text, and that a tap marks the
 * message read and opens the screen for its action.
 */
package taldelin.wedmingo

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import taldelin.wedmingo.view.inbox.InboxActivity
import taldelin.wedmingo.view.viewholders.InboxViewHolder

class InboxTest : AppTestBase() {
    private lateinit var uid: String

    @Before
    fun user() {
        uid = signIn("ann@example.com")
    }

    private fun message(id: String, action: String, vararg more: Pair<String, Any>) {
        db(id).setValue(mapOf("id" to id, "title" to "T$id", "action" to action, *more))
        settle()
    }

    private fun db(id: String) = FirebaseDatabase.getInstance().getReference("messages/$uid/$id")

    private fun list(inbox: InboxActivity) = inbox.findViewById<RecyclerView>(R.id.inbox_recyclerview)

    private fun tap(inbox: InboxActivity, position: Int): Intent {
        val list = list(inbox)
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so only
        // rows on screen can be tapped.
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up with the same time, 1 px inside the row's corner, make a tap on
            // that row.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, row.x + 1, row.y + 1, 0))
        }
        settle()
        return shadowOf(inbox).nextStartedActivity
    }

    @Test
    fun newestFirstWithUnreadMarkAndActionIcons() {
        message("m1", "video", "isRead" to true)
        message("m2", "feedback")
        message("m3", "map")
        message("m4", "event")
        val list = list(start(InboxActivity::class.java))
        val rows = (0..3).map { list.findViewHolderForAdapterPosition(it) as InboxViewHolder }

        // Messages are written m1 to m4 and shown newest first, starting with m4.
        assertEquals(listOf("Tm4", "Tm3", "Tm2", "Tm1"), rows.map { it.title.text.toString() })
        val pink = app.getColor(R.color.wedmingoPrimary)
        // Only m1 was written with isRead true. The three others show the primary colour as their
        // unread mark, and m1 shows transparent.
        assertEquals(listOf(pink, pink, pink, Color.TRANSPARENT), rows.map { (it.readLed.background as ColorDrawable).color })
        // From m4 down: event shows no icon, map shows the globe, feedback the paper plane and
        // video the play circle. The icon text counts only while the icon is visible.
        val icons = listOf(null, FontAwesomeIcons.fa_globe, FontAwesomeIcons.fa_paper_plane, FontAwesomeIcons.fa_play_circle)
        assertEquals(icons.map { it?.character()?.toString() }, rows.map { it.icon.text.toString().takeIf { _ -> it.icon.visibility == View.VISIBLE } })
    }

    @Test
    fun emptyTextUntilAMessageArrives() {
        val inbox = start(InboxActivity::class.java)
        val empty = inbox.findViewById<View>(R.id.inbox_empty)
        assertEquals(View.VISIBLE, empty.visibility)

        message("m1", "event")
        // Once a message arrives, the empty text becomes INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, empty.visibility)
        assertEquals(1, list(inbox).adapter!!.itemCount)
    }

    @Test
    fun tapMarksReadAndOpensTheMessagesScreen() {
        message("m1", "map", "latitude" to "52.1", "longitude" to "21.0", "routename" to "Main Hall")
        message("m2", "event", "event" to "e1")
        message("m3", "feedback")
        message("m4", "video", "video" to "https://v.example/1.mp4", "thumbVideo" to "gs://wedmingo.appspot.com/t.png")
        val inbox = start(InboxActivity::class.java)
        // Taps 0 to 3 hit m4, m3, m2 and m1, which the test names video, feedback, event and map.
        val (video, feedback, event, map) = (0..3).map { tap(inbox, it) }

        assertEquals(listOf("VideoPlayerActivity", "FeedbackActivity", "EventDetailActivity"),
            listOf(video, feedback, event).map { it.component!!.shortClassName.substringAfterLast('.') })
        assertEquals(listOf("https://v.example/1.mp4", "gs://wedmingo.appspot.com/t.png", "e1"),
            listOf(video.getStringExtra("VIDEO_URL"), video.getStringExtra("VIDEO_THUMBNAIL_URL"), event.getStringExtra("EVENT_ID")))
        // The map message opens a geo query made of latitude, longitude and the route name with
        // its space encoded, aimed at the Maps app package.
        assertEquals(Uri.parse("geo:0,0?q=52.1,21.0(Main%20Hall)"), map.data)
        assertEquals("com.google.android.apps.maps", map.`package`)
        // Every message, tapped one by one, reads isRead true afterwards.
        assertEquals(listOf(true, true, true, true), listOf("m1", "m2", "m3", "m4").map { dbValue("messages/$uid/$it/isRead", Any::class.java) })
    }
}
