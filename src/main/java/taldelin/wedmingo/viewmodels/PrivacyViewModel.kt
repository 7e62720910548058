/*
 * Loads and saves a user's privacy settings in Firestore, either the defaults in users/{userId} or
 * the per-event copy in events/{eventId}/participants/{userId}. Callers set eventId, userId and
 * scope first. The two getters attach one snapshot listener each, which pushes every parsed
 * snapshot into LiveData. The writers choose their target document by scope. uploadProfileImage
 * compresses an image, uploads it to Storage and passes the download URL to a listener, and
 * onCleared detaches both listeners.
 */
package taldelin.wedmingo.viewmodels

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import taldelin.wedmingo.commons.getMimeType
import taldelin.wedmingo.commons.toParticipantUser
import taldelin.wedmingo.commons.toWedmingoUser
import taldelin.wedmingo.models.ParticipantUser
import taldelin.wedmingo.models.WedmingoUser
import taldelin.wedmingo.services.ImageService
import java.io.IOException
import java.util.Date

class PrivacyViewModel : ViewModel() {

    /**
     * The registrations let each getter attach only one listener, and they let onCleared remove
     * them.
     */
    private var _participantReg: ListenerRegistration? = null
    private var _userReg: ListenerRegistration? = null

    /**
     * These are read when each call runs, but a listener keeps the path it was built with. Only
     * the exact string "Event" selects the participant document; any other scope value targets
     * users/{userId}.
     */
    var eventId = ""
    var userId = ""
    var scope = ""

    private var _user: MutableLiveData<WedmingoUser> = MutableLiveData()
    private var _participant: MutableLiveData<ParticipantUser> = MutableLiveData()

    fun getUserDefaultSetting(): LiveData<WedmingoUser> {
        // Repeated calls return the same LiveData without adding listeners. While userId is empty,
        // the getter returns LiveData with no value and attaches nothing, so a later call can
        // still attach.
        if (_userReg == null && userId != "") {
            Log.d(TAG, "Loading user profile id: $userId")
            val db = FirebaseFirestore.getInstance()
            val docRef =
                    db.collection("users").document(userId)

            _userReg = docRef.addSnapshotListener { documentSnapshot, ex ->
                if (ex != null) {
                    Log.e(
                        TAG,
                        "Error loading: \"users/$userId\"",
                        ex
                    )
                }

                // After an error, the snapshot may be null. In that case, and whenever the
                // conversion gives null, nothing is posted and observers keep the last value.
                val user = documentSnapshot?.toWedmingoUser()
                user?.run {
                    Log.i(TAG, "Loaded user profile: $userId (${this.displayName})")
                    _user.postValue(this)
                }
            }
        }
        return _user
    }

    fun getEventPrivacySetting(): LiveData<ParticipantUser> {
        // This has the same once-only guard as getUserDefaultSetting, but the listener is built
        // with the eventId set at the time of this call.
        if (_participantReg == null && userId != "") {
            Log.d(TAG, "Loading user profile id: $userId")
            val db = FirebaseFirestore.getInstance()
            val docRef =
                    db.collection("events/$eventId/participants")
                            .document(userId)

            _participantReg = docRef.addSnapshotListener { documentSnapshot, ex ->
                if (ex != null) {
                    Log.e(
                        TAG,
                        "Error loading: \"events/$eventId/participants/$userId\"",
                        ex
                    )
                }

                val user = documentSnapshot?.toParticipantUser()
                user?.run {
                    Log.i(TAG, "Loaded user profile: $userId (${this.displayName?.value})")
                    _participant.postValue(this)
                }
            }
        }
        return _participant
    }

