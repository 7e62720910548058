/*
 * Tests the event detail screen. EventPageTest stores events/e1, opens EventDetailActivity with
 * the extras it reads, and adds helpers that reach pager pages, click and read views, and tap
 * RecyclerView rows. EventDetailTest uses these helpers to check the title and five pages, the
 * home page's texts, the timeline toggle, the highlight video controls and the privacy row. Each
 * helper that triggers work calls settle() afterwards, so that Firestore reads and UI updates are
 * done before the assertions run.
 */
package taldelin.wedmingo

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import taldelin.wedmingo.commons.BundleKeys
import taldelin.wedmingo.view.dookdik.DookdikFragment
import taldelin.wedmingo.view.eventdetail.EventDetailActivity
import taldelin.wedmingo.view.eventdetail.EventDetailAttendingFragment
import taldelin.wedmingo.view.eventdetail.EventDetailHomeFragment
import taldelin.wedmingo.view.eventdetail.EventDetailMapFragment
import taldelin.wedmingo.view.eventdetail.EventDetailVoteCategoriesFragment
import taldelin.wedmingo.view.privacy.PrivacyActivity

/** Opens events/e1 as EventsFragment does, and reaches its pages. */
abstract class EventPageTest : AppTestBase() {
    protected fun openEvent(vararg fields: Pair<String, Any?>): EventDetailActivity {
        // Extra fields go into the same document as the fixed name, so each test adds only what
        // its page shows.
        put("events/e1", "name" to "Party", *fields)
        return start(EventDetailActivity::class.java, Intent(app, EventDetailActivity::class.java)
            .putExtra("EVENT_ID", "e1").putExtra("EVENT_NAME", "Party"))
    }

    /**
     * Asks the pager's adapter for the fragment at index i. Callers then use requireView on it, so
     * the fragment must already have a view.
     */
    protected fun EventDetailActivity.page(i: Int): Fragment =
        (findViewById<ViewPager>(R.id.viewpager).adapter as FragmentStatePagerAdapter).getItem(i)

    /**
     * Returns performClick's result only after settle(), so the caller can see whether a listener
     * handled the click and can also see its effects.
     */
    protected fun Fragment.click(id: Int) = requireView().findViewById<View>(id).performClick().also { settle() }

    protected fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /**
     * displayName is a map holding a value and a visibility flag; any further fields follow it in
     * the same array.
     */
    protected fun person(name: String, vararg more: Pair<String, Any?>) =
        arrayOf("displayName" to mapOf("value" to name, "visible" to true), *more)

    /**
     * Splits at the last slash into collection and document id. For example, users/u/events/e1
     * becomes the collection users/u/events and the document e1. settle() runs before result is
     * read.
     */
    protected fun doc(path: String): DocumentSnapshot =
        FirebaseFirestore.getInstance().collection(path.substringBeforeLast('/'))
            .document(path.substringAfterLast('/')).get().also { settle() }.result!!

    /** A finger tap on the row at [position], as RecyclerItemClickListener sees it. */
    protected fun RecyclerView.tap(position: Int) {
        // getChildAt counts only the rows that are laid out, so position is an index among the
        // rows on screen.
        val row = getChildAt(position)
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // The up comes 50 ms after the down, at the same point, so the two events count as a short
        // tap and not a drag.
        dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }
}

class EventDetailTest : EventPageTest() {
    @Test
    fun opensWithTitleAndFivePages() {
        val activity = openEvent()
        val pager = activity.findViewById<ViewPager>(R.id.viewpager)

        assertEquals("Party", activity.supportActionBar!!.title)
        assertEquals(5, pager.adapter!!.count)
        val types = listOf(EventDetailHomeFragment::class, EventDetailAttendingFragment::class,
            EventDetailVoteCategoriesFragment::class, EventDetailMapFragment::class, DookdikFragment::class)
        // Each page is selected before it is checked, so the page the pager shows must report
        // userVisibleHint as true.
        types.forEachIndexed { i, type ->
            pager.currentItem = i
            settle()
            assertTrue(type.isInstance(activity.page(i)) && activity.page(i).userVisibleHint)
        }
        // The fifth page gets the event id in its arguments under BundleKeys.EVENT_ID.
        assertEquals("e1", activity.page(4).requireArguments().getString(BundleKeys.EVENT_ID))
    }

    @Test
    fun homeShowsTextsAndTimeline() {
        val home = openEvent("theme" to "Roses", "serving" to "Buffet", "hashtag" to "#party",
            "timelines" to listOf(mapOf("time" to "18:00", "title" to "Dinner", "completed" to true),
                mapOf("time" to "21:00", "title" to "Dance"))).page(0)

        // Parking is never stored, so its field shows n/a.
        assertEquals(listOf("Roses", "Buffet", "n/a", "#party"),
            listOf(R.id.txtTheme, R.id.txtServing, R.id.txtParking, R.id.txtHashTag).map { home.text(it) })
        val timeline = home.requireView().findViewById<View>(R.id.expandableTimeline)
        // The timeline starts collapsed. The first click on rowTimeline shows each entry's time
        // and title in order, and the second click hides them again.
        assertFalse(timeline.isShown)
        home.click(R.id.rowTimeline)
        assertEquals(listOf("18:00", "Dinner", "21:00", "Dance"), texts(timeline))
        home.click(R.id.rowTimeline)
        assertFalse(timeline.isShown)
    }

    @Test
    fun highlightVideoPlaysThenPauses() {
        val home = openEvent("highlightVideo" to "https://example.com/v.mp4").page(0)
        val loading = home.requireView().findViewById<View>(R.id.loadingHighlightVideo)
        fun shown(id: Int) = home.requireView().findViewById<View>(id).visibility == View.VISIBLE

        // No settle() follows this click, so the loading indicator and the pause button can be
        // checked before the video is ready.
        home.requireView().findViewById<View>(R.id.btnPlayHighlightVideo).performClick()
        assertTrue(loading.visibility == View.VISIBLE && shown(R.id.btnPauseHighlightVideo))
        settle()
        assertFalse(loading.visibility == View.VISIBLE || shown(R.id.btnPlayHighlightVideo))
        // Pausing replaces the pause button with the resume button.
        home.click(R.id.btnPauseHighlightVideo)
        assertTrue(shown(R.id.btnResumeHighlightVideo) && !shown(R.id.btnPauseHighlightVideo))
    }

    @Test
    fun privacyRowOpensEventScopedPrivacy() {
        val activity = openEvent()
        activity.page(0).click(R.id.btnPrivacySetting)

        // The privacy row starts PrivacyActivity with the scope Event and the event id.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PrivacyActivity::class.java.name, next.component!!.className)
        assertEquals("Event", next.getStringExtra(BundleKeys.PRIVACY_SETTINGS_SCOPE))
        assertEquals("e1", next.getStringExtra(BundleKeys.EVENT_ID))
    }
}
