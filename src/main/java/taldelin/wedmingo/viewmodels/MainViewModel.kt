/*
 * Tracks Firebase sign-in and exposes the signed-in user's Firestore profile as LiveData. On
 * sign-in the auth listener stores the uid, subscribes to the users.<uid> messaging topic and
 * reads userProfile, whose getter attaches a snapshot listener to users/<uid> that posts each
 * converted profile. On sign-out it unsubscribes from that topic, posts null and removes the
 * snapshot registration, so the next sign-in attaches a fresh one. The auth listener is added in
 * init and removed in onCleared.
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
import com.google.firebase.messaging.FirebaseMessaging
import taldelin.wedmingo.commons.toWedmingoUser
import taldelin.wedmingo.models.WedmingoUser

class MainViewModel : ViewModel(), FirebaseAuth.AuthStateListener {
    companion object {
        private val TAG = MainViewModel::class.java.simpleName
    }

    private var _userReg: ListenerRegistration? = null
    private var _user: MutableLiveData<WedmingoUser>

    init {
        FirebaseAuth.getInstance().addAuthStateListener(this)
        _user = MutableLiveData()
    }

    /**
     * An empty string means no signed-in user, and the userProfile getter checks for it before
     * attaching.
     */
    private var _userId: String = ""

    override fun onAuthStateChanged(auth: FirebaseAuth) {
        if(auth.currentUser == null) {
            Log.d(TAG, "onAuthStateChanged: Removing snapshot listener")
            // Uses the stored uid because currentUser is already null at this point, so the
            // unsubscribe has to happen before _userId is cleared.
            FirebaseMessaging.getInstance().unsubscribeFromTopic("users.$_userId")
            _userId = ""
            _user.postValue(null)
            _userReg?.remove()
            _userReg = null
        } else {
            _userId =  auth.currentUser!!.uid
            FirebaseMessaging.getInstance().subscribeToTopic("users.$_userId")
            // Starts listening to the signed-in user's profile
            userProfile
        }
    }

    val userProfile: LiveData<WedmingoUser>
        get() {
            // Attaches at most one listener per signed-in session, because _userReg stays non-null
            // while one is active.
            if(_userReg == null && _userId != "") {
                Log.d(TAG, "Loading user profile id: ${_userId}")

                _userReg = FirebaseFirestore.getInstance()
                        .collection("users")
                        .document(_userId)
                        .addSnapshotListener(object: EventListener<DocumentSnapshot> {
                            override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                                if(e != null)
                                    Log.e(TAG, "Error loading: \"users/${_userId}\"", e)

                                // A null snapshot or a null result from toWedmingoUser posts
                                // nothing, so observers keep the last profile.
                                val user = snapshot?.toWedmingoUser()

                                if(user != null) {
                                    Log.i(TAG, "Loaded user profile: ${_userId} (${user.displayName})")
                                    _user.postValue(user)
                                }
                            }
                        })
            }

            return _user
        }

    override fun onCleared() {
        super.onCleared()
        Log.d(TAG, "onCleared: Removing snapshot listener")
        _userReg?.remove()
        FirebaseAuth.getInstance().removeAuthStateListener(this)
    }
}
