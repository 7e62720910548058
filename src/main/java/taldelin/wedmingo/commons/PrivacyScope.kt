/*
 * String names for a privacy scope, either Global or Event.
 */
package taldelin.wedmingo.commons

object PrivacyScope {
	const val Global = "Global"
	const val Event = "Event"
}
