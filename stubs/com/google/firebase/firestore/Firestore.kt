// Stand-in for Firebase Cloud Firestore (the real SDK needs Google's servers): one in-memory
// document store per process, with the Cloud Functions side the app relies on.
//
// - Data starts from StandIn.seed's "firestore" object, which maps document paths such as
//   "events/e1" to their fields. JSON integers become Long, other numbers Double, arrays lists,
//   objects maps, and an object of the single key "__timestamp" holding an ISO-8601 time
//   ({"__timestamp": "2019-05-01T10:00:00Z"}, an offset such as +07:00 also works) a Timestamp.
//   StandIn.reset() drops everything (data, listeners, settings); the seed is read again on next use.
// - Values are stored as Firestore stores them: Int/Short/Byte -> Long, Float -> Double,
//   Date -> Timestamp, maps and lists copied.
// - Paths for which StandIn.isDenied is true refuse reads and writes with PERMISSION_DENIED.
// - Backend: whenever users/{uid}/events/{eventId} is written (seeded documents included), every
//   field of events/{eventId} is copied into it as c_<field>.
// - Tasks complete and snapshot listeners are called on the main thread, always posted.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.StandIn
import com.google.firebase.Timestamp
import org.json.JSONArray
import org.json.JSONObject
import java.time.OffsetDateTime
import java.util.Date

internal typealias Fields = HashMap<String, Any?>

/** Marks a field that a document lacks (as opposed to one holding null). */
private object Missing

class FirebaseFirestore private constructor() {
    private val store = HashMap<String, Fields>()
    private var seeded = false
    private val watches = mutableListOf<Watch<*>>()

    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    init {
        StandIn.onReset {
            synchronized(this) {
                store.clear()
                seeded = false
                watches.toList().forEach { it.remove() }
                firestoreSettings = FirebaseFirestoreSettings.Builder().build()
            }
        }
    }

    fun collection(path: String) = CollectionReference(this, path)

    private fun docs(): HashMap<String, Fields> {
        if (!seeded) {
            seeded = true
            val seed = StandIn.seed?.optJSONObject("firestore")
            seed?.keys()?.forEach { path -> store[path] = copyOf(fromJson(seed.getJSONObject(path)) as Map<*, *>) }
            store.forEach { (path, fields) -> copyEventFields(path, fields) }
        }
        return store
    }

    /** What the production Cloud Function does: users/{uid}/events/{e} gets events/{e} as c_ fields. */
    private fun copyEventFields(path: String, fields: Fields) {
        val parts = path.split('/')
        if (parts.size == 4 && parts[0] == "users" && parts[2] == "events")
            store["events/${parts[3]}"]?.forEach { (key, value) -> fields["c_$key"] = normalize(value) }
    }

    internal fun document(path: String) = synchronized(this) {
        DocumentSnapshot(path, docs()[path]?.let { copyOf(it) })
    }

    internal fun query(query: Query) = synchronized(this) {
        query.select(docs().filterKeys { it.startsWith("${query.path}/") && '/' !in it.substring(query.path.length + 1) })
    }

    /** Replaces the document at [path] by what [change] makes of its current fields (null deletes it). */
    internal fun write(path: String, checkRules: Boolean = true, change: (Fields?) -> Fields?): Task<Void> {
        val error = synchronized(this) {
            try {
                if (checkRules && StandIn.isDenied(path)) throw denied(path)
                val fields = change(docs()[path]?.let { copyOf(it) })
                if (fields == null) store.remove(path) else store[path] = fields.also { copyEventFields(path, it) }
                watches.toList().forEach { it.check() }
                null
            } catch (e: FirebaseFirestoreException) {
                e
            }
        }
        return completed(null, error)
    }

    internal fun <T : Any> watch(path: String, listener: EventListener<T>, read: () -> T): ListenerRegistration =
        synchronized(this) { Watch(path, listener, read).also { watches.add(it); it.check() } }

