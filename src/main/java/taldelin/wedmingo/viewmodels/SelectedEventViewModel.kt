/*
 * Exposes one Firestore event, its participants, the signed-in user's own participant entry and
 * its vote categories as LiveData. Each getter attaches a snapshot listener the first time it is
 * read, and that listener keeps posting mapped results as the data changes. eventId must be set
 * before any getter is read, or the getter throws. updateAttending writes the user's participant
 * document, which the attending and participants listeners then report. onCleared detaches every
 * listener that was started.
 */
package taldelin.wedmingo.viewmodels

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import taldelin.wedmingo.commons.toEventDetail
import taldelin.wedmingo.commons.toParticipantUser
import taldelin.wedmingo.commons.toVoteCategory
import taldelin.wedmingo.models.EventDetail
import taldelin.wedmingo.models.ParticipantUser
import taldelin.wedmingo.models.VoteCategory
import java.util.Date

class SelectedEventViewModel : ViewModel() {
    companion object{
        val TAG : String = SelectedEventViewModel::class.java.simpleName
    }

    /**
     * Each registration also serves as a flag in its getter. Once set, it is never reset, so each
     * listener is attached at most once per ViewModel.
     */
    private var _eventReg: ListenerRegistration? = null
    private var _participantsReg: ListenerRegistration? = null
    private var _attendingReg: ListenerRegistration? = null
    private var _voteCategoriesReg: ListenerRegistration? = null

    /**
     * The Firestore paths are built from this value when a listener is attached, so changing it
     * later does not retarget listeners that are already running.
     */
    var eventId: String = ""
    private var _eventDetail = MutableLiveData<EventDetail>()

    val eventDetail : LiveData<EventDetail>
        get(){
            // Checking the registration as well as the value stops a second listener from being
            // attached in the gap before the first snapshot posts anything.
            if(_eventDetail.value==null && _eventReg==null) {
                if(this.eventId.isEmpty())
                    throw IllegalArgumentException("eventId cannot be an empty string")

                Log.d(TAG, "Loading event id: ${this.eventId}")
                // The listener stays active, so every later change to the event document is posted
                // again, not just the first load.
                _eventReg = FirebaseFirestore.getInstance().collection("events")
                    .document(this.eventId)
                    .addSnapshotListener(object : EventListener<DocumentSnapshot> {
                        override fun onEvent(
                            snapshot: DocumentSnapshot?,
                            e: FirebaseFirestoreException?
                        ) {
                            if (e != null) {
                                Log.e(TAG, "Error loading \"events/${eventId}\"", e)
                                return
                            }

                            // If toEventDetail yields null, nothing is posted and observers keep
                            // the previous value.
                            val eventDetail = snapshot?.toEventDetail()
                            if(eventDetail!=null) {
                                Log.i(TAG, "Loaded event name: \"${eventDetail.name}\"")
                                // postValue hands the value to the main thread. If several values
                                // are posted before it runs, only the last one reaches observers.
                                _eventDetail.postValue(eventDetail)
                            }
                        }
                    })
            }
            return _eventDetail
        }
    private var _participants = MutableLiveData<List<ParticipantUser>>()

    val participants : LiveData<List<ParticipantUser>>
        get(){
            if(_participants.value==null && _participantsReg==null) {
                if(this.eventId.isEmpty())
                    throw IllegalArgumentException("eventId cannot be an empty string")

                Log.d(TAG, "Loading participants of event id: ${this.eventId}")
                // Sorting by choiceUpdateAt descending puts the participants who answered most
                // recently first.
                _participantsReg = FirebaseFirestore.getInstance()
                    .collection("events/${this.eventId}/participants")
                    .orderBy("choiceUpdateAt", Query.Direction.DESCENDING)
                    .addSnapshotListener(object : EventListener<QuerySnapshot> {
                        override fun onEvent(
                            snapshot: QuerySnapshot?,
                            e: FirebaseFirestoreException?
                        ) {
                            if (e != null) {
                                Log.e(TAG, "Error loading \"events/${eventId}/participants\"", e)
                                return
                            }

                            Log.i(TAG, "Loaded ${snapshot?.size()} participants of event id: ${eventId}")

                            val userList = ArrayList<ParticipantUser>()
                            // Each snapshot carries the full query result, so the list is rebuilt
                            // from scratch on every change rather than patched.
                            for(p in snapshot!!)
                                userList.add(p.toParticipantUser())

                            _participants.postValue(userList)
                        }
                    })
            }
            return _participants
        }

