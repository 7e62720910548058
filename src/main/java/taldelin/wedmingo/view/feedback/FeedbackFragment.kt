/*
 * Shows a feedback form for a Feedback object that arrives through FeedbackViewModel's LiveData.
 * Each emission replaces _feedback, and updateUI copies its values into the widgets. The segmented
 * groups and checkboxes write their changes straight into that same object, and they do nothing
 * until a Feedback has arrived. The send button copies the suggestion text into the object and
 * writes the whole object to Firebase Realtime Database under "feedback/<uid>". A progress overlay
 * stays up until the write succeeds or fails, and then a top snackbar reports the result.
 */
package taldelin.wedmingo.view.feedback

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.annotation.MainThread
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.androidadvance.topsnackbar.TSnackbar
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

import info.hoang8f.android.segmented.SegmentedGroup

import taldelin.wedmingo.R
import taldelin.wedmingo.models.Feedback
import taldelin.wedmingo.viewmodels.FeedbackViewModel

class FeedbackFragment : Fragment() {
    /**
     * This is the object the observer, updateUI, every listener and the send button all share, and
     * it stays null until the first emission. The listeners change its fields in place rather than
     * building a new Feedback.
     */
    var _feedback: Feedback? = null
    private lateinit var viewModel: FeedbackViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_feedback, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(FeedbackViewModel::class.java)
        // The fragment itself is the lifecycle owner here. When updateUI sets the groups and
        // checkboxes, it fires the listeners below, which write back the values it just read.
        viewModel.feedback.observe(this@FeedbackFragment, object : Observer<Feedback> {
            override fun onChanged(feedback: Feedback?) {
                _feedback = feedback
                updateUI()
            }
        })

        requireView().findViewById<SegmentedGroup>(R.id.rate_app).setOnCheckedChangeListener { radioGroup, checkedId ->
            var feedback = _feedback
            if (feedback == null) {
                return@setOnCheckedChangeListener
            }
            // A checked id outside these five leaves rating as it was. For example, checking
            // rate_app_4 sets rating to 4.
            when (checkedId) {
                R.id.rate_app_1 -> feedback.rating = 1
                R.id.rate_app_2 -> feedback.rating = 2
                R.id.rate_app_3 -> feedback.rating = 3
                R.id.rate_app_4 -> feedback.rating = 4
                R.id.rate_app_5 -> feedback.rating = 5
            }
        }

        requireView().findViewById<SegmentedGroup>(R.id.suggest_friend).setOnCheckedChangeListener { radioGroup, checkedId ->
            var feedback = _feedback
            if (feedback == null) {
                return@setOnCheckedChangeListener
            }
            // Works the same way as the rating group, but for suggestFriend: suggest_friend_2
            // stores 2, and any other id changes nothing.
            when (checkedId) {
                R.id.suggest_friend_1 -> feedback.suggestFriend = 1
                R.id.suggest_friend_2 -> feedback.suggestFriend = 2
                R.id.suggest_friend_3 -> feedback.suggestFriend = 3
                R.id.suggest_friend_4 -> feedback.suggestFriend = 4
                R.id.suggest_friend_5 -> feedback.suggestFriend = 5
            }
        }

        requireView().findViewById<CheckBox>(R.id.check_dookdik).setOnCheckedChangeListener { compoundButton, isChecked ->
            var feedback = _feedback
            if (feedback == null) {
                return@setOnCheckedChangeListener
            }
            // Each checkbox goes through its own Feedback setter, so the box's state passes to the
            // object as a Boolean.
            feedback.likeDookdik(isChecked)
        }
        requireView().findViewById<CheckBox>(R.id.check_bouquet).setOnCheckedChangeListener { compoundButton, isChecked ->
            var feedback = _feedback
            if (feedback == null) {
                return@setOnCheckedChangeListener
            }
            feedback.likeBouquet(isChecked)
        }
        requireView().findViewById<CheckBox>(R.id.check_vote).setOnCheckedChangeListener { compoundButton, isChecked ->
            var feedback = _feedback
            if (feedback == null) {
                return@setOnCheckedChangeListener
            }
            feedback.likeVote(isChecked)
        }
        requireView().findViewById<CheckBox>(R.id.check_guestbook).setOnCheckedChangeListener { compoundButton, isChecked ->
            var feedback = _feedback
            if (feedback == null) {
                return@setOnCheckedChangeListener
            }
            feedback.likeGuestBook(isChecked)
        }
        requireView().findViewById<CheckBox>(R.id.check_standalone_dookdik).setOnCheckedChangeListener { compoundButton, isChecked ->
            var feedback = _feedback
            if (feedback == null) {
                return@setOnCheckedChangeListener
            }
            // Unlike the other boxes, this one sets a property directly rather than calling a like
            // method.
            feedback.standaloneDookdik = isChecked
        }

