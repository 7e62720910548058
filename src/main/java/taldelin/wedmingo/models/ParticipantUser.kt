/*
 * Immutable record of one participant: their choice and when it changed, guest count, rank, and
 * profile fields that each pair a value with a visibility flag through WedmingoSetting.
 */
package taldelin.wedmingo.models

import java.util.Date

/**
 * Every property except id defaults to null, so a record can be built with only some fields set.
 */
data class ParticipantUser(
    val id: String,
    val executed: Date? = null,
    val choiceUpdateAt: Date? = null, // time of the last choice update
    val choice: String? = null,
    val guests: Long ? = null,
    val rank: Long ? = null,
    val lastSeenDisclaimer: Date? = null, // last time the disclaimer was seen

    val displayName: WedmingoSetting? = null,
    val email: WedmingoSetting? = null,
    val friendWith: WedmingoSetting? = null,
    val gender: WedmingoSetting? = null,
    val phone: WedmingoSetting? = null,
    val extrainfo: WedmingoSetting? = null,
    val profileImage: WedmingoSetting? = null,
)
