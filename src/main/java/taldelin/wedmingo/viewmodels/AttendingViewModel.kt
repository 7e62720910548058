/*
 * Publishes the participants of one event whose choice is "yes", highest rank first, as LiveData
 * fed by a Firestore snapshot listener. Callers must set eventId before the first read of
 * attendedUsers. That first read attaches the listener, and every later read returns the same
 * LiveData. onCleared removes the listener.
 */
package taldelin.wedmingo.viewmodels

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import taldelin.wedmingo.commons.toParticipantUser
import taldelin.wedmingo.models.ParticipantUser

class AttendingViewModel : ViewModel() {
    private var _participants: MutableLiveData<List<ParticipantUser>> = MutableLiveData()
    private var _participantsReg: ListenerRegistration? = null

    var eventId: String = ""

    val attendedUsers: LiveData<List<ParticipantUser>>
        get() {
            // The listener is attached only once. After that the registration is non-null, so
            // setting a different eventId later has no effect on what is loaded.
            if (_participants.value == null && _participantsReg == null) {
                if (eventId.isEmpty())
                    throw IllegalArgumentException("eventId cannot be an empty string")
                
                Log.d(TAG, "Loading participants of event id: $eventId")

                // The registration is kept so that onCleared can detach it, and so that a repeat
                // read before the first snapshot arrives does not add a second listener.
                _participantsReg = FirebaseFirestore.getInstance()
                        .collection("events/$eventId/participants")
                        .whereEqualTo("choice", "yes")
                        .orderBy("rank", Query.Direction.DESCENDING)
                        .addSnapshotListener { snapshot, exception ->
                            if (exception != null) {
                                // On an error nothing is posted, so observers keep the last list
                                // they received.
                                Log.e(TAG, "Error loading \"events/$eventId/participants\"", exception)
                            } else {
                                Log.i(TAG, "Loaded ${snapshot?.size()} participants of event id: $eventId")

                                val users: MutableList<ParticipantUser> = mutableListOf()
                                for (participant in snapshot!!)
                                    users.add(participant.toParticipantUser())

                                // Each snapshot replaces the whole list rather than merging
                                // changes. For example, a participant whose choice changes away
                                // from "yes" simply drops out of the next list.
                                _participants.postValue(users)
                            }
                        }
            }
            return _participants
        }

    override fun onCleared() {
        super.onCleared()

        Log.d(TAG, "onCleared: Removing snapshot listener")
        _participantsReg?.remove()
    }

    companion object {
        private val TAG = AttendingViewModel::class.java.simpleName
    }
}
