/*
 * Holds one event's details as an immutable record where only id is required; every other property
 * defaults to null, so partly filled data still builds an instance.
 */
package taldelin.wedmingo.models

import java.util.Date

/**
 * Counts such as accepted, guests, declined, maybe and participants are nullable Longs, so null
 * means absent rather than zero; features holds untyped entries that callers must cast.
 */
data class EventDetail(
    val id: String,
    val name: String? = null,
    val bride: String? = null,
    val groom: String? = null,
    val hashtag: String? = null,
    val logoImage: String? = null,
    val thumbnailImage: String? = null,
    val highlightVideo: String? = null,
    val place: EventPlace? = null,
    val schedule: EventSchedule? = null,
    val timelines: List<EventTimeline>? = null,
    val theme: String? = null,
    val themeThumbnail: String? = null,
    val themeVideo: String? = null,
    val serving: String? = null,
    val parking: String? = null,
    val hosts: List<String>? = null,
    val isDemo: Boolean? = null,
    val accepted: Long? = null,
    val guests: Long? = null,
    val declined: Long? = null,
    val maybe: Long? = null,
    val participants: Long? = null,
    val executed: Date? = null,
    val curator: String? = null,
    val facebookTokenOwner: String? = null,
    val facebookAccessToken: String? = null,
    val facebookEventId: String? = null,
    val sendYourWishImage: String? = null,
    val features: List<Any>? = null
)
