/*
 * Runs the sign-in screen: two buttons launch the FirebaseUI sign-in flow with phone or email
 * providers, and checkAuth reads the current Firebase user to switch the layout between sign-in
 * buttons and a profile and status view. When a user is signed in, it tags Crashlytics with that
 * user, enqueues a unique background update and observes the user profile from AuthViewModel. Once
 * a profile with createdAt arrives, it loads the profile image and opens either the privacy
 * screen, for a user without a display name, or the main activity after 1.5 seconds. Results from
 * sign-in and privacy lead back into checkAuth or on to the main screen.
 */
package taldelin.wedmingo.view.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.crashlytics.android.Crashlytics
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import taldelin.wedmingo.R
import taldelin.wedmingo.models.WedmingoUser
import taldelin.wedmingo.services.DookdikWorker
import taldelin.wedmingo.view.main.GlideApp
import taldelin.wedmingo.view.main.MainActivity
import taldelin.wedmingo.view.privacy.PrivacyActivity
import taldelin.wedmingo.viewmodels.AuthViewModel

class AuthFragment : Fragment() {

    companion object {
        internal val TAG = AuthFragment::class.java.simpleName
        /**
         * Request codes that tell apart the two activities started for a result; onActivityResult
         * branches on them.
         */
        private const val SIGN_IN_CODE = 100
        private const val SET_PRIVACY_CODE = 300

        fun newInstance() =
            AuthFragment()
    }

    /**
     * Set in onViewCreated and internal so that AuthStateObserver can reach it; it is lateinit, so
     * reading it before then throws.
     */
    internal lateinit var viewModel: AuthViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_auth, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Authentication UI
        view.findViewById<Button>(R.id.btnSignInViaPhone).setOnClickListener {
            // Phone sign-in with Thailand preselected as the default country.
            val providers = listOf(
                AuthUI.IdpConfig.PhoneBuilder()
                    .setDefaultCountryIso("th")
                    .build()
            )
            startSignInActivity(providers)
        }

        view.findViewById<Button>(R.id.btnSignInViaEmail).setOnClickListener {
            // Email sign-in that also lets unknown addresses register a new account.
            val providers = listOf(
                AuthUI.IdpConfig.EmailBuilder().setAllowNewAccounts(true).build()
            )
            startSignInActivity(providers)
        }

        // Must come before checkAuth, which reads viewModel whenever a user is signed in.
        viewModel = ViewModelProviders.of(this).get(AuthViewModel::class.java)

