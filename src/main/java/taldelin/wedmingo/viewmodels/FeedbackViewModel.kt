/*
 * Fetches the signed-in user's feedback record from the Realtime Database once, the first time the
 * feedback property is read, and gives it to observers as LiveData. The getter starts a
 * single-value read of feedback/<uid> and returns the LiveData at once, and the listener fills it
 * later with postValue.
 */
package taldelin.wedmingo.viewmodels

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import taldelin.wedmingo.models.Feedback

class FeedbackViewModel: ViewModel() {
    companion object {
        private val TAG = FeedbackViewModel::class.java.simpleName
    }

    private var _feedbackRef: DatabaseReference? = null
    private var _feedbackMessage: MutableLiveData<Feedback> = MutableLiveData()

    val feedback: LiveData<Feedback> get() {
        // Setting the reference before the read completes stops repeat reads of the property from
        // starting a second fetch. With no signed-in user nothing is fetched and the reference
        // stays null, so a later read tries again.
        if(_feedbackMessage.value == null && _feedbackRef == null) {
            Log.d(TAG, "Loading user feedback")
            val user = FirebaseAuth.getInstance().currentUser

            if(user != null) {
                _feedbackRef = FirebaseDatabase.getInstance().getReference("feedback").child(user.uid)

                _feedbackRef?.addListenerForSingleValueEvent(object: ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        try {
                            val feedback = dataSnapshot.getValue(Feedback::class.java)

                            // A missing node gives null, which is replaced by an empty Feedback so
                            // that observers receive an object rather than null.
                            _feedbackMessage.postValue(feedback ?: Feedback())
                        } catch(ex: Exception) {
                            _feedbackMessage.postValue(Feedback())
                            Log.w(TAG, "Error loading \"feedback/${user.uid}\"", ex)
                        }
                    }

                    // Nothing is posted here, so observers keep whatever value they already had.
                    override fun onCancelled(error: DatabaseError) {
                        Log.e(TAG, error.message, error.toException())
                    }
                })
            }
        }

        return _feedbackMessage
    }
}
