/*
 * Venue data with name, route, map pin and coordinate, all nullable.
 */
package taldelin.wedmingo.models

data class EventPlace(
        val name: String? = null,
        val detail: String? = null,
        val routename: String? = null,
        val mappin: String? = null,
        val coordinate: Coordinate? = null
)
