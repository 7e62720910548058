/*
 * One test of ProfileActivity for participant u1 of event e1. Each field is stored as a
 * value/visible map, and only visible fields are listed, under labels. The test then rewrites the
 * document and checks that the screen follows the change.
 */
package taldelin.wedmingo

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import taldelin.wedmingo.view.profile.ProfileActivity

class ProfileTest : AppTestBase() {
    @Test
    fun showsVisibleValuesWithLineBreaks() {
        fun setting(value: String, visible: Boolean) = mapOf("value" to value, "visible" to visible)
        // The raw string keeps backslash-n as two literal characters, which the screen must turn
        // into a real line break.
        put("events/e1/participants/u1", "displayName" to setting("Bea", true),
            "email" to setting("bea@example.com", false), "phone" to setting("555 0100", true),
            "gender" to setting("female", false), "friendWith" to setting("Bride", true),
            "extrainfo" to setting("""Vegan\nNo nuts""", true))
        val profile = start(ProfileActivity::class.java, Intent(app, ProfileActivity::class.java)
            .putExtra("USER_ID", "u1").putExtra("EVENT_ID", "e1"))

        // Email and gender are hidden, so they are absent from the list. The expected break uses
        // the system line separator.
        val nl = System.lineSeparator()
        assertEquals(listOf("Bea", "Friend of", "Bride", "Phone", "555 0100", "More info", "Vegan${nl}No nuts"),
            texts(profile.findViewById(R.id.container)))
        // With displayName hidden, the list starts with the "Friend of" label once the update has
        // been delivered.
        put("events/e1/participants/u1", "displayName" to setting("Bea", false))
        settle()
        assertEquals(listOf("Friend of", "Bride"), texts(profile.findViewById(R.id.container)).take(2))
    }
}