        requireView().findViewById<View>(R.id.btnSend).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var feedback = _feedback
                if (feedback != null) {
                    // The suggestion text reaches the object only here, at send time, not while
                    // the user types. A new emission before sending replaces the typed text
                    // through updateUI.
                    feedback.suggest = requireView().findViewById<EditText>(R.id.suggestion).text.toString()
                }

                // When no user is signed in, or no feedback has loaded yet, nothing is sent and no
                // loading or message is shown.
                var uid = FirebaseAuth.getInstance().currentUser?.uid
                if (uid != null && feedback != null) {
                    showLoading(true)
                    // setValue replaces the whole node at feedback/<uid>, so each user has one
                    // record and sending again overwrites it.
                    FirebaseDatabase.getInstance().getReference("feedback").child(uid)
                            .setValue(feedback)
                            .addOnSuccessListener(object : OnSuccessListener<Void> {
                                override fun onSuccess(result: Void?) {
                                    showLoading(false)
                                    showSnackbar(R.string.feedback_send_complete)
                                }
                            })
                            .addOnFailureListener(object : OnFailureListener {
                                override fun onFailure(e: Exception) {
                                    showLoading(false)
                                    showSnackbar(R.string.feedback_send_error)
                                }
                            })
                }
            }
        })
    }

    /**
     * The parameter defaults to true, so a call with no argument shows the overlay.
     */
    @SuppressLint("SetTextI18n")
    @MainThread
    fun showLoading(visible: Boolean = true) {
        // The write can finish after the view is gone; then there is no overlay to change.
        if (visible) {
            view?.findViewById<View>(R.id.progress_overlay)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<View>(R.id.progress_overlay)?.visibility = View.GONE
        }
    }

    @MainThread
    fun showSnackbar(@StringRes messageRes: Int) {
        // With no view there is nothing to attach the snackbar to, so the message is dropped.
        view?.let { v ->
            val snackbar = TSnackbar.make(v, messageRes, TSnackbar.LENGTH_LONG)
            snackbar.setActionTextColor(Color.WHITE)
            // Looks up the library's message TextView inside the snackbar's own view so the text
            // shows in white alongside the white action color.
            snackbar.view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.WHITE)
            snackbar.show()
        }
    }

    /**
     * Uses requireView, so it must run only while the view exists; here it is called from the
     * observer. With a null _feedback, both groups get 0, all boxes are cleared and the suggestion
     * field is emptied. For example, rating 3 checks rate_app_3.
     */
    private fun updateUI() {
        requireView().findViewById<SegmentedGroup>(R.id.rate_app).check(getSelectedRating())
        requireView().findViewById<SegmentedGroup>(R.id.suggest_friend).check(getSelectedFriendSuggestion())
        (requireView().findViewById<CheckBox>(R.id.check_dookdik)).isChecked = (
                _feedback?.isLikeDookdik() ?: false
                )
        (requireView().findViewById<CheckBox>(R.id.check_guestbook)).isChecked = (
                _feedback?.isLikeGuestbook() ?: false
                )
        (requireView().findViewById<CheckBox>(R.id.check_bouquet)).isChecked = (
                _feedback?.isLikeBouquet() ?: false
                )
        (requireView().findViewById<CheckBox>(R.id.check_vote)).isChecked = (
                _feedback?.isLikeVote() ?: false
                )
        (requireView().findViewById<CheckBox>(R.id.check_standalone_dookdik)).isChecked = (
                    _feedback?.standaloneDookdik ?: false
                )
        (requireView().findViewById<EditText>(R.id.suggestion)).setText(
                _feedback?.suggest
                )
    }

    // Maps the stored rating to its segment button id, 0 when nothing is selected
    private fun getSelectedRating(): Int {
        when (_feedback?.rating) {
            1 -> return R.id.rate_app_1
            2 -> return R.id.rate_app_2
            3 -> return R.id.rate_app_3
            4 -> return R.id.rate_app_4
            5 -> return R.id.rate_app_5
        }
        return 0
    }

    /**
     * Follows the same mapping as getSelectedRating, but for suggestFriend. For example, 4 gives
     * suggest_friend_4, and null or any value outside 1 to 5 gives 0.
     */
    private fun getSelectedFriendSuggestion(): Int {
        when (_feedback?.suggestFriend) {
            1 -> return R.id.suggest_friend_1
            2 -> return R.id.suggest_friend_2
            3 -> return R.id.suggest_friend_3
            4 -> return R.id.suggest_friend_4
            5 -> return R.id.suggest_friend_5
        }
        return 0
    }

    companion object {

        private val TAG = FeedbackFragment::class.java.simpleName

        /**
         * Takes no arguments and sets no bundle; the fragment gets all its data from the ViewModel
         * once its view is created.
         */
        fun newInstance(): FeedbackFragment {
            return FeedbackFragment()
        }
    }
}
