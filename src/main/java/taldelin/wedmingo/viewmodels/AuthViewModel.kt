/*
 * Reads one user document from the server and publishes it through a single LiveData held by this
 * instance. Each getUserProfile call starts a new read and returns that same LiveData, so the
 * latest successful read replaces whatever an earlier call posted.
 */
package taldelin.wedmingo.viewmodels

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import taldelin.wedmingo.commons.toWedmingoUser
import taldelin.wedmingo.models.WedmingoUser

class AuthViewModel : ViewModel() {
    private var _user = MutableLiveData<WedmingoUser>()

    fun getUserProfile(userId: String): LiveData<WedmingoUser> {
        Log.d(TAG, "Loading user profile id: $userId")

        FirebaseFirestore.getInstance()
                .collection("users")
                .document(userId)
                .get(Source.SERVER)
                .addOnSuccessListener {
                    // If the document cannot be converted into a user, nothing is posted. The same
                    // holds on failure: observers keep the previous profile.
                    val user = it?.toWedmingoUser()
                    if (user != null) {
                        Log.i(TAG, "Loaded user profile: $userId (${user.displayName})")
                        _user.postValue(user)
                    }
                }
                .addOnFailureListener {
                    Log.e(TAG, "Error loading: \"users/$userId\"", it)
                }

        return _user
    }

    /**
     * getUserProfile reads the profile once and registers no snapshot listener, so there is
     * nothing to remove; this does nothing.
     */
    fun clearUserProfileListener() {
    }

    companion object {
        internal val TAG = AuthViewModel::class.java.simpleName
    }
}
