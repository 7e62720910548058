// Stand-in for Firebase's Timestamp (the real class ships inside the Firestore SDK, which is not
// served here): a point in time with millisecond precision, ordered by time.
package com.google.firebase

import java.util.Date

class Timestamp(date: Date) : Comparable<Timestamp> {
    private val millis = date.time

    fun toDate() = Date(millis)

    override fun compareTo(other: Timestamp) = millis.compareTo(other.millis)

    override fun equals(other: Any?) = other is Timestamp && other.millis == millis

    override fun hashCode() = millis.hashCode()

    override fun toString() = "Timestamp(${toDate().toInstant()})"

    companion object {
        @JvmStatic
        fun now() = Timestamp(Date())
    }
}
