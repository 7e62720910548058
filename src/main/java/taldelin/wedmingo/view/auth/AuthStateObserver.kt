/*
 * Handles user profile updates for an AuthFragment the same way the fragment's inline observer
 * does. It ignores null profiles or ones without createdAt, then stops the view model's profile
 * listener, shows the loading-events status and the profile image, and opens either the privacy
 * screen or, 1.5 seconds later, the main activity. It reaches the view, viewModel and lifecycle
 * state through the fragment it holds.
 */
package taldelin.wedmingo.view.auth

import android.content.Intent
import android.os.Handler
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.google.firebase.storage.FirebaseStorage
import taldelin.wedmingo.R
import taldelin.wedmingo.models.WedmingoUser
import taldelin.wedmingo.view.main.GlideApp
import taldelin.wedmingo.view.main.MainActivity
import taldelin.wedmingo.view.privacy.PrivacyActivity

internal class AuthStateObserver(private val fragment: AuthFragment) : Observer<WedmingoUser?> {

    override fun onChanged(user: WedmingoUser?) {
        if (user == null || user.createdAt == null) {
            return
        }

        // Runs only after a complete profile arrives, so an incomplete one leaves the listener
        // running.
        fragment.viewModel.clearUserProfileListener()

        // Display profile
        fragment.view?.also {
            it.findViewById<TextView>(R.id.txtStatus).text = fragment.getString(R.string.auth_loading_events)
            if (!user.profileImage.isNullOrEmpty()) {
                GlideApp
                    .with(fragment)
                    .load(FirebaseStorage.getInstance().getReferenceFromUrl(user.profileImage))
                    .error(R.drawable.ic_anon_user)
                    .fitCenter()
                    .circleCrop()
                    .into(it.findViewById(R.id.imgProfile))
            }
        }

        if (user.displayName == null || user.displayName.isEmpty()) {
            // First time login, go to Privacy settings
            val intent = Intent(fragment.activity, PrivacyActivity::class.java)
            intent.putExtra("PRIVACY_SETTINGS_SCOPE", "Global")
            // Unlike the fragment's own path, this uses startActivity, so no result comes back
            // under SET_PRIVACY_CODE.
            fragment.startActivity(intent)
        } else {
            // Not first time login, go to Event list
            Log.i(AuthFragment.TAG, "User already set displayName, go to event list")
            // Handler() binds to the calling thread's looper, so onChanged must run on a looper
            // thread such as main, where LiveData delivers updates.
            Handler().postDelayed({
                // The screen may have been left in the meantime; then nothing opens.
                if (!fragment.isAdded) return@postDelayed
                val intent = Intent(fragment.activity, MainActivity::class.java)
                fragment.startActivity(intent)
                fragment.activity?.finish()
            }, 1500)
        }
    }
}
