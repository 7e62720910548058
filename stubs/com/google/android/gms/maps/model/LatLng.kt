// Stand-in for the Google Maps SDK's model classes (com.google.android.gms.maps.model; Google Play
// services draws the real map, absent here): a coordinate and a marker's options.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

class MarkerOptions {
    var title: String? = null
        private set
    var position: LatLng? = null
        private set

    fun title(title: String?) = apply { this.title = title }

    fun position(position: LatLng) = apply { this.position = position }
}
