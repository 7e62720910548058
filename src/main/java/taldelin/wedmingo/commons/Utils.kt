package taldelin.wedmingo.commons

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap

/**
 * True for Cloud Storage URLs, which FirebaseStorage.getReferenceFromUrl accepts: "gs://" and
 * "https://firebasestorage.googleapis.com/".
 */
fun isFirebaseStorage(url: String): Boolean {
    return url.startsWith("gs://") || url.startsWith("https://firebasestorage.googleapis.com/")
}

/**
 * The file extension for the uri's content, such as "jpg": from the content resolver's MIME type
 * when it has one, else from the uri's path. Null when neither gives one.
 */
fun getMimeType(context: Context, uri: Uri): String? {
    val type = context.contentResolver.getType(uri)
    if (type != null) {
        MimeTypeMap.getSingleton().getExtensionFromMimeType(type)?.let { return it }
    }
    return MimeTypeMap.getFileExtensionFromUrl(uri.toString()).takeIf { it.isNotEmpty() }
}

/**
 * Hides the soft keyboard from the focused view, or from the window when nothing has focus.
 */
fun Activity.hideKeyboard() {
    val view = currentFocus ?: window.decorView
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}
