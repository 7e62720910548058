/*
 * Tests the vote features under events/e1/features/votes. EventDetailActivity's category list
 * shows enabled categories by title and disabled ones by their placeholder, and tapping a category
 * opens VoteActivity with its id and name. VoteActivity counts the voters under each choice, marks
 * the signed-in user's choice and moves that vote when another choice is tapped. tap sends
 * synthetic touches to a list row, and rows reads each row as "title count", adding " ✓" when
 * marked.
 */
package taldelin.wedmingo

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import taldelin.wedmingo.commons.BundleKeys
import taldelin.wedmingo.view.eventdetail.EventDetailActivity
import taldelin.wedmingo.view.vote.VoteActivity

class VoteTest : AppTestBase() {
    private val categories = "events/e1/features/votes/categories"
    private val choices = "$categories/c1/choices"

    @Test
    fun categoriesOpenTheirVote() {
        // c1 is enabled and shows its title; c2 is disabled and shows its placeholder "Coming
        // soon" instead.
        put("$categories/c1", "title" to "Best dress", "enabled" to true, "image" to "gs://wedmingo.appspot.com/c1.png")
        put("$categories/c2", "title" to "Best dance", "enabled" to false, "placeholder" to "Coming soon")
        val activity = start(EventDetailActivity::class.java, Intent(app, EventDetailActivity::class.java)
            .putExtra(BundleKeys.EVENT_ID, "e1").putExtra(BundleKeys.EVENT_NAME, "Party"))
        // The category list sits on page index 2 of the pager.
        activity.findViewById<ViewPager>(R.id.viewpager).currentItem = 2
        settle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerview_vote_categories)
        assertEquals(listOf("Best dress", "Coming soon"), texts(list))

        tap(list, "Best dress")
        val vote = shadowOf(activity).nextStartedActivity
        assertEquals(VoteActivity::class.java.name, vote.component!!.className)
        assertEquals(listOf("e1", "c1", "Best dress"),
            listOf("EVENT_ID", "CATEGORY_ID", "CATEGORY_NAME").map { vote.getStringExtra(it) })
    }

    @Test
    fun tappingAnotherChoiceMovesTheVote() {
        val uid = signIn("ann@example.com")
        put("$choices/k1", "title" to "Anna")
        put("$choices/k2", "title" to "Ben")
        put("$choices/k1/voters/$uid", "displayName" to "Guest")
        put("$choices/k1/voters/u2", "displayName" to "Bob")
        val vote = start(VoteActivity::class.java, Intent(app, VoteActivity::class.java)
            .putExtra("EVENT_ID", "e1").putExtra("CATEGORY_ID", "c1").putExtra("CATEGORY_NAME", "Best dress"))
        val list = vote.findViewById<RecyclerView>(R.id.recyclerview_vote_items)
        assertEquals("Best dress", vote.title)
        // Anna has two voters, one of them the user, so her row reads "Anna 2 ✓"; Ben has none.
        assertEquals(listOf("Anna 2 ✓", "Ben 0"), rows(list))

        tap(list, "Ben")
        // After the tap, the user's voter document leaves k1 and is created under k2, giving "Anna
        // 1" and "Ben 1 ✓".
        assertEquals(listOf("Anna 1", "Ben 1 ✓"), rows(list))
        assertEquals(listOf(false, true), listOf("k1", "k2").map { voted(it, uid) })
    }

    private fun voted(choice: String, uid: String) =
        FirebaseFirestore.getInstance().collection("$choices/$choice/voters").document(uid).get().also { settle(1) }.result!!.exists()

    /**
     * Joins a row's first two texts, title and count, and adds " ✓" when the check view is shown.
     * Rows are sorted so the result does not depend on on-screen order.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
        texts(row).take(2).joinToString(" ") + if (row.findViewById<View>(R.id.vote_item_check).isShown) " ✓" else ""
    }.sorted()

    private fun tap(list: RecyclerView, text: String) {
        // Picks the first visible row containing the text; first() throws if no row matches.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { text in texts(it) }
        val (x, y) = row.left + row.width / 2f to row.top + row.height / 2f
        // Down and up share one timestamp, so the pair reads as a tap at the row's centre.
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
            .forEach { list.dispatchTouchEvent(MotionEvent.obtain(time, time, it, x, y, 0)) }
        settle()
    }
}
