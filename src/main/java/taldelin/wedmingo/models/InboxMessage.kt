/*
 * Inbox message record with text, read state, action, media links and place details; every field
 * is mutable and nullable, and coordinates are kept as strings.
 */
package taldelin.wedmingo.models

data class InboxMessage(
        var id: String?= null,
        var title: String?= null,
        var detail: String?= null,
        var isRead: Boolean?= null,
        var action: String?= null,
        var thumbnail: String?= null,
        var video: String?= null,
        var thumbVideo: String?= null,
        var event: String?= null,
        var place: String?= null,
        var mappin: String?= null,
        var routename: String?= null,
        var latitude: String?= null,
        var longitude: String?= null
)
