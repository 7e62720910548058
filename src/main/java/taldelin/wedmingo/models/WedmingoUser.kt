package taldelin.wedmingo.models

import java.util.Date

/**
 * A user's global profile from users/{uid}. Only id is required; every other field defaults to
 * null.
 */
data class WedmingoUser(
    val id: String,
    val createdAt: Date? = null,
    val displayName: String? = null,
    val email: String? = null,
    val profileImage: String? = null,
    val friendWith: String? = null,
    val phone: String? = null,
    val lastSeenDisclaimer: Date? = null,
    val extrainfo: String? = null,
    val gender: String? = null
)
