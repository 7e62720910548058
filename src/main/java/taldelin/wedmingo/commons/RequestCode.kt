/*
 * Request code for the avatar request; anyone can read it, but only this object can set it.
 */
package taldelin.wedmingo.commons

object RequestCode {

	var REQUEST_AVATAR: Int = 5674
	  private set
}
