package taldelin.wedmingo.models

/**
 * Both defaults give a no-argument constructor; either value may be absent.
 */
data class Coordinate(
    val latitude: Double? = null,
    val longitude: Double? = null
)
