/*
 * Runs voting for one category of an event's Firestore data: a lazily loaded list of choices, a
 * live vote count per choice, and which choice the signed-in user picked. The first read of
 * voteChoices fetches the choices once, then attaches one snapshot listener per choice to its
 * voters subcollection. Each listener updates a shared buffer of choices, reposts the whole list
 * and may post the selected choice id. vote moves the user's voter document between choices, and
 * the listeners then report the change.
 */
package taldelin.wedmingo.viewmodels

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import java.util.Date
import taldelin.wedmingo.commons.toVoteChoice
import taldelin.wedmingo.models.VoteChoice

class VoteViewModel : ViewModel() {
    companion object {
        private val TAG = VoteViewModel::class.java.simpleName
    }

    /**
     * Both ids must be set before voteChoices or vote is used, since every collection path is
     * built from them.
     */
    var eventId: String = ""
    var voteCategoryId: String = ""

    private var _selectedChoiceId = MutableLiveData<String>()
    private var _voteChoices: MutableLiveData<List<VoteChoice>> = MutableLiveData()
    private val _voterListeners = HashMap<String, ListenerRegistration>()
    /**
     * Keyed by choice id, so reloading the same choice replaces its entry; HashMap order means the
     * posted list need not follow query order.
     */
    private val _voteChoicesBuffer = HashMap<String, VoteChoice>()

    val voteChoices: LiveData<List<VoteChoice>>
        get() {
            // Loading starts only while no list has been posted, so a failed load leaves the value
            // null and the next read tries again.
            if (_voteChoices.value == null) {
                if (eventId.isEmpty())
                    throw IllegalArgumentException("eventId cannot be an empty string")
                if (voteCategoryId.isEmpty())
                    throw IllegalArgumentException("voteCategoryId cannot be an empty string")

                Log.d(TAG, "Loading vote choices of category id: $voteCategoryId")
                val collectionPath = "events/$eventId/features/votes/categories/$voteCategoryId/choices"

                // Load available vote choices
                FirebaseFirestore.getInstance().collection(collectionPath)
                    .get()
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val qrySnapshot = task.result
                            Log.i(TAG, "Loaded ${qrySnapshot?.size()} vote choices of category id: $voteCategoryId")

                            for (choiceSnapshot in qrySnapshot ?: emptyList()) {
                                val choice = choiceSnapshot.toVoteChoice()
                                // The listener is attached before the choice is buffered; its
                                // count update uses a safe call, so it is skipped while the choice
                                // is not in the buffer.
                                getVotersOfChoice(choice.id)        // This will add a voteCount value
                                _voteChoicesBuffer[choice.id] = choice
                            }

                            // Post buffer data to LiveData list
                            _voteChoices.postValue(_voteChoicesBuffer.values.toList())
                        } else {
                            Log.e(TAG, "Error loading \"$collectionPath\"")
                        }
                    }
            }
            return _voteChoices
        }

    private fun getVotersOfChoice(voteChoiceId: String) {
        if (eventId.isEmpty())
            throw IllegalArgumentException("eventId cannot be an empty string")
        if (voteCategoryId.isEmpty())
            throw IllegalArgumentException("voteCategoryId cannot be an empty string")
        if (voteChoiceId.isEmpty())
            throw IllegalArgumentException("voteChoiceId cannot be an empty string")

        Log.d(TAG, "Loading voters of choice id: $voteChoiceId")
        val collectionPath = "events/$eventId/features/votes/categories/$voteCategoryId/choices/$voteChoiceId/voters"

        // The registration is kept per choice id so onCleared can detach every listener; one that
        // an earlier load registered for the same choice is removed.
        _voterListeners.put(voteChoiceId, FirebaseFirestore.getInstance().collection(collectionPath)
            .addSnapshotListener { qrySnapshot: QuerySnapshot?, e: FirebaseFirestoreException? ->
                if (e != null) {
                    Log.e(TAG, "Error loading \"$collectionPath\"", e)
                    return@addSnapshotListener
                }

                // A signed-out user has a null uid, which matches no document id, so no choice is
                // selected.
                if (qrySnapshot != null) {
                    // Check if the logged in user is in this choice's voters list
                    val currUser = FirebaseAuth.getInstance().currentUser
                    val currUserId = currUser?.uid

                    if (qrySnapshot.any { it.id == currUserId }) {
                        _selectedChoiceId.postValue(voteChoiceId)
                        Log.i(TAG, "Selected choice id: $voteChoiceId")
                    }

                    // Update the vote count of this choice
                    _voteChoicesBuffer[voteChoiceId]?.voteCount = qrySnapshot.size().toLong()
                    _voteChoices.postValue(_voteChoicesBuffer.values.toList())
                }
            })?.remove()
    }

    /**
     * Holds the last choice id in which the user was found; no line here clears it.
     */
    val selectedChoice: LiveData<String>
        get() = _selectedChoiceId

    // Remove selected choice and add choiceId by logged in user
    fun vote(voteChoiceId: String) {
        val currUser = FirebaseAuth.getInstance().currentUser
        if (currUser != null) {
            // Delete choice from previous voteChoiceId
            val prevVoteChoiceId = _selectedChoiceId.value
            val collectionPath = "events/$eventId/features/votes/categories/$voteCategoryId/choices/$prevVoteChoiceId/voters"
            FirebaseFirestore.getInstance().collection(collectionPath).document(currUser.uid)
                .delete()
                .addOnCompleteListener {
                    Log.d(TAG, "Vote choice removed: \"$collectionPath/${currUser.uid}\"")
                }.addOnFailureListener {
                    Log.e(TAG, "Error deleting \"$collectionPath/${currUser.uid}\"", it)
                }

            // Add vote choice to voteChoiceId
            val data = hashMapOf<String, Any?>(
                "displayName" to (currUser.displayName ?: ""),
                "voteAt" to Date()
            )
            val collectionPath2 = "events/$eventId/features/votes/categories/$voteCategoryId/choices/$voteChoiceId/voters"
            FirebaseFirestore.getInstance().collection(collectionPath2).document(currUser.uid)
                .set(data)
                .addOnCompleteListener {
                    Log.d(TAG, "Vote choice added: \"$collectionPath2/${currUser.uid}\"")
                }.addOnFailureListener {
                    Log.e(TAG, "Error adding \"$collectionPath2/${currUser.uid}\"", it)
                }
        }
    }

    override fun onCleared() {
        super.onCleared()
        Log.d(TAG, "onCleared: Removing snapshot listener")
        // Detaches every voter listener so no further snapshots post to LiveData after the
        // ViewModel is gone.
        _voterListeners.forEach {
            it.value.remove()
        }
        _voterListeners.clear()
    }
}
