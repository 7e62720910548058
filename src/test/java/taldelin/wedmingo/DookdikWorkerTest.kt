/*
 * Runs DookdikWorker through WorkManager against files written under the test storage folder at
 * events/e1/dookdik, then checks the copies under the app's files folder. The run helper polls the
 * work state, so every test sees either a finished state or a first retry. An update run copies
 * meta.json and the images it lists, while update-all only queues one unique update per event of
 * the signed-in user.
 */
package taldelin.wedmingo

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
import androidx.work.workDataOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import taldelin.wedmingo.services.DookdikWorker
import java.io.File
import java.util.Date

class DookdikWorkerTest : AppTestBase() {
    /**
     * A getter rather than a stored value, so each use asks WorkManager for the instance bound to
     * the current test's app.
     */
    private val work get() = WorkManager.getInstance(app)

    /** Enqueues the worker with the input data the app gives it and waits for its end, or its first retry. */
    private fun run(vararg data: Pair<String, Any?>): State {
        val request = OneTimeWorkRequestBuilder<DookdikWorker>().setInputData(workDataOf(*data)).build()
        work.enqueue(request)
        // Polls for up to 100 settle(1) steps. ENQUEUED with runAttemptCount above 0 means the
        // worker asked for a retry; a plain isFinished check would miss that state and the loop
        // would time out.
        repeat(100) {
            settle(1)
            work.getWorkInfoById(request.id).get().let { if (it.state.isFinished || it.state == State.ENQUEUED && it.runAttemptCount > 0) return it.state }
        }
        throw AssertionError("work did not finish")
    }

    private fun remote(name: String, text: String) =
        File(storage, "events/e1/dookdik/$name").apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * The imageUrl drops a leading ../, so the entry ../x keeps that name but points at
     * events/e1/dookdik/x.
     */
    private fun meta(updated: Int, vararg images: Pair<String, Int>) = remote("meta.json", """{"updated":$updated,"images":[${
        images.joinToString(",") { (name, at) ->
            """{"name":"$name","image":"$name","updated":$at,"imageUrl":"gs://wedmingo.appspot.com/events/e1/dookdik/${name.substringAfter("../")}"}"""
        }}]}""")

    @Test
    fun updateDownloadsAllThenFollowsRemoteChanges() {
        val local = File(app.filesDir, "e1/dookdik")
        remote("a.png", "A1"); remote("b.png", "B1"); remote("x", "X")
        var meta = meta(1, "a.png" to 1, "b.png" to 1, "../x" to 1)
        assertEquals(State.SUCCEEDED, run("action" to "update", "EVENT_ID" to "e1"))
        assertEquals(listOf(meta.readText(), "A1", "B1"), listOf("meta.json", "a.png", "b.png").map { File(local, it).readText() })
        // The ../x entry must not be written one folder up, at e1/x.
        assertFalse(File(app.filesDir, "e1/x").exists())

        remote("a.png", "A2"); remote("c.png", "C2")
        meta = meta(2, "a.png" to 2, "c.png" to 2)
        assertEquals(State.SUCCEEDED, run("action" to "update", "EVENT_ID" to "e1"))
        assertEquals(listOf(meta.readText(), "A2", "C2"), listOf("meta.json", "a.png", "c.png").map { File(local, it).readText() })
        // A removed image is deleted.
        assertFalse(File(local, "b.png").exists())
    }

    @Test
    fun failedImageTransferIsRetriedFromScratch() {
        remote("a.png", "A1")
        meta(1, "a.png" to 1, "gone.png" to 1)
        // gone.png is listed but has no remote file, so the transfer fails. The worker asks for a
        // retry and leaves no meta.json behind, so the next attempt starts over.
        assertEquals(State.ENQUEUED, run("action" to "update", "EVENT_ID" to "e1"))
        assertFalse(File(app.filesDir, "e1/dookdik/meta.json").exists())
    }

    @Test
    fun otherActionQueuesOneUpdatePerEventOfUser() {
        val uid = signIn("ann@x.com")
        put("users/$uid/events/e1", "joinAt" to Date())
        put("users/$uid/events/e2", "joinAt" to Date())
        put("users/uid-9/events/e9", "joinAt" to Date())
        assertEquals(State.SUCCEEDED, run("action" to "update-all"))
        // Only the signed-in user's events e1 and e2 get a dookdik-update work; e9 belongs to
        // another uid.
        assertEquals(listOf(1, 1, 0), listOf("e1", "e2", "e9").map { work.getWorkInfosForUniqueWork("dookdik-update-$it").get().size })
    }

    @Test
    fun otherActionWithoutUserFails() = assertEquals(State.FAILED, run("action" to "update-all"))
}