    private inner class Watch<T : Any>(
        val path: String, val listener: EventListener<T>, val read: () -> T
    ) : ListenerRegistration {
        private var last: T? = null
        @Volatile private var removed = false

        /** Called with the store locked: posts the current result when it differs from the last one. */
        fun check() {
            if (StandIn.isDenied(path)) {
                watches.remove(this)
                onMain { if (!removed) listener.onEvent(null, denied(path)) }
                return
            }
            val snapshot = read()
            if (snapshot != last) {
                last = snapshot
                onMain { if (!removed) listener.onEvent(snapshot, null) }
            }
        }

        override fun remove() {
            removed = true
            synchronized(this@FirebaseFirestore) { watches.remove(this) }
        }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance() = shared
    }
}

class FirebaseFirestoreSettings private constructor(private val timestampsInSnapshots: Boolean) {
    class Builder {
        private var timestampsInSnapshots = false

        fun setTimestampsInSnapshotsEnabled(enabled: Boolean) = apply { timestampsInSnapshots = enabled }

        fun build() = FirebaseFirestoreSettings(timestampsInSnapshots)
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList()
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?) =
        Query(firestore, path, filters + (field to normalize(value)), orders)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        Query(firestore, path, filters, orders + (field to direction))

    fun get(): Task<QuerySnapshot> {
        if (StandIn.isDenied(path)) return completed(null, denied(path))
        return completed(firestore.query(this), null)
    }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) =
        firestore.watch(path, listener) { firestore.query(this) }

    /** Filters, drops documents lacking an ordered field, and sorts (ties by id, like Firestore). */
    internal fun select(docs: Map<String, Fields>): QuerySnapshot {
        val matching = docs.filter { (_, fields) ->
            filters.all { (field, value) -> same(valueAt(fields, field), value) } &&
                orders.all { (field, _) -> valueAt(fields, field) !== Missing }
        }
        val sorted = matching.entries.sortedWith { a, b ->
            for ((field, direction) in orders) {
                val order = compareField(valueAt(a.value, field), valueAt(b.value, field))
                if (order != 0) return@sortedWith if (direction == Direction.DESCENDING) -order else order
            }
            val byId = a.key.compareTo(b.key)
            if (orders.lastOrNull()?.second == Direction.DESCENDING) -byId else byId
        }
        return QuerySnapshot(sorted.map { QueryDocumentSnapshot(it.key, copyOf(it.value)) })
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path) {
    fun document(id: String) = DocumentReference(firestore, "$path/$id")
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun get(): Task<DocumentSnapshot> {
        if (StandIn.isDenied(path)) return completed(null, denied(path))
        return completed(firestore.document(path), null)
    }

    fun get(source: Source) = get()

    fun set(data: Map<String, Any?>) = firestore.write(path) { copyOf(data) }

    fun set(data: Map<String, Any?>, options: SetOptions) = firestore.write(path) { old ->
        if (options.merge) merge(old ?: Fields(), copyOf(data)) else copyOf(data)
    }

    /** Keys may be dotted paths ("displayName.value"); fails with NOT_FOUND when the document is absent. */
    fun update(data: Map<String, Any?>) = firestore.write(path) { old ->
        if (old == null) throw FirebaseFirestoreException(
            "No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND
        )
        data.forEach { (field, value) -> setField(old, field, normalize(value)) }
        old
    }

    fun delete() = firestore.write(path) { null }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) =
        firestore.watch(path, listener) { firestore.document(path) }
}

open class DocumentSnapshot internal constructor(private val path: String, private val fields: Fields?) {
    val id: String
        get() = path.substringAfterLast('/')

    fun exists() = fields != null

    fun get(field: String): Any? = valueAt(fields, field).takeIf { it !== Missing }

    fun getString(field: String) = typed(field, String::class.java)

    fun getBoolean(field: String) = typed(field, Boolean::class.javaObjectType)

    fun getLong(field: String) = typed(field, Number::class.java)?.toLong()

    fun getDouble(field: String) = typed(field, Number::class.java)?.toDouble()

    /** Throws a RuntimeException when the field holds something other than a Timestamp. */
    fun getTimestamp(field: String) = typed(field, Timestamp::class.java)

