// Stand-in for the Firebase Realtime Database (the real SDK needs Google's servers): one JSON-like
// tree in memory, started from StandIn.seed's "database" object, with value listeners and Task
// completions delivered on the main thread, and writes refused where StandIn.isDenied says so.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.StandIn

class FirebaseDatabase private constructor() {
    private var root: Any? = null
    private val registrations = mutableListOf<Registration>()

    private class Registration(val path: String, val listener: ValueEventListener)

    init {
        load()
        StandIn.onReset { load() }
    }

    @Synchronized
    private fun load() {
        root = ValueMapper.toTree(StandIn.seed?.optJSONObject("database"))
        registrations.clear()
    }

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, joinPath("", path))

    /** Runs under the lock; listeners whose value changed get the new one. */
    @Synchronized
    internal fun write(path: String, value: Any?): Task<Void> = mainTask {
        if (StandIn.isDenied(path)) throw DatabaseError.permissionDenied(path).toException()
        val before = registrations.map { read(it.path) }
        root = put(root, segments(path), ValueMapper.toTree(value))
        registrations.forEachIndexed { i, r -> read(r.path).let { if (it != before[i]) deliver(r, it) } }
        null
    }

    @Synchronized
    internal fun listen(path: String, listener: ValueEventListener, once: Boolean) {
        val registration = Registration(path, listener)
        if (StandIn.isDenied(path)) {
            main.post { listener.onCancelled(DatabaseError.permissionDenied(path)) }
        } else {
            if (!once) registrations.add(registration)
            deliver(registration, read(path), once)
        }
    }

    @Synchronized
    internal fun remove(path: String, listener: ValueEventListener) {
        registrations.removeAll { it.path == path && it.listener === listener }
    }

    private fun deliver(registration: Registration, value: Any?, once: Boolean = false) {
        val snapshot = DataSnapshot(segments(registration.path).lastOrNull(), value)
        main.post {
            // A listener removed after the change was queued hears no more of it.
            if (once || synchronized(this) { registration in registrations }) {
                registration.listener.onDataChange(snapshot)
            }
        }
    }

    private fun read(path: String): Any? = segments(path).fold(root) { node, key -> (node as? Map<*, *>)?.get(key) }

    /** Copy-on-write: returns the node with [value] at [path]; empty maps disappear, as in Firebase. */
    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = LinkedHashMap<String, Any?>()
        (node as? Map<*, *>)?.forEach { (k, v) -> map[k.toString()] = v }
        val child = put(map[path[0]], path.drop(1), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    companion object {
        private val shared by lazy { FirebaseDatabase() }

        @JvmStatic
        fun getInstance(): FirebaseDatabase = shared
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: String) {
    val key: String? get() = segments(path).lastOrNull()

    fun child(pathString: String) = DatabaseReference(db, joinPath(path, pathString))

    fun setValue(value: Any?): Task<Void> = db.write(path, value)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.listen(path, listener, once = false)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = db.listen(path, listener, once = true)

    fun removeEventListener(listener: ValueEventListener) = db.remove(path, listener)
}

private val main by lazy { Handler(Looper.getMainLooper()) }

internal fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

internal fun joinPath(parent: String, child: String) = (segments(parent) + segments(child)).joinToString("/")

/**
 * Runs [work] now and completes the returned Task with its result, or its exception, on the main
 * thread, as the SDKs do. Shared by the stand-ins in stubs/.
 */
internal fun <T> mainTask(work: () -> T?): Task<T> {
    val source = TaskCompletionSource<T>()
    val outcome = runCatching(work)
    main.post {
        outcome.fold({ source.setResult(it) }, { source.setException(it as? Exception ?: RuntimeException(it)) })
    }
    return source.task
}
