package taldelin.wedmingo.models

/**
 * The event's dookdik meta.json, read with Gson. updated is a time stamp compared between the
 * local and remote copies; it stays 0 when the file has none.
 */
data class DookdikMeta(
    val updated: Long = 0,
    val images: List<DookdikImage>? = null
)
