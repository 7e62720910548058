/*
 * String values for the three attendance answers: yes, no and maybe.
 */
package taldelin.wedmingo.commons

object AttendingChoice {
	const val Yes: String = "yes"
	const val No: String = "no"
	const val Maybe: String = "maybe"
}