    /**
     * The Task is returned so that callers can react to the write. The attached listeners only
     * log. Firestore update fails when the target document does not exist.
     */
    fun updatePrivacySetting(settings: Map<String, Any>): Task<Void> {
        val db = FirebaseFirestore.getInstance()

        return if (scope == "Event") {
            db.collection("events/$eventId/participants")
                .document(userId)
                .update(settings)
                .addOnCompleteListener {
                    Log.i(
                        TAG,
                        "Event settings saved: \"events/$eventId/participants/$userId\""
                    )
                }.addOnFailureListener { ex ->
                    Log.e(
                        TAG,
                        "Error saving event settings: \"events/$eventId/participants/$userId\"",
                        ex
                    )
                }
        } else {
            db.collection("users").document(userId)
                .update(settings)
                .addOnCompleteListener {
                    Log.i(
                        TAG,
                        "Default settings saved: \"users/$userId\""
                    )
                }.addOnFailureListener { ex ->
                    Log.e(
                        TAG,
                        "Error saving default settings: \"users/$userId\"",
                        ex
                    )
                }
        }
    }

    /**
     * The event branch uses update, so the participant document must already exist. The default
     * branch uses set with merge, which creates users/{userId} when it is missing and keeps its
     * other fields. Firestore stores the Date as a timestamp.
     */
    fun updateLastSeenDisclaimer() {
        val db = FirebaseFirestore.getInstance()

        val data = hashMapOf(
                "lastSeenDisclaimer" to Date()
        )

        if (scope == "Event") {
            db.collection("events/$eventId/participants")
                .document(userId)
                .update(data)
                .addOnCompleteListener {
                    Log.i(
                        TAG,
                        "Event lastSeenDisclaimer saved: \"events/$eventId/participants/$userId\""
                    )
                }.addOnFailureListener { ex ->
                    Log.e(
                        TAG,
                        "Error saving event lastSeenDisclaimer: \"events/$eventId/participants/$userId\"",
                        ex
                    )
                }
        } else {
            db.collection("users").document(userId)
                .set(data, SetOptions.merge())
                .addOnCompleteListener {
                    Log.i(
                        TAG,
                        "Default lastSeenDisclaimer saved: \"users/$userId\""
                    )

                }.addOnFailureListener { ex ->
                    Log.e(
                        TAG,
                        "Error saving default lastSeenDisclaimer: \"users/$userId\"",
                        ex
                    )
                }
        }
    }

    fun uploadProfileImage(context: Context, imageUri: Uri, listener: OnCompleteListener<Uri>) {
        val extension = getMimeType(context, imageUri)

        val storage = FirebaseStorage.getInstance()
        // The current time makes each upload path unique. For example, userId "u1", time 1234 and
        // suffix "jpg" give "profiles/u1-1234.jpg".
        val profileStorageRef = if (scope == "Event") {
            storage.reference.child("events/$eventId/profiles/$userId-${System.currentTimeMillis()}.$extension")
        } else {
            storage.reference.child("profiles/$userId-${System.currentTimeMillis()}.$extension")
        }

        // An unreadable image reaches the listener as a failed upload.
        val data = try {
            // The returned data is what putFile uploads.
            ImageService.compressImage(context, imageUri, 30)
        } catch (e: IOException) {
            // The listener is called directly with a failed Task, and the method returns before
            // any upload starts.
            listener.onComplete(Tasks.forException(e))
            return
        }

        profileStorageRef.putFile(data).addOnFailureListener {
            Log.e(TAG, "Failed to upload profile image", it)
        }.continueWithTask { task ->
            if (!task.isSuccessful) {
                task.exception?.let {
                    throw it
                }
            }
            profileStorageRef.downloadUrl
        }.addOnCompleteListener(listener)
    }

    override fun onCleared() {
        super.onCleared()
        Log.d(TAG, "onCleared: Removing snapshot listener")
        // Removing both listeners stops snapshot callbacks from posting into LiveData after the
        // ViewModel is gone.
        _userReg?.remove()
        _participantReg?.remove()
    }

    companion object {
        val TAG = PrivacyViewModel::class.java.simpleName
    }
}