    /**
     * Unlike the other backing fields, this one is internal, so code in the same module can set it
     * directly.
     */
    internal var _attending = MutableLiveData<ParticipantUser>()

    val attending: LiveData<ParticipantUser>
        get() {
            if(_attending.value==null && _attendingReg==null) {
                if(this.eventId.isEmpty())
                    throw IllegalArgumentException("eventId cannot be an empty string")

                Log.d(TAG, "Loading attending of event id: ${this.eventId}")

                val currentUser = FirebaseAuth.getInstance().currentUser
                // With no signed-in user, no listener is registered and _attendingReg stays null,
                // so the next read of attending tries again.
                if(currentUser!=null) {
                    // This is the same participant document, keyed by uid, that updateAttending
                    // writes.
                    _attendingReg = FirebaseFirestore.getInstance()
                        .collection("events/$eventId/participants")
                        .document(currentUser.uid)
                        .addSnapshotListener(object : EventListener<DocumentSnapshot?> {
                            override fun onEvent(
                                snapshot: DocumentSnapshot?,
                                e: FirebaseFirestoreException?
                            ) {
                                if (e != null) {
                                    Log.e(
                                        TAG, "Error loading \"events/$eventId/participants/${currentUser.uid}\"",
                                        e
                                    )
                                    return
                                }

                                if(snapshot!=null)
                                    _attending.postValue(snapshot.toParticipantUser())
                            }
                        })
                }
            }
            return _attending
        }

    /**
     * Only a choice of "yes" stores guests, defaulting to 1 when null. For example,
     * updateAttending("no") writes just choice and choiceUpdateAt, and the merge leaves any
     * earlier guests value in place.
     */
    fun updateAttending(choice: String, guests: Number? = null) {
        //with set and merge options the item will be created if it doesn't exist
        val data = hashMapOf<String, Any>(
            "choice" to choice,
            "choiceUpdateAt" to Date()
        )

        if(choice == "yes")
            data["guests"] = guests ?: 1

        Log.d(TAG, "Saving attending of event id: ${this.eventId}")

        val currentUser = FirebaseAuth.getInstance().currentUser
        // Without a signed-in user the write is skipped, leaving only the debug log behind.
        if(currentUser!=null) {
            FirebaseFirestore.getInstance()
                .collection("events/$eventId/participants")
                .document(currentUser.uid)
                .set(data, SetOptions.merge())
                .addOnFailureListener {
                    Log.e(TAG, "Error saving \"events/$eventId/participants/${currentUser.uid}\"", it)
                }
        }
    }

    private var _voteCategories = MutableLiveData<List<VoteCategory>>()

    val voteCategories: LiveData<List<VoteCategory>>
        get() {
            if (_voteCategories.value == null && _voteCategoriesReg == null) {
                if (this.eventId.isEmpty())
                    throw IllegalArgumentException("eventId cannot be an empty string")

                Log.d(TAG, "Loading vote categories of event id: ${this.eventId}")
                // No orderBy is applied, so categories arrive in Firestore's default order by
                // document id.
                _voteCategoriesReg = FirebaseFirestore.getInstance()
                    .collection("events/${this.eventId}/features/votes/categories")
                    .addSnapshotListener(object : EventListener<QuerySnapshot> {
                        override fun onEvent(
                            snapshot: QuerySnapshot?,
                            e: FirebaseFirestoreException?
                        ) {
                            if (e != null) {
                                Log.e(
                                    TAG,
                                    "Error loading \"events/$eventId/features/votes/categories\"",
                                    e
                                )
                                return
                            }

                            Log.i(
                                TAG, "Loaded ${snapshot?.size()} vote categories "
                                        + "of event id: ${eventId}"
                            )

                            val list: MutableList<VoteCategory> = ArrayList()
                            for (p in snapshot!!)
                                list.add(p.toVoteCategory())

                            _voteCategories.postValue(list)
                        }
                    })
            }
            return _voteCategories

        }

    /**
     * Removing the registrations stops Firestore callbacks from posting into this ViewModel after
     * it is discarded. Each one is nullable because its getter may never have been read.
     */
    override fun onCleared() {
        super.onCleared()

        Log.d(TAG, "onCleared: Removing snapshot listener")
        _eventReg?.remove()
        _participantsReg?.remove()
        _attendingReg?.remove()
        _voteCategoriesReg?.remove()
    }
}
