// Stand-in for the Google Maps SDK (com.google.android.gms.maps; Google Play services draws the real
// map, absent here): a map that keeps its markers and camera, in a fragment whose view reports taps.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap?)
}

/** The map's fragment. Its view is a plain view; a click on it is a tap at the camera's target. */
class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context).apply { setOnClickListener { map.tap() } }

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

class GoogleMap internal constructor() {

    interface OnMapClickListener {
        fun onMapClick(latLng: LatLng?)
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
    }

    private var clickListener: OnMapClickListener? = null
    private val addedMarkers = mutableListOf<MarkerOptions>()

    val markers: List<MarkerOptions>
        get() = addedMarkers

    var cameraTarget = LatLng(0.0, 0.0)
        private set
    var cameraZoom = 0f
        private set

    var mapType = MAP_TYPE_NORMAL

    val uiSettings = UiSettings()

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        clickListener = listener
    }

    fun addMarker(options: MarkerOptions) {
        addedMarkers.add(options)
    }

    fun moveCamera(update: CameraUpdate) {
        cameraTarget = update.target
        cameraZoom = update.zoom
    }

    internal fun tap() {
        clickListener?.onMapClick(cameraTarget)
    }
}

class UiSettings internal constructor() {
    var isMapToolbarEnabled = true
}

class CameraUpdate internal constructor(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}
