// Stand-in for the Firebase Realtime Database's read side (the real SDK needs Google's servers):
// immutable snapshots of the stand-in's tree, errors, listeners and the @Exclude annotation.
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, private val value: Any?) {
    fun exists() = value != null

    /** Keys that are 32-bit integers first, in numeric order, then the rest as strings, as Firebase sorts. */
    val children: Iterable<DataSnapshot>
        get() = ((value as? Map<*, *>)?.entries ?: emptySet())
            .map { DataSnapshot(it.key.toString(), it.value) }
            .sortedWith(compareBy<DataSnapshot>({ it.key!!.toIntOrNull() == null }, { it.key!!.toIntOrNull() }, { it.key }))

    fun child(path: String): DataSnapshot =
        DataSnapshot(segments(path).lastOrNull() ?: key, segments(path).fold(value) { node, k -> (node as? Map<*, *>)?.get(k) })

    fun <T> getValue(valueType: Class<T>): T? = ValueMapper.fromTree(value, valueType)
}

class DatabaseError private constructor(val message: String) {
    fun toException() = DatabaseException(message)

    internal companion object {
        fun permissionDenied(path: String) = DatabaseError("Permission denied: $path")
    }
}

class DatabaseException(message: String) : RuntimeException(message)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

/** Leaves a getter, setter or field out of the conversion to and from the tree. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FIELD)
annotation class Exclude