        // Restore status from Auth state
        checkAuth()
    }

    private fun checkAuth() {
        val auth = FirebaseAuth.getInstance()

        if (auth.currentUser == null) {
            // Is currently logged out
            Log.i(TAG, "User state changed to: null")

            // Clears any identity left from an earlier session so crash reports are not tagged
            // with a signed-out user.
            Crashlytics.setUserIdentifier(null)
            Crashlytics.setUserName(null)
            Crashlytics.setUserEmail(null)

            // Adjust UI
            view?.also {
                // view is null outside the view lifecycle, and then only logging and Crashlytics
                // change; INVISIBLE hides the views but keeps their layout space.
                it.findViewById<Button>(R.id.btnSignInViaPhone).visibility = View.VISIBLE
                it.findViewById<Button>(R.id.btnSignInViaEmail).visibility = View.VISIBLE
                it.findViewById<ImageView>(R.id.imgProfile).visibility = View.INVISIBLE
                it.findViewById<TextView>(R.id.txtStatus).visibility = View.INVISIBLE
            }
        } else {
            // Is currently logged in
            val firebaseUser = auth.currentUser!!
            Log.i(TAG, "User state changed to: ${firebaseUser.uid} (${firebaseUser.displayName})")

            // Set basic user information to Crashlytics
            Crashlytics.setUserIdentifier(firebaseUser.uid)
            Crashlytics.setUserName(firebaseUser.displayName)
            // Phone sign-ins have no email, so the phone number is used, and an empty string if
            // both are null.
            Crashlytics.setUserEmail(firebaseUser.email ?: firebaseUser.phoneNumber ?: "")

            // Adjust UI
            view?.also {
                it.findViewById<Button>(R.id.btnSignInViaPhone).visibility = View.INVISIBLE
                it.findViewById<Button>(R.id.btnSignInViaEmail).visibility = View.INVISIBLE
                it.findViewById<ImageView>(R.id.imgProfile).visibility = View.VISIBLE
                it.findViewById<TextView>(R.id.txtStatus).visibility = View.VISIBLE

                // The status keeps this loading message until the profile observer replaces it.
                it.findViewById<TextView>(R.id.txtStatus).text = getString(R.string.auth_loading_profile)
            }
            // Runs on every signed-in checkAuth, including reruns after sign-in and privacy
            // results.
            scheduleDookdikUpdate()

            val userId = firebaseUser.uid
            // One observer serves every checkAuth; a later call only fetches the profile again.
            val profile = viewModel.getUserProfile(userId)
            // The observer is bound to this fragment's lifecycle, so updates stop reaching it once
            // the fragment is destroyed.
            if (!profile.hasObservers()) profile.observe(this, Observer<WedmingoUser?> { user ->
                if (user == null || user.createdAt == null) {
                    // A null profile or one without createdAt counts as not yet loaded; the
                    // observer waits for a later emission.
                    return@Observer
                }

                view?.also {
                    // Display profile
                    it.findViewById<TextView>(R.id.txtStatus).text = getString(R.string.auth_loading_events)
                    // Without an image URL the ImageView keeps its current drawable. The error
                    // drawable only replaces a failed load, and getReferenceFromUrl rejects values
                    // that are not Firebase Storage URLs.
                    if (!user.profileImage.isNullOrEmpty()) {
                        GlideApp
                            .with(this)
                            .load(FirebaseStorage.getInstance().getReferenceFromUrl(user.profileImage))
                            .error(R.drawable.ic_anon_user)
                            .fitCenter()
                            .circleCrop()
                            .into(it.findViewById(R.id.imgProfile))
                    }
                }

                // A null or empty displayName marks a first login. The privacy screen's result
                // returns through SET_PRIVACY_CODE in onActivityResult.
                if (user.displayName == null || user.displayName.isEmpty()) {
                    // First time login, go to Privacy settings
                    val intent = Intent(activity, PrivacyActivity::class.java)
                    // Passed as the PRIVACY_SETTINGS_SCOPE extra for PrivacyActivity to read.
                    intent.putExtra("PRIVACY_SETTINGS_SCOPE", "Global")
                    startActivityForResult(intent, SET_PRIVACY_CODE)
                } else {
                    Log.i(TAG, "User already set displayName, go to event list")

                    // Not first time login, go to Event list
                    Handler().postDelayed({
                        // The screen may have been left in the meantime; then nothing opens.
                        if (!isAdded) return@postDelayed
                        val intent = Intent(activity, MainActivity::class.java)
                        startActivity(intent)
                        // Finishing the host activity keeps back from the main screen from
                        // returning to sign-in.
                        activity?.finish()
                    }, 1500)
                }
            })
        }
    }

    /**
     * Builds a one-time DookdikWorker request carrying action update-all that waits for a network
     * connection, tagged and named dookdik-update-all.
     */
    private fun scheduleDookdikUpdate() {
        val updateAllWorkData = workDataOf(
            "action" to "update-all"
        )
        val updateAllConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val updateAllWork = OneTimeWorkRequestBuilder<DookdikWorker>()
            .setInputData(updateAllWorkData)
            .setConstraints(updateAllConstraints)
            .addTag("dookdik-update-all")
            .build()
        // With KEEP, a request under this name that is still pending or running stays, and the new
        // one is dropped, so repeated checkAuth calls queue at most one.
        WorkManager.getInstance().enqueueUniqueWork("dookdik-update-all", ExistingWorkPolicy.KEEP, updateAllWork)
    }

    /**
     * Both sign-in buttons end up here; the result returns to onActivityResult under SIGN_IN_CODE.
     */
    private fun startSignInActivity(providers: List<AuthUI.IdpConfig>) {
        startActivityForResult(
            AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setIsSmartLockEnabled(true, true)
                .build(), SIGN_IN_CODE
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == SIGN_IN_CODE) {
            val response = IdpResponse.fromResultIntent(data)

            // Both branches call checkAuth, so the layout matches the current Firebase user even
            // after a failed or cancelled sign-in.
            if (resultCode == Activity.RESULT_OK && response != null) {
                // Successfully signed in
                checkAuth()
            } else {
                checkAuth()

                // A null response means the flow closed without a result, for example by pressing
                // back.
                if (response == null) {
                    // User pressed back button
                    showSnackbar(R.string.sign_in_cancelled)
                    return
                }

                // A non-null response with a non-OK result is read as carrying an error, and its
                // code selects the message.
                if (response.error!!.errorCode == ErrorCodes.NO_NETWORK) {
                    showSnackbar(R.string.sign_in_no_internet_connection)
                    return
                }

                // Any other error code gets the generic message, and the full error goes to the
                // log.
                showSnackbar(R.string.sign_in_unknown_error)
                Log.e(TAG, "Sign-in error: ", response.error)
            }
        } else if (requestCode == SET_PRIVACY_CODE) {
            // OK opens the main screen at once without the delay. Any other result reruns
            // checkAuth, which with the observer already attached refetches the profile and, if
            // displayName is still empty, opens the privacy screen again.
            if (resultCode == Activity.RESULT_OK) {
                // Go to event list
                startActivity(Intent(activity, MainActivity::class.java))
                activity?.finish()
            } else {
                checkAuth()
            }
        }
    }

    @MainThread
    private fun showSnackbar(@StringRes errorMessageRes: Int) {
        // view!! needs the fragment's view to exist; onActivityResult is the only caller.
        Snackbar.make(view!!, errorMessageRes, Snackbar.LENGTH_LONG).show()
    }
}
