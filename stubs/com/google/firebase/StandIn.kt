// Stand-in control for the local Firebase replacement in stubs/ (not part of the Firebase SDK):
// where its data starts, where Storage keeps its files, which paths refuse access (as security
// rules would), and a reset that tests and runs use to start from the seed again.
package com.google.firebase

import org.json.JSONObject
import java.io.File

object StandIn {
    /** A JSON file (system property wedmingo.seed) with "firestore", "database" and "auth" sections. */
    val seed: JSONObject?
        get() = System.getProperty("wedmingo.seed")?.let { JSONObject(File(it).readText()) }

    /** Storage's bucket as a folder on this machine (system property wedmingo.storage.dir). */
    val storageDir: File
        get() = File(System.getProperty("wedmingo.storage.dir")
            ?: File(System.getProperty("java.io.tmpdir"), "wedmingo-storage").path).apply { mkdirs() }

    /** Paths such as "users/u1/events" or "auth/signOut"; access at or below one of them fails. */
    val deniedPaths: MutableSet<String> = mutableSetOf()

    fun isDenied(path: String) = deniedPaths.any { path == it || path.startsWith("$it/") }

    private val resets = mutableListOf<() -> Unit>()

    /** Each stand-in service registers how it drops its state. */
    fun onReset(block: () -> Unit) { resets.add(block) }

    fun reset() {
        deniedPaths.clear()
        resets.toList().forEach { it() }
    }
}
