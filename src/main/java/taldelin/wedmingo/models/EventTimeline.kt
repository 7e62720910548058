/*
 * One timeline step with its time and title; the completion flag stays mutable.
 */
package taldelin.wedmingo.models

data class EventTimeline(
        var completed: Boolean?=null,
        val time:String?=null,
        val title:String?=null
)
