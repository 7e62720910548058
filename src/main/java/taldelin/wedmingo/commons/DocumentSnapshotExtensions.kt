/*
 * Maps Firestore DocumentSnapshots to the app's model objects. Each getField* helper reads the
 * plain field name first and falls back to the same name with a "c_" prefix, so a document that
 * uses either spelling maps the same way. The to* converters build VoteChoice, VoteCategory,
 * WedmingoUser, ParticipantUser and EventDetail from these helpers. Most missing fields are left
 * as null; the exceptions are noted where they occur.
 */
package taldelin.wedmingo.commons

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import taldelin.wedmingo.models.Coordinate
import taldelin.wedmingo.models.EventDetail
import taldelin.wedmingo.models.EventPlace
import taldelin.wedmingo.models.EventSchedule
import taldelin.wedmingo.models.EventTimeline
import taldelin.wedmingo.models.ParticipantUser
import taldelin.wedmingo.models.VoteCategory
import taldelin.wedmingo.models.VoteChoice
import taldelin.wedmingo.models.WedmingoSetting
import taldelin.wedmingo.models.WedmingoUser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * The fallback is taken when the plain field is missing or holds null. For example, get("name")
 * returning null leads to get("c_name").
 */
fun DocumentSnapshot.getField(field: String): Any? {
	return get(field) ?: get("c_$field")
}

fun DocumentSnapshot.getFieldString(field: String): String? {
	return getString(field) ?: getString("c_$field")
}

fun DocumentSnapshot.getFieldLong(field: String): Long? {
	return getLong(field) ?: getLong("c_$field")
}

fun DocumentSnapshot.getFieldBoolean(field: String): Boolean? {
	return this.getBoolean(field) ?: this.getBoolean("c_$field")
}

fun DocumentSnapshot.getFieldDouble(field: String): Double? {
	return this.getDouble(field) ?: this.getDouble("c_$field")
}

/**
 * getTimestamp throws a RuntimeException when the stored value is not a Timestamp, such as a
 * string. That exception sends control to the string parse below.
 */
fun DocumentSnapshot.getFieldDate(field: String): Date? {
	return try {
		(this.getTimestamp(field) ?: this.getTimestamp("c_$field"))?.toDate()
	} catch (e: RuntimeException) {
		// Fall back to dates stored as ISO-8601 strings
		try {
			// The pattern takes an offset written as +HHMM after the seconds. A null or
			// non-matching string makes parse throw, and that is caught below.
			val dateString: String? = getFieldString(field)
			SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(dateString)
		} catch (e: Exception) {
			// A failed parse, or a missing value under both names, gives null instead of an
			// exception.
			null
		}
	}
}

/**
 * voteCount falls back to 0 when it is missing under both names; every other field may stay null.
 */
fun DocumentSnapshot.toVoteChoice(): VoteChoice {
	return VoteChoice(
		id = this.id,
		title = this.getFieldString("title"),
		image = this.getFieldString("image"),
		executed = this.getFieldDate("executed"),
		voteCount = this.getFieldLong("voteCount") ?: 0
	)
}

/**
 * enabled uses plain getBoolean, so only the unprefixed name is read, with no "c_" fallback.
 */
fun DocumentSnapshot.toVoteCategory(): VoteCategory {
	return VoteCategory(
		id = this.id,
		title = this.getFieldString("title"),
		detail = this.getFieldString("detail"),
		enabled = this.getBoolean("enabled"),
		image = this.getFieldString("image"),
		placeholder = this.getFieldString("placeholder")
	)
}

fun DocumentSnapshot.toWedmingoUser(): WedmingoUser {
	return WedmingoUser(
		id = this.id,
		createdAt = this.getFieldDate("createdAt"),
		displayName = this.getFieldString("displayName"),
		email = this.getFieldString("email"),
		profileImage = this.getFieldString("profileImage"),
		friendWith = this.getFieldString("friendWith"),
		phone = this.getFieldString("phone"),
		lastSeenDisclaimer = this.getFieldDate("lastSeenDisclaimer"),
		extrainfo = this.getFieldString("extrainfo"),
		gender = this.getFieldString("gender")
	)
}

/**
 * The top-level fields use the "c_" fallback. The seven settings read "x.value" and "x.visible" by
 * nested path with no fallback, and each WedmingoSetting is created even when both of its parts
 * are null.
 */
