package taldelin.wedmingo.models

/**
 * One image listed in the dookdik meta.json. markForDelete is local bookkeeping of the update run.
 */
data class DookdikImage(
    val updated: Long = 0,
    val image: String? = null,
    val imageUrl: String? = null,
    val name: String? = null,
    var markForDelete: Boolean = false
)
