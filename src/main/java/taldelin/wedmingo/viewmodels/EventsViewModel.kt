/*
 * Keeps the signed-in user's event list current and joins events from invite links. As an auth
 * state listener from construction, it starts a Firestore listener on the user's events when
 * someone is signed in, and tears it down and clears the list on sign-out. joinEventFromDeepLink
 * resolves the link's last path segment through inviteTokens to an event id. If the current list
 * already holds that event, no write happens. Otherwise it merges a joinAt timestamp into the
 * user's event document and schedules unique background work for that event. Every outcome is
 * reported as a string on eventJoiningStatus.
 */
package taldelin.wedmingo.viewmodels

import android.net.Uri
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import taldelin.wedmingo.commons.getFieldString
import taldelin.wedmingo.commons.toEventDetail
import taldelin.wedmingo.models.EventDetail
import taldelin.wedmingo.services.DookdikWorker
import java.util.Date

class EventsViewModel : ViewModel(), FirebaseAuth.AuthStateListener {
    private var _userEvents: MutableLiveData<List<EventDetail>> = MutableLiveData()
    private var _userEventsReg: ListenerRegistration? = null
    /**
     * An empty string means no user is signed in; joinEventFromDeepLink checks for it before doing
     * anything.
     */
    private var _userId = ""

    init {
        // FirebaseAuth invokes the listener right after registration, so a user who is already
        // signed in gets the events listener immediately.
        FirebaseAuth.getInstance().addAuthStateListener(this)
    }

    val userEvents: LiveData<List<EventDetail>>
        get() = _userEvents

    override fun onAuthStateChanged(auth: FirebaseAuth) {
        if (auth.currentUser == null) {
            Log.d(TAG, "onAuthStateChanged: Removing snapshot listener")

            _userEventsReg?.remove()
            _userEventsReg = null
            _userId = ""
            // The list belonged to that user; the next user's joins must not be checked against it.
            _userEvents.value = null
        } else {
            // The null check on the registration keeps repeated signed-in callbacks from stacking
            // listeners.
            _userId = auth.currentUser!!.uid

            if (_userEventsReg == null) {
                Log.d(TAG, "onAuthStateChanged: Adding snapshot listener")

                _userEventsReg = FirebaseFirestore.getInstance()
                        .collection("users/$_userId/events")
                        .orderBy("c_schedule.start", Query.Direction.DESCENDING)
                        .addSnapshotListener { snapshot, exception ->
                            if (exception != null) {
                                Log.e(TAG, "Error loading \"users/$_userId/events\"", exception)
                            } else {
                                Log.i(TAG, "Loaded ${snapshot?.size()} events")

                                val events: MutableList<EventDetail> = mutableListOf()
                                for (userEvent in snapshot!!)
                                    events.add(userEvent.toEventDetail())

                                // Each snapshot replaces the entire list. joinEventFromDeepLink
                                // reads this value to decide whether the user has already joined.
                                _userEvents.value = events
                            }
                        }
            }
        }
    }

    // Status values are "<status>" or "<status>||<event name>"
    private var _eventJoiningStatus = MutableLiveData<String>()
    val eventJoiningStatus: LiveData<String>
        get() = _eventJoiningStatus

    /**
     * SetOptions.merge writes only joinAt and leaves the document's other fields untouched. On
     * success, the download work is scheduled before the success status is posted.
     */
    private fun joinEvent(eventId: String, eventName: String?) {
        FirebaseFirestore.getInstance()
                .collection("users/$_userId/events")
                .document(eventId)
                .set(hashMapOf("joinAt" to Date()), SetOptions.merge())
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        scheduleDookdikDownload(eventId)

                        Log.i(TAG, "User successfully join event: $eventName")
                        _eventJoiningStatus.postValue("event_joining_success||$eventName")
                    } else {
                        Log.i(TAG, "User failed to join event: $eventName")
                        _eventJoiningStatus.postValue("event_joining_failed||$eventName")
                    }
                }
                .addOnFailureListener {
                    _eventJoiningStatus.postValue("event_joining_failed||$eventName")
                    Log.e(TAG, "Error saving: \"users/$_userId/events/$eventId\"", it)
                }
    }

    /**
     * For a link whose path ends in "/abc", "abc" is looked up as an inviteTokens document. A null
     * last segment posts nothing at all. Results are "user_not_signed_in", "event_joined||name",
     * "event_joining_success||name" or "event_joining_failed", the last with or without "||name".
     */
    fun joinEventFromDeepLink(deepLink: Uri) {
        if (_userId == "") {
            _eventJoiningStatus.postValue("user_not_signed_in")
            return
        }

        val token = deepLink.lastPathSegment
        if (token != null) {
            FirebaseFirestore.getInstance()
                .collection("inviteTokens")
                .document(token)
                .get()
                .addOnCompleteListener {
                    // A missing token document or a missing eventId fails the join.
                    if (it.isSuccessful && it.result != null) {
                        val eventId = it.result!!.getString("eventId")
                        // eventName may be null; the string template then renders it as "null" in
                        // the status.
                        val eventName = it.result!!.getFieldString("eventName")

                        if (eventId != null) {
                            // If no snapshot has arrived yet, the value is null. The join then
                            // goes ahead, and the merge write only sets joinAt again.
                            val userEvents = _userEvents.value
                            if (userEvents != null && userEvents.any { i -> i.id == eventId }) {
                                Log.i(TAG, "User already joined event: $eventName")
                                _eventJoiningStatus.postValue("event_joined||$eventName")
                            } else {
                                joinEvent(eventId, eventName)
                            }
                        } else {
                            _eventJoiningStatus.postValue("event_joining_failed")
                        }
                    }
                }
                .addOnFailureListener {
                    _eventJoiningStatus.postValue("event_joining_failed")
                    Log.e(TAG, "Error reading: \"inviteTokens/$token\"", it)
                }
        }
    }

    /**
     * The unique work name combined with KEEP means that while work for this event is still
     * pending or running, a new request is dropped. The work also waits for a network connection.
     * The input data carries the action "update" and EVENT_ID for DookdikWorker.
     */
    fun scheduleDookdikDownload(eventId: String) {
        val taskData: Data = workDataOf("action" to "update", "EVENT_ID" to eventId)

        val constraints: Constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        val downloadRequest = OneTimeWorkRequestBuilder<DookdikWorker>()
                .setInputData(taskData)
                .setConstraints(constraints)
                .addTag("dookdik-update-$eventId")
                .build()

        WorkManager.getInstance()
                .enqueueUniqueWork("dookdik-update-$eventId", ExistingWorkPolicy.KEEP, downloadRequest)
    }

    override fun onCleared() {
        super.onCleared()

        Log.d(TAG, "onCleared: Removing snapshot listener")
        // The auth listener is removed as well, so a cleared instance no longer receives sign-in
        // changes.
        _userEventsReg?.remove()

        FirebaseAuth.getInstance().removeAuthStateListener(this)
    }

    companion object {
        internal val TAG = EventsViewModel::class.java.simpleName
    }
}
