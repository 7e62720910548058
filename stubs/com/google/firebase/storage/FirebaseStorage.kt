// Stand-in for Firebase Storage (the real SDK needs Google's servers): the bucket
// gs://wedmingo.appspot.com is the folder StandIn.storageDir; Tasks complete on the main thread,
// and paths that StandIn.isDenied names refuse access.
package com.google.firebase.storage

import android.app.ActivityThread
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.StandIn
import com.google.firebase.database.mainTask
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.URLDecoder
import java.net.URLEncoder

class FirebaseStorage private constructor() {
    val reference: StorageReference get() = StorageReference(emptyList())

    /** Accepts gs://wedmingo.appspot.com/<path> and the download URLs that [StorageReference.downloadUrl] gives. */
    fun getReferenceFromUrl(fullUrl: String): StorageReference = when {
        fullUrl.startsWith("$GS_URL/") -> reference.child(fullUrl.removePrefix(GS_URL))
        fullUrl.startsWith(DOWNLOAD_URL) ->
            reference.child(URLDecoder.decode(fullUrl.removePrefix(DOWNLOAD_URL).substringBefore('?'), "UTF-8"))
        else -> throw IllegalArgumentException("Not a URL of this bucket: $fullUrl")
    }

    companion object {
        private const val GS_URL = "gs://wedmingo.appspot.com"
        internal const val DOWNLOAD_URL = "https://firebasestorage.googleapis.com/v0/b/wedmingo.appspot.com/o/"
        private val shared = FirebaseStorage()

        @JvmStatic
        fun getInstance() = shared
    }
}

class StorageReference internal constructor(private val segments: List<String>) {
    init {
        require(segments.none { it == "." || it == ".." }) { "Invalid storage path: $segments" }
    }

    val path: String get() = "/" + segments.joinToString("/")

    fun child(pathString: String) = StorageReference(segments + pathString.split('/').filter { it.isNotEmpty() })

    /** Copies the stored object to [destinationFile]. */
    fun getFile(destinationFile: File): Task<Void> = mainTask {
        storedFile().copyTo(destinationFile, overwrite = true)
        null
    }

    /** Stores what [uri] holds, read through the application's ContentResolver. */
    fun putFile(uri: Uri): Task<Void> = mainTask {
        checkAllowed()
        val file = File(StandIn.storageDir, segments.joinToString("/"))
        file.parentFile?.mkdirs()
        val input = ActivityThread.currentApplication().contentResolver.openInputStream(uri)
            ?: throw FileNotFoundException("Can't read $uri")
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        null
    }

    val downloadUrl: Task<Uri>
        get() = mainTask {
            storedFile()
            val encoded = URLEncoder.encode(segments.joinToString("/"), "UTF-8").replace("+", "%20")
            Uri.parse("${FirebaseStorage.DOWNLOAD_URL}$encoded?alt=media")
        }

    /** The stored bytes, for the Glide loader (com.firebase.ui.storage.images.FirebaseImageLoader). */
    internal fun openStream(): InputStream = storedFile().inputStream()

    private fun storedFile(): File {
        checkAllowed()
        // A missing object fails with FileNotFoundException here, while the real SDK fails the
        // Task with a StorageException whose code is ERROR_OBJECT_NOT_FOUND.
        return File(StandIn.storageDir, segments.joinToString("/")).takeIf { it.isFile }
            ?: throw FileNotFoundException("Object does not exist at location $path")
    }

    private fun checkAllowed() {
        if (StandIn.isDenied(segments.joinToString("/"))) {
            // The real SDK reports refused access as a StorageException with the code
            // ERROR_NOT_AUTHORIZED, not as a SecurityException.
            throw SecurityException("User does not have permission to access $path")
        }
    }
}
