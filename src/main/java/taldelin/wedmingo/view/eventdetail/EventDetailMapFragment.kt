/*
 * Shows the selected event's place on an embedded map and its start date and time, and lets the
 * user add the event to a calendar or open the place in an external maps app. Event data comes
 * from the activity-scoped SelectedEventViewModel's eventDetail LiveData, while the map arrives
 * separately through getMapAsync. Either can come first, so both onChanged and onMapReady call
 * updateMap, which draws only once googleMap and eventDetail are both set. The date-row and map
 * click handlers read the cached eventDetail field and do nothing while it is null.
 */
package taldelin.wedmingo.view.eventdetail

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import java.text.SimpleDateFormat
import java.util.Locale
import taldelin.wedmingo.R
import taldelin.wedmingo.models.EventDetail
import taldelin.wedmingo.viewmodels.SelectedEventViewModel

class EventDetailMapFragment: Fragment(), OnMapReadyCallback, GoogleMap.OnMapClickListener {

    companion object {
        private val TAG: String = EventDetailMapFragment::class.java.simpleName

        fun newInstance(): EventDetailMapFragment {
            return EventDetailMapFragment()
        }
    }

    /**
     * Latest non-null value from the view model; stays null until the first update, and each click
     * handler checks it before acting.
     */
    private var eventDetail: EventDetail? = null
    /**
     * Assigned only in onMapReady; until then updateMap returns without drawing.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Obtained with the activity as scope, so it is the same instance the sibling vote-categories
     * fragment uses.
     */
    private lateinit var viewModel: SelectedEventViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_event_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //Load map
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
        //CalendarEvent listener
        requireView().findViewById<LinearLayout>(R.id.eventDate).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (this@EventDetailMapFragment.eventDetail != null) {
                        // An ACTION_INSERT on the Events URI opens a prefilled new-event screen;
                        // the title is always set, while location and begin/end times are added
                        // only when present, as epoch milliseconds from Date.time.
                        val calIntent = Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.Events.TITLE, this@EventDetailMapFragment.eventDetail!!.name)
                            .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
                        this@EventDetailMapFragment.eventDetail?.place?.name?.let {
                            calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, it)
                        }
                        this@EventDetailMapFragment.eventDetail?.schedule?.start?.time?.let {
                            calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, it)
                        }
                        this@EventDetailMapFragment.eventDetail?.schedule?.end?.time?.let {
                            calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, it)
                        }
                        startActivity(calIntent)
                    }
                }
            }
        )
        //Listen to live data
        activity!!.let {
            viewModel = ViewModelProviders.of(it).get(SelectedEventViewModel::class.java)
            // LiveData hands an active observer its current value, so an event selected before
            // this view existed is shown straight away.
            viewModel.eventDetail.observe(this, object : Observer<EventDetail> {

                override fun onChanged(ed: EventDetail?) {
                    // Null updates are ignored, so the previously shown event stays in place.
                    ed?.run {
                        eventDetail = ed
                        updateMap()
                        updateSchedule(view)
                    }
                }
            })
        }
    }

    override fun onMapReady(map: GoogleMap?) {
        map?.run {
            setOnMapClickListener(this@EventDetailMapFragment)
            mapType = GoogleMap.MAP_TYPE_NORMAL
            uiSettings.isMapToolbarEnabled = false
            // The map is stored before updateMap runs, which covers event data that arrived before
            // the map was ready.
            googleMap = map
            updateMap()
        }
    }

    private fun updateMap() {
        googleMap?.run {
            val markerOptions = MarkerOptions()
            eventDetail?.place?.run {
                markerOptions.title(name)
                val latitude = coordinate?.latitude
                val longitude = coordinate?.longitude
                // With either coordinate missing, no marker is added and the camera is not moved.
                if (latitude != null && longitude != null) {
                    val placeCoordinate = LatLng(latitude, longitude)
                    markerOptions.position(placeCoordinate)
                    addMarker(markerOptions)
                    // Zoom level 16 centres the camera on the marker at roughly street scale.
                    moveCamera(CameraUpdateFactory.newLatLngZoom(placeCoordinate, 16f))
                }
            }
        }
    }

    //Show the place in the external Google Maps application
    override fun onMapClick(latLng: LatLng?) {
        eventDetail?.place?.run {
            val latitude = coordinate?.latitude
            val longitude = coordinate?.longitude
            if (latitude != null && longitude != null) {
                // The geo URI centres at 0,0 but queries the coordinates with the encoded place
                // name as the label, e.g. latitude 40.4, longitude -3.7 and name "Main Hall" give
                // geo:0,0?q=40.4,-3.7(Main%20Hall); a null name gives empty parentheses.
                val gmmIntentUri = Uri.parse("geo:0,0?q=$latitude,$longitude(${Uri.encode(name ?: "")})")
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                // Setting the package limits the intent to the Google Maps app instead of any
                // handler of geo URIs.
                mapIntent.setPackage("com.google.android.apps.maps")
                startActivity(mapIntent)
            }
        }
    }

    @MainThread
    private fun updateSchedule(view: View) {
        // Only the start date is displayed; when it is null the four text views keep their layout
        // text.
        eventDetail?.schedule?.start?.let {
            requireView().findViewById<TextView>(R.id.txtDay).text =
                SimpleDateFormat("dd", Locale.ENGLISH).format(it)
            requireView().findViewById<TextView>(R.id.txtMonth).text =
                SimpleDateFormat("MMM", Locale.ENGLISH).format(it)
            requireView().findViewById<TextView>(R.id.txtYear).text =
                SimpleDateFormat("yyyy", Locale.ENGLISH).format(it)
            // "h a" gives the hour without a leading zero plus an AM/PM marker, with minutes
            // dropped; Locale.ENGLISH keeps month names and the marker in English on every device.
            val time = SimpleDateFormat("h a", Locale.ENGLISH).format(it)
            // The formatted hour is substituted into the event_detail_time_format string resource.
            requireView().findViewById<TextView>(R.id.txtTime).text =
                String.format(view.resources.getString(R.string.event_detail_time_format), time)
        }
    }
}
