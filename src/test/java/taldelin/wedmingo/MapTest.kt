/*
 * Tests the map page of EventDetailActivity. events/e1 is stored with a start and an end, a place
 * name and a coordinate, and the pager is moved to page 3. The test takes the GoogleMap from the
 * page's SupportMapFragment and checks the marker and the camera. It then clicks the map,
 * expecting a Maps intent, and clicks the date view, expecting a calendar insert.
 */
package taldelin.wedmingo

import android.content.Intent
import android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME
import android.provider.CalendarContract.EXTRA_EVENT_END_TIME
import android.provider.CalendarContract.Events
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import taldelin.wedmingo.commons.BundleKeys
import taldelin.wedmingo.view.eventdetail.EventDetailActivity
import taldelin.wedmingo.view.eventdetail.EventDetailMapFragment
import java.text.SimpleDateFormat

class MapTest : AppTestBase() {
    @Test
    fun mapPageShowsThePlaceAndOpensMapsAndCalendar() {
        // Both values are parsed in the default time zone, so the page shows 7 PM whatever that
        // zone is.
        val (begin, end) = listOf("2030-06-15 19:00", "2030-06-15 23:30").map { SimpleDateFormat("yyyy-MM-dd HH:mm").parse(it)!! }
        put("events/e1", "name" to "Party", "schedule" to mapOf("start" to begin, "end" to end),
            "place" to mapOf("name" to "Grand Hall", "coordinate" to mapOf("latitude" to 13.75, "longitude" to 100.5)))
        val activity = start(EventDetailActivity::class.java, Intent(app, EventDetailActivity::class.java)
            .putExtra(BundleKeys.EVENT_ID, "e1").putExtra(BundleKeys.EVENT_NAME, "Party"))
        // Index 3 is the map page.
        activity.findViewById<ViewPager>(R.id.viewpager).currentItem = 3
        settle()
        val page = activity.supportFragmentManager.fragments.filterIsInstance<EventDetailMapFragment>().single()
        val mapFragment = page.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        lateinit var map: GoogleMap
        // The callback runs during the next settle(), so map is set before it is read.
        mapFragment.getMapAsync(object : OnMapReadyCallback { override fun onMapReady(m: GoogleMap?) { map = m!! } })
        settle()
        val place = LatLng(13.75, 100.5)
        assertEquals(listOf("Grand Hall" to place), map.markers.map { it.title to it.position })
        // The camera is centred on the place at zoom 16.
        assertEquals(place to 16f, map.cameraTarget to map.cameraZoom)

        mapFragment.requireView().performClick()
        val geo = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "geo:0,0?q=13.75,100.5(Grand%20Hall)", "com.google.android.apps.maps"),
            listOf(geo.action, geo.dataString, geo.`package`))

        val date = page.requireView().findViewById<View>(R.id.eventDate)
        assertEquals(listOf("15", "Jun", "2030", "at 7 PM"), texts(date))
        date.performClick()
        val calendar = shadowOf(activity).nextStartedActivity
        // The begin and end extras must carry the same epoch milliseconds as the stored Dates, and
        // title and location come from the event's name and place.
        assertEquals(listOf(Intent.ACTION_INSERT, Events.CONTENT_URI, "Party", "Grand Hall", begin.time, end.time),
            listOf(calendar.action, calendar.data, calendar.getStringExtra(Events.TITLE), calendar.getStringExtra(Events.EVENT_LOCATION),
                calendar.getLongExtra(EXTRA_EVENT_BEGIN_TIME, 0), calendar.getLongExtra(EXTRA_EVENT_END_TIME, 0)))
    }
}
