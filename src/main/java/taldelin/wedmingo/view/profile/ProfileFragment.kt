/*
 * Shows one participant's profile for an event. Once the view exists, it reads the EVENT_ID and
 * USER_ID extras from the host activity's intent, gives both to a PrivacyViewModel and observes
 * the ParticipantUser that getEventPrivacySetting returns. Each emission goes to updateUI, which
 * copies each field's value into its widget and shows or hides that widget by the field's visible
 * flag. If either extra is missing, nothing is observed and the layout stays exactly as inflated.
 */
package taldelin.wedmingo.view.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.firebase.storage.FirebaseStorage
import taldelin.wedmingo.R
import taldelin.wedmingo.models.ParticipantUser
import taldelin.wedmingo.view.main.GlideApp
import taldelin.wedmingo.viewmodels.PrivacyViewModel

class ProfileFragment : Fragment() {

    /**
     * Assigned in onViewCreated, so any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: PrivacyViewModel

    companion object {

        // Tag of this class.
        private val TAG = ProfileFragment::class.java.simpleName
        fun newInstance() = ProfileFragment()

    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    /**
     * ViewModelProviders.of(this) scopes the view model to this fragment, and the observer uses
     * the fragment as its lifecycle owner, so updates arrive only while the fragment is at least
     * started.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Get the viewModel.
        viewModel = ViewModelProviders.of(this).get(PrivacyViewModel::class.java)

        // Get the eventId and userId from the activity's intent.
        this.activity?.intent?.getStringExtra("EVENT_ID")?.let { eventId ->
            this.activity?.intent?.getStringExtra("USER_ID")?.let { userId ->

                // Update viewModel data.
                viewModel.eventId = eventId
                // getEventPrivacySetting is called only after both IDs are assigned.
                viewModel.userId = userId

                // Update UI.
                viewModel.getEventPrivacySetting().observe(this, Observer<ParticipantUser> { privacyObject ->
                    updateUI(privacyObject)
                }) // End of viewModel observe method.

            } // End of userId let block.

        }   // End of eventId let block.

    }   // End of onViewCreated method.

    /**
     * Each field holds a value and a visible flag. A null field, value or flag leaves that widget
     * unchanged, so text and visibility from an earlier emission remain on screen.
     */
    private fun updateUI(privacyObject: ParticipantUser) {

        // Set values.
        privacyObject.displayName?.value?.let { displayNameValue ->
            requireView().findViewById<TextView>(R.id.txtDisplayName).text = displayNameValue
        }
        // Only the display name toggles its TextView itself. Every other field toggles its whole
        // row, so the label disappears with the value.
        privacyObject.displayName?.visible?.let { displayNameVisible ->
            if (displayNameVisible) {
                requireView().findViewById<TextView>(R.id.txtDisplayName).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.txtDisplayName).visibility = View.GONE
            }
        }
        privacyObject.friendWith?.value?.let { friendWithValue ->
            requireView().findViewById<TextView>(R.id.txtFriendWith).text = friendWithValue
        }
        // GONE, unlike INVISIBLE, also removes the row's space from the layout.
        privacyObject.friendWith?.visible?.let { friendWithVisible ->
            if (friendWithVisible) {
                requireView().findViewById<LinearLayout>(R.id.rowFriendWith).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.rowFriendWith).visibility = View.GONE
            }
        }
        privacyObject.email?.value?.let { emailValue ->
            requireView().findViewById<TextView>(R.id.txtEmail).text = emailValue
        }
        privacyObject.email?.visible?.let { emailVisible ->
            if (emailVisible) {
                requireView().findViewById<LinearLayout>(R.id.rowEmail).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.rowEmail).visibility = View.GONE
            }
        }
        privacyObject.gender?.value?.let { genderValue ->
            requireView().findViewById<TextView>(R.id.txtGender).text = genderValue
        }
        privacyObject.gender?.visible?.let { genderVisible ->
            if (genderVisible) {
                requireView().findViewById<LinearLayout>(R.id.rowGender).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.rowGender).visibility = View.GONE
            }
        }
        privacyObject.phone?.value?.let { phoneValue ->
            requireView().findViewById<TextView>(R.id.txtPhone).text = phoneValue
        }
        privacyObject.phone?.visible?.let { phoneVisible ->
            if (phoneVisible) {
                requireView().findViewById<LinearLayout>(R.id.rowPhone).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.rowPhone).visibility = View.GONE
            }
        }
        // The raw string is a backslash followed by n, not a newline. A stored "a\nb" with that
        // literal pair becomes two lines joined by the platform line separator.
        privacyObject.extrainfo?.value?.let { extrainfoValue ->
            requireView().findViewById<TextView>(R.id.txtMoreInfo).text = extrainfoValue.replace("""\n""", System.getProperty("line.separator"))
        }
        privacyObject.extrainfo?.visible?.let { extrainfoVisible ->
            if (extrainfoVisible) {
                requireView().findViewById<LinearLayout>(R.id.rowMoreInfo).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.rowMoreInfo).visibility = View.GONE
            }
        }
        // The image loads only when the URL is non-empty and visible is exactly true. A null or
        // false flag skips loading without clearing imgProfile. centerInside scales the whole
        // image to fit, then circleCrop cuts it to a circle.
        privacyObject.profileImage?.value?.let { profileImageUrl ->
            if (profileImageUrl.isNotEmpty() && privacyObject.profileImage.visible == true) {
                GlideApp.with(requireActivity())
                        .load(FirebaseStorage.getInstance().getReferenceFromUrl(profileImageUrl))
                        .centerInside()
                        .circleCrop()
                        .into(requireView().findViewById<ImageView>(R.id.imgProfile))
            }
        }

    }

}
