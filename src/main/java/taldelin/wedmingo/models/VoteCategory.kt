/*
 * Describes a vote category; every field except id is optional and defaults to null.
 */
package taldelin.wedmingo.models

data class VoteCategory(
    val id: String,
    val detail: String? = null,
    val enabled: Boolean? = null,
    val image: String? = null,
    val placeholder: String? = null,
    val title: String? = null
)
