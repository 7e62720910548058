// Stand-in for Firebase Cloud Messaging (the served firebase-messaging AAR needs an initialised
// FirebaseApp, Google Play services and Google's servers, none of which exist here): topic
// subscriptions kept in memory; StandIn.reset() clears them.
package com.google.firebase.messaging

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.StandIn
import java.util.Collections

class FirebaseMessaging private constructor() {
    private val subscribed: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    /** Stand-in only: the topics subscribed to now. */
    val topics: Set<String>
        get() = synchronized(subscribed) { subscribed.toSet() }

    init {
        StandIn.onReset { subscribed.clear() }
    }

    fun subscribeToTopic(topic: String) = done { subscribed.add(topic) }

    fun unsubscribeFromTopic(topic: String) = done { subscribed.remove(topic) }

    private fun done(change: () -> Unit): Task<Void> {
        change()
        val source = TaskCompletionSource<Void>()
        Handler(Looper.getMainLooper()).post { source.setResult(null) }
        return source.task
    }

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance() = shared
    }
}
