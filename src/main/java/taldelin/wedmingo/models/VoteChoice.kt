/*
 * A vote option whose voteCount can be changed in place, unlike its other properties.
 */
package taldelin.wedmingo.models

import java.util.Date

data class VoteChoice(
    val id: String,
    val image: String? = null,
    val title: String? = null,
    val executed: Date? = null,

    var voteCount: Long? = null,
)