    private fun <T> typed(field: String, type: Class<T>): T? {
        val value = get(field) ?: return null
        if (!type.isInstance(value)) throw RuntimeException("Field '$field' is not a ${type.name}")
        return type.cast(value)
    }

    override fun equals(other: Any?) = other is DocumentSnapshot && other.path == path && other.fields == fields

    override fun hashCode() = path.hashCode()
}

class QueryDocumentSnapshot internal constructor(path: String, fields: Fields) : DocumentSnapshot(path, fields)

class QuerySnapshot internal constructor(private val documents: List<QueryDocumentSnapshot>) :
    Iterable<QueryDocumentSnapshot> {
    fun size() = documents.size

    override fun iterator() = documents.iterator()

    override fun equals(other: Any?) = other is QuerySnapshot && other.documents == documents

    override fun hashCode() = documents.hashCode()
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge() = SetOptions(true)
    }
}

enum class Source { DEFAULT, SERVER, CACHE }

interface ListenerRegistration {
    fun remove()
}

fun interface EventListener<in T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { NOT_FOUND, PERMISSION_DENIED }
}

private fun denied(path: String) = FirebaseFirestoreException(
    "PERMISSION_DENIED: Missing or insufficient permissions ($path)",
    FirebaseFirestoreException.Code.PERMISSION_DENIED
)

private fun onMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post { block() }
}

private fun <T> completed(result: T?, error: Exception?): Task<T> {
    val source = TaskCompletionSource<T>()
    onMain { if (error != null) source.setException(error) else source.setResult(result) }
    return source.task
}

@Suppress("UNCHECKED_CAST")
private fun copyOf(fields: Map<*, *>) = normalize(fields) as Fields

/** A copy of [value] in the types Firestore stores. */
internal fun normalize(value: Any?): Any? = when (value) {
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Date -> Timestamp(value)
    is Map<*, *> -> Fields().apply { value.forEach { (k, v) -> put(k.toString(), normalize(v)) } }
    is Collection<*> -> ArrayList(value.map(::normalize))
    else -> value
}

internal fun fromJson(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject ->
        if (value.length() == 1 && value.has("__timestamp"))
            Timestamp(Date.from(OffsetDateTime.parse(value.getString("__timestamp")).toInstant()))
        else Fields().apply { value.keys().forEach { put(it, fromJson(value.get(it))) } }
    is JSONArray -> ArrayList((0 until value.length()).map { fromJson(value.get(it)) })
    is Int, is Long -> (value as Number).toLong()
    is Number -> value.toDouble()
    else -> value
}

private fun valueAt(fields: Map<String, Any?>?, field: String): Any? {
    var value: Any? = fields ?: return Missing
    for (key in field.split('.')) {
        val map = value as? Map<*, *> ?: return Missing
        if (!map.containsKey(key)) return Missing
        value = map[key]
    }
    return value
}

@Suppress("UNCHECKED_CAST")
private fun setField(fields: Fields, field: String, value: Any?) {
    val keys = field.split('.')
    val parent = keys.dropLast(1).fold(fields) { map, key ->
        map[key] as? Fields ?: Fields().also { map[key] = it }
    }
    parent[keys.last()] = value
}

@Suppress("UNCHECKED_CAST")
private fun merge(into: Fields, data: Fields): Fields {
    data.forEach { (key, value) ->
        val old = into[key]
        if (value is Map<*, *> && old is Map<*, *>) merge(old as Fields, value as Fields) else into[key] = value
    }
    return into
}

private fun same(a: Any?, b: Any?) = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

/** Firestore's order across types: null, booleans, numbers, timestamps, strings, then the rest. */
private fun compareField(a: Any?, b: Any?): Int {
    fun rank(v: Any?) = when (v) {
        null -> 0; is Boolean -> 1; is Number -> 2; is Timestamp -> 3; is String -> 4; else -> 5
    }
    if (rank(a) != rank(b)) return rank(a).compareTo(rank(b))
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
        is Number -> a.toDouble().compareTo((b as Number).toDouble())
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> a.compareTo(b as String)
        else -> 0
    }
}
