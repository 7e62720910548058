/*
 * Pairs a setting value with a visibility flag that defaults to false.
 */
package taldelin.wedmingo.models

data class WedmingoSetting(val value: String? = null, val visible: Boolean? = false)
