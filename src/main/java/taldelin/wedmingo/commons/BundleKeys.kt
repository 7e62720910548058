/*
 * String keys for passing event, user, category, deep-link, video, privacy-scope and avatar values
 * in Bundles. Each key's value is the same as its constant name.
 */
package taldelin.wedmingo.commons

object BundleKeys {

	const val EVENT_ID: String = "EVENT_ID"
	const val EVENT_NAME: String = "EVENT_NAME"
	const val USER_ID: String = "USER_ID"
	const val CATEGORY_ID: String = "CATEGORY_ID"
	const val CATEGORY_NAME: String = "CATEGORY_NAME"
	const val DEEP_LINK: String = "DEEP_LINK"

	const val VIDEO_URL: String = "VIDEO_URL"
	const val VIDEO_THUMBNAIL_URL: String = "VIDEO_THUMBNAIL_URL"

	const val PRIVACY_SETTINGS_SCOPE: String = "PRIVACY_SETTINGS_SCOPE"

	const val AVATAR = "AVATAR"
}