fun DocumentSnapshot.toParticipantUser(): ParticipantUser {
	return ParticipantUser(
		id = id,
		executed = getFieldDate("executed"),
		choiceUpdateAt = getFieldDate("choiceUpdateAt"),
		choice = getFieldString("choice"),
		guests = getFieldLong("guests"),
		rank = getFieldLong("rank"),
		lastSeenDisclaimer = getFieldDate("lastSeenDisclaimer"),
		displayName = WedmingoSetting(
			value = this.getString("displayName.value"),
			visible = this.getBoolean("displayName.visible")
		),
		email = WedmingoSetting(
			value = this.getString("email.value"),
			visible = this.getBoolean("email.visible")
		),
		profileImage = WedmingoSetting(
			value = this.getString("profileImage.value"),
			visible = this.getBoolean("profileImage.visible")
		),
		friendWith = WedmingoSetting(
			value = this.getString("friendWith.value"),
			visible = this.getBoolean("friendWith.visible")
		),
		gender = WedmingoSetting(
			value = this.getString("gender.value"),
			visible = this.getBoolean("gender.visible")
		),
		phone = WedmingoSetting(
			value = this.getString("phone.value"),
			visible = this.getBoolean("phone.visible")
		),
		extrainfo = WedmingoSetting(
			value = this.getString("extrainfo.value"),
			visible = this.getBoolean("extrainfo.visible")
		)
	)
}

/**
 * Timeline list entries that are not HashMaps are dropped. In each kept map, "completed" defaults
 * to false, but "time" and "title" must exist and be Strings, otherwise getValue or the cast
 * throws. A timelines value that is not a list leaves timelines null.
 */
fun DocumentSnapshot.toEventDetail(): EventDetail {

	val _timelines = getField("timelines")
	var timelines: List<EventTimeline>? = null
	if (_timelines is List<*>) {
		timelines = _timelines.filterIsInstance<HashMap<String, Any>>()
			.map {
				EventTimeline(
					completed = it.getOrDefault("completed", false) as Boolean,
					time = it.getValue("time") as String,
					title = it.getValue("title") as String
				)
			}
	}

	val _hosts = getField("hosts")
	var hosts: List<String>? = null
	// Host entries that are not Strings are silently dropped.
	if (_hosts is List<*>) {
		hosts = _hosts.filterIsInstance<String>()
	}

	// For dotted paths the "c_" prefix goes on the whole path: "place.name" falls back to
	// "c_place.name", which is the name field inside a top-level c_place map. EventPlace,
	// Coordinate and EventSchedule are always created, even when all of their fields are null.
	return EventDetail(
		id = this.id,
		name = this.getFieldString("name"),
		bride = this.getFieldString("bride"),
		groom = this.getFieldString("groom"),
		hashtag = this.getFieldString("hashtag"),
		logoImage = this.getFieldString("logoImage"),
		thumbnailImage = this.getFieldString("thumbnailImage"),
		highlightVideo = this.getFieldString("highlightVideo"),
		isDemo = this.getFieldBoolean("isDemo"),
		place = EventPlace(
			name = this.getFieldString("place.name"),
			detail = this.getFieldString("place.detail"),
			routename = this.getFieldString("place.routename"),
			mappin = this.getFieldString("place.mappin"),
			coordinate = Coordinate(
				latitude = this.getFieldDouble("place.coordinate.latitude"),
				longitude = this.getFieldDouble("place.coordinate.longitude")
			)
		),
		schedule = EventSchedule(
			start = this.getFieldDate("schedule.start"),
			end = this.getFieldDate("schedule.end")
		),
		timelines = timelines,
		theme = this.getFieldString("theme"),
		themeThumbnail = this.getFieldString("themeThumbnail"),
		themeVideo = this.getFieldString("themeVideo"),
		serving = this.getFieldString("serving"),
		parking = this.getFieldString("parking"),
		curator = this.getFieldString("curator"),
		guests = this.getFieldLong("guests"),
		accepted = this.getFieldLong("accepted"),
		declined = this.getFieldLong("declined"),
		maybe = this.getFieldLong("maybe"),
		participants = this.getFieldLong("participants"),
		hosts = hosts,
		facebookTokenOwner = this.getFieldString("facebookTokenOwner"),
		facebookAccessToken = this.getFieldString("facebookAccessToken"),
		facebookEventId = this.getFieldString("facebookEventId"),
		sendYourWishImage = this.getFieldString("sendYourWishImage"),
		executed = this.getFieldDate("executed")
	)
}
