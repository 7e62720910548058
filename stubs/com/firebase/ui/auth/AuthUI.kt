// Stand-in for FirebaseUI Auth (FirebaseUI is not served here and its providers need Google's
// servers): builds the Intent for the plain sign-in screen KickoffActivity and signs out through
// the FirebaseAuth stand-in.
package com.firebase.ui.auth

import android.app.ActivityThread
import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.firebase.StandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.mainTask

class AuthUI private constructor() {
    fun createSignInIntentBuilder() = SignInIntentBuilder()

    /** Fails, still signed in, when StandIn.isDenied("auth/signOut"). */
    fun signOut(context: Context): Task<Void> = mainTask {
        if (StandIn.isDenied("auth/signOut")) throw FirebaseUiException(ErrorCodes.UNKNOWN_ERROR, "Sign-out denied")
        FirebaseAuth.getInstance().signOut()
        null
    }

    class SignInIntentBuilder internal constructor() {
        private var providers = listOf(IdpConfig.EmailBuilder().build())

        fun setAvailableProviders(idpConfigs: List<IdpConfig>) = apply { providers = idpConfigs }

        fun setIsSmartLockEnabled(enableCredentials: Boolean, enableHints: Boolean) = this

        /** Asks for a phone number when the phone provider is the only one, else for an e-mail address. */
        fun build(): Intent = Intent(ActivityThread.currentApplication(), KickoffActivity::class.java)
            .putExtra(KickoffActivity.EXTRA_PHONE, providers.singleOrNull()?.providerId == PHONE)
    }

    class IdpConfig private constructor(internal val providerId: String) {
        class EmailBuilder {
            fun setAllowNewAccounts(allow: Boolean) = this

            fun build() = IdpConfig(EMAIL)
        }

        class PhoneBuilder {
            fun setDefaultCountryIso(iso: String) = this

            fun build() = IdpConfig(PHONE)
        }
    }

    companion object {
        private const val EMAIL = "password"
        private const val PHONE = "phone"
        private val shared = AuthUI()

        @JvmStatic
        fun getInstance() = shared
    }
}
