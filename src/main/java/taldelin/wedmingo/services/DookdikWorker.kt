/*
 * Keeps a local copy, per event, of the images listed in a meta.json file in Firebase Storage, and
 * runs as a WorkManager job. Without the "update" action, the worker reads the signed-in user's
 * events from Firestore and enqueues one unique update job for each event. Each update job
 * downloads everything when no local meta.json exists. Otherwise it compares local and remote
 * updated values, fetches new or newer images and deletes local images that are no longer listed.
 * Every path returns a SettableFuture that Firebase callbacks complete, and the per-image futures
 * are combined so that a failed transfer turns the whole run into a retry.
 */
package taldelin.wedmingo.services

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import taldelin.wedmingo.models.DookdikMeta

class DookdikWorker(context: Context, workerParams: WorkerParameters) : ListenableWorker(context, workerParams) {
    companion object {
        val TAG = DookdikWorker::class.java.simpleName
    }

    /**
     * Only the exact action "update" runs the single-event sync with the EVENT_ID input. Any other
     * value, or no value, runs updateAll. The future returned here decides the work result.
     */
    override fun startWork(): ListenableFuture<Result> {
        val action = inputData.getString("action")

        return when (action) {
            "update" -> {
                update(inputData.getString("EVENT_ID"))
            }
            else -> {
                updateAll()
            }
        }
    }

    /**
     * Handles an event that has no local meta.json. It writes meta.json into the event directory
     * and then starts one download for each listed image. The future fails if meta.json cannot be
     * fetched and succeeds at once for an empty image list. Otherwise it takes the combined image
     * outcome from result.
     */
    private fun download(eventId: String?): ListenableFuture<Result> {

        val dir = getEventDir(eventId)
        val metaFile = File(dir, "meta.json")
        val future: SettableFuture<Result> = SettableFuture.create()

        val storage = FirebaseStorage.getInstance()
        storage.reference.child("events/${eventId}/dookdik/meta.json").getFile(metaFile)
            .addOnCompleteListener{ task ->
                if (task.isSuccessful) {
                    val meta = Gson().fromJson(metaFile.readText(), DookdikMeta::class.java)
                    Log.i(TAG, "[${eventId}]meta.json updated at ${meta.updated}")

                    val futures: MutableList<ListenableFuture<Result>> = ArrayList(meta.images!!.size)
                    meta.images.forEach {
                        futures.add(downloadFile(dir, it.imageUrl, it.image, eventId))
                    }

                    if (futures.size > 0) {
                        // This fires once every image future is done, and each of them holds a
                        // value because downloadFile only sets results. The callable's return
                        // value completes just the combined future. The outer future is what
                        // WorkManager sees.
                        Futures.whenAllSucceed(futures).call({
                            future.set(result(futures, metaFile))
                            Result.success()
                        }, MoreExecutors.directExecutor())
                    } else {
                        future.set(Result.success())
                    }
                } else {
                    future.set(Result.failure())
                }
            }
            .addOnFailureListener {
                // A failed task also reaches the complete listener above. Setting an already
                // completed SettableFuture has no effect, so whichever listener runs second
                // changes nothing.
                future.set(Result.failure())
            }

        return future
    }

    /**
     * An empty URL, or a name that resolves outside parent, fails at once and no transfer starts.
     * For example, the name "../x.jpg" is refused. Otherwise the transfer starts on AsyncTask's
     * executor, and the future is set later to success or to retry.
     */
    fun downloadFile(parent: File, url: String?, fileName: String?, eventId: String?): ListenableFuture<Result> {
        val future: SettableFuture<Result> = SettableFuture.create()

        if (url.isNullOrEmpty()) {
            future.set(Result.failure())
            return future
        }

        val localFile = resolveInside(parent, fileName)
        if (localFile == null) {
            Log.w(TAG, "[${eventId}]Invalid file name ${fileName}")
            future.set(Result.failure())
            return future
        }

        AsyncTask.execute {
            Log.d(TAG, "[${eventId}]Download ${fileName}")
            val ref = FirebaseStorage.getInstance().getReferenceFromUrl(url)
            ref.getFile(localFile)
                .addOnSuccessListener {
                    future.set(Result.success())
                }
                .addOnFailureListener {
                    // A failed transfer, unlike a refused name or URL, is worth another try.
                    future.set(Result.retry())
                }
        }

        return future
    }

