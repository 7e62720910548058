// Stand-in for Firebase Dynamic Links (the real SDK needs Google's servers): reads the deep link
// from the intent's data Uri; a long dynamic link carries it in its "link" parameter.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.database.mainTask

class FirebaseDynamicLinks private constructor() {
    /** Null when the intent has no data Uri. */
    fun getDynamicLink(intent: Intent?): Task<PendingDynamicLinkData?> = mainTask {
        intent?.data?.let { uri ->
            val deepLink = if (uri.isHierarchical) uri.getQueryParameter("link") else null
            PendingDynamicLinkData(deepLink?.let(Uri::parse) ?: uri)
        }
    }

    companion object {
        private val shared = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance() = shared
    }
}

class PendingDynamicLinkData internal constructor(val link: Uri?)
