/*
 * Start and end times of an event; either bound may be null.
 */
package taldelin.wedmingo.models

import java.util.Date

data class EventSchedule(
        val start: Date?= null,
        val end : Date?=null
)