    /**
     * Fails when no user is signed in. Otherwise it schedules an update for each document id under
     * users/<uid>/events. It succeeds once scheduling is done and does not wait for those jobs.
     */
    private fun updateAll(): ListenableFuture<Result> {
        val future: SettableFuture<Result> = SettableFuture.create()

        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        if (user == null) {
            future.set(Result.failure())
            return future
        }

        val eventCollection = FirebaseFirestore.getInstance().collection("users/${user.uid}/events")

        eventCollection.get()
            .addOnSuccessListener { result ->
                result.forEach { doc ->
                    val eventId = doc.id
                    scheduleUpdate(eventId)
                }
                future.set(Result.success())
            }
            .addOnFailureListener { exception ->
                Log.w(TAG, "Error loading user events: ", exception)
                future.set(Result.failure())
            }

        return future
    }

    /**
     * Each event gets a unique work name, and KEEP applies. If a job for that event is still
     * pending or running, the new request is dropped and the existing job stays. The job waits for
     * any connected network.
     */
    private fun scheduleUpdate(eventId: String) {
        val data = workDataOf("action" to "update",
            "EVENT_ID" to eventId)

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val updateWorkRequest: OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<DookdikWorker>()
                .setInputData(data)
                .setConstraints(constraints)
                .addTag("dookdik-update-${eventId}")
                .build()

        WorkManager.getInstance()
            .enqueueUniqueWork(
                "dookdik-update-${eventId}",
                ExistingWorkPolicy.KEEP,
                updateWorkRequest)
    }

