/*
 * Checks how Firestore event documents are read through the app's snapshot extension functions,
 * and how Feedback is stored in the Realtime Database. The doc helper merges the given fields into
 * events/e1 and reads the document back. dbValue reads a database path once, as the app does.
 */
package taldelin.wedmingo

import android.os.Looper
import com.google.firebase.Timestamp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import taldelin.wedmingo.commons.getFieldDate
import taldelin.wedmingo.commons.getFieldString
import taldelin.wedmingo.commons.toEventDetail
import taldelin.wedmingo.models.EventTimeline
import taldelin.wedmingo.models.Feedback
import java.util.Date

/** The Realtime Database's value at [path] as [type] (Any gives the stored tree), read once as the app reads it. */
internal fun <T> dbValue(path: String, type: Class<T>): T? {
    // Stays null if the listener has not fired by the time the looper is idle, or if the read is
    // cancelled.
    var value: T? = null
    FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.getValue(type) }
        override fun onCancelled(error: DatabaseError) {}
    })
    // Firebase delivers the listener on the main looper, so idling it runs onDataChange before
    // value is returned.
    shadowOf(Looper.getMainLooper()).idle()
    return value
}

/** The rules of DocumentSnapshotExtensions (on the stand-in's Firestore documents) and of Feedback's likes. */
class DataRulesTest : AppTestBase() {
    private fun doc(vararg fields: Pair<String, Any?>): DocumentSnapshot {
        put("events/e1", *fields)
        val read = FirebaseFirestore.getInstance().collection("events").document("e1").get()
        settle(1)
        // The result is only present once the get task has completed within the single settle
        // round.
        return read.result!!
    }

    @Test
    fun plainNameWinsOverItsCopy() {
        val event = doc("name" to "Plain", "c_name" to "Copy", "c_bride" to "Bea")
        // "name" uses the plain field even though c_name exists. "bride" has only c_bride, so it
        // falls back to that. "groom" is absent in both forms and gives null.
        assertEquals(listOf("Plain", "Bea", null), listOf("name", "bride", "groom").map(event::getFieldString))
    }

    @Test
    fun datesFromTimestampsAndIsoStrings() {
        val event = doc("at" to Timestamp(Date(1000)), "iso" to "2019-05-01T10:00:00+0700", "junk" to "soon")
        // "2019-05-01T10:00:00+0700" is 03:00 UTC, which is 1556679600000 ms. "soon" parses as
        // neither a timestamp nor an ISO date and gives null.
        assertEquals(listOf(Date(1000), Date(1556679600000), null), listOf("at", "iso", "junk").map(event::getFieldDate))
    }

    @Test
    fun timelinesAndHostsKeepOnlyWellFormedItems() {
        // Timeline items that are not maps, such as "noise", are dropped, and a missing completed
        // flag reads as false. In hosts, the number 7 is dropped, and the strings keep their
        // order.
        val event = doc("c_timelines" to listOf(mapOf("time" to "18:00", "title" to "Dinner"), "noise",
            mapOf("time" to "20:00", "title" to "Dance", "completed" to true)), "hosts" to listOf("u1", 7, "u2")).toEventDetail()
        assertEquals(listOf(EventTimeline(false, "18:00", "Dinner"), EventTimeline(true, "20:00", "Dance")), event.timelines)
        assertEquals(listOf("u1", "u2"), event.hosts)
    }

    @Test
    fun onlyLikedFeaturesAreStoredAndReadBack() {
        // likeVote(true) followed by likeVote(false) leaves vote unliked. The stored features map
        // then holds only the true entries, dookdik and guestbook, and the features with no entry
        // read back as false.
        val liked = Feedback().apply { likeDookdik(true); likeVote(true); likeVote(false); likeGuestBook(true) }
        FirebaseDatabase.getInstance().getReference("feedback/u1").setValue(liked)
        settle(1)
        assertEquals(mapOf("dookdik" to true, "guestbook" to true), dbValue("feedback/u1/features", Any::class.java))
        val back = dbValue("feedback/u1", Feedback::class.java)!!
        assertEquals(listOf(true, false, false, true), back.run { listOf(isLikeDookdik(), isLikeBouquet(), isLikeVote(), isLikeGuestbook()) })
    }
}