    /**
     * Brings one event's images in line with the remote meta.json, or falls back to a full
     * download when nothing is stored locally.
     */
    private fun update(eventId: String?): ListenableFuture<Result> {
        val future: SettableFuture<Result> = SettableFuture.create()

        val dir = getEventDir(eventId)
        val metaFile = File(dir, "meta.json")

        if (!metaFile.exists()) {
            // This future completes with the download's result once the download future finishes.
            val downloaded = download(eventId)
            downloaded.addListener(
                Runnable {
                    // The listener runs only after downloaded has completed, so get() returns at
                    // once.
                    future.set(downloaded.get())
                }, MoreExecutors.directExecutor())
            return future
        }

        val gson = Gson()
        val localMeta = gson.fromJson(metaFile.readText(), DookdikMeta::class.java)
        // If the local meta.json does not parse to an object, the file is deleted, so the next run
        // takes the full download path.
        if (localMeta == null) {
            Log.w(TAG, "[${eventId}]Failed to read meta.json")
            metaFile.delete()
            future.set(Result.failure())
            return future
        }

        Log.i(TAG, "[${eventId}]Local meta.json updated at ${localMeta.updated}")

        // The remote copy goes to a cache temp file so the local meta.json stays readable for the
        // comparison. Every completed task deletes the temp file or moves it over meta.json.
        val remoteMeta = File.createTempFile("${eventId}-meta.json", null, applicationContext.cacheDir)
        val storage = FirebaseStorage.getInstance()
        storage.reference.child("events/${eventId}/dookdik/meta.json").getFile(remoteMeta)
            .addOnCompleteListener{ task ->
                if (task.isSuccessful) {
                    val remoteMetaJson = gson.fromJson(remoteMeta.readText(), DookdikMeta::class.java)
                    Log.i(TAG, "[${eventId}]Remote meta.json updated at ${remoteMetaJson.updated}")

                    // With local 100 and remote 120 the event is outdated. With equal values, or a
                    // newer local value, nothing is downloaded or deleted.
                    if (localMeta.updated < remoteMetaJson.updated) {
                        Log.i(TAG, "[${eventId}]meta.json is outdated")
                        // Every local image is marked for deletion; those still listed remotely get unmarked below
                        localMeta.images?.forEach {
                            it.markForDelete = true
                        }

                        val futures: MutableList<ListenableFuture<Result>> = ArrayList(localMeta.images!!.size)
                        // Local and remote entries are matched by name, and the first local match
                        // wins.
                        remoteMetaJson.images?.forEach { remoteImage ->
                        val index = localMeta.images.indexOfFirst { localImage ->
                                localImage.name == remoteImage.name
                            }

                            if (index > -1) {
                                localMeta.images[index].markForDelete = false

                                // An image with a local entry of the same name is fetched only when
                                // that entry has an older updated value.
                                if (localMeta.images[index].updated < remoteImage.updated) {
                                    futures.add(downloadFile(dir, remoteImage.imageUrl, remoteImage.name, eventId))
                                }
                            } else {
                                // A remote image with no local entry is new and is fetched.
                                futures.add(downloadFile(dir, remoteImage.imageUrl, remoteImage.name, eventId))
                            }
                        }

                        localMeta.images.forEach {
                            if (it.markForDelete) {
                                Log.w(TAG, "[${eventId}]Delete ${it.name}")

                                // Deletion goes through resolveInside, so a listed name that
                                // points outside the event directory deletes nothing.
                                val image = resolveInside(dir, it.name)
                                if (image != null && image.exists())
                                    image.delete()
                            }
                        }

                        // If the rename fails, the bytes are copied over instead. meta.json takes
                        // the remote content before the image transfers finish. That is why result
                        // deletes it again when any transfer needs a retry.
                        if (!remoteMeta.renameTo(metaFile)) {
                            FileOutputStream(metaFile).use { stream ->
                                stream.write(remoteMeta.readBytes())
                            }
                        }
                        remoteMeta.delete()

                        if (futures.size > 0) {
                            // The outcome is decided the same way as in download, once every
                            // queued image future has completed.
                            Futures.whenAllSucceed(futures).call({
                                future.set(result(futures, metaFile))
                                Result.success()
                            }, MoreExecutors.directExecutor())
                        } else {
                            future.set(Result.success())
                        }
                    } else {
                        Log.i(TAG, "[${eventId}]meta.json is up to date")
                        remoteMeta.delete()
                        future.set(Result.success())
                    }
                } else {
                    remoteMeta.delete()
                    future.set(Result.failure())
                }
            }
            .addOnFailureListener {
                future.set(Result.failure())
            }

        return future
    }

    /**
     * Retry when any image transfer failed; refused names and URLs are skipped as before. meta.json
     * is then deleted, so the retried run goes through the full download path and fetches the
     * images again.
     */
    private fun result(futures: List<ListenableFuture<Result>>, metaFile: File): Result {
        // Take three image futures holding success, retry and failure. One of them is a retry, so
        // meta.json is deleted and the run returns retry. With success and failure only, the run
        // returns success.
        if (futures.none { it.get() is Result.Retry }) return Result.success()
        metaFile.delete()
        return Result.retry()
    }

    /**
     * Returns the canonical file only when it lies strictly below parent. Under base /x/dookdik,
     * the name "a.jpg" resolves to /x/dookdik/a.jpg and is accepted. The name "../a.jpg" resolves
     * to /x/a.jpg and is refused. The name "." resolves to base itself, which lacks the trailing
     * separator, and is refused too.
     */
    private fun resolveInside(parent: File, name: String?): File? {
        if (name.isNullOrEmpty()) return null
        val base = parent.canonicalFile
        val file = File(base, name).canonicalFile
        return if (file.path.startsWith(base.path + File.separator)) file else null
    }

    /**
     * Builds filesDir/<eventId>/dookdik and creates any missing directories, so callers can write
     * into it right away.
     */
    private fun getEventDir(eventId: String?) : File {
        val path = applicationContext.filesDir.absolutePath + File.separator + eventId + File.separator + "dookdik"
        val dir = File(path)
        if (!dir.exists()) { dir.mkdirs() }

        return dir
    }
}
