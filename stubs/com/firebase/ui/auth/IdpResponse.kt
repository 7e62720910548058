// Stand-in for FirebaseUI Auth's sign-in result (FirebaseUI is not served here): the result
// Intent of KickoffActivity carries an error code, or none on success.
package com.firebase.ui.auth

import android.content.Intent

class IdpResponse private constructor(val error: FirebaseUiException?) {
    companion object {
        private const val EXTRA_ERROR_CODE = "com.firebase.ui.auth.ERROR_CODE"
        private const val NO_ERROR = -1

        /** Null for a cancelled sign-in (no result data). */
        @JvmStatic
        fun fromResultIntent(resultIntent: Intent?): IdpResponse? {
            if (resultIntent == null || !resultIntent.hasExtra(EXTRA_ERROR_CODE)) return null
            val code = resultIntent.getIntExtra(EXTRA_ERROR_CODE, NO_ERROR)
            return IdpResponse(if (code == NO_ERROR) null else FirebaseUiException(code))
        }

        internal fun resultIntent(errorCode: Int = NO_ERROR) = Intent().putExtra(EXTRA_ERROR_CODE, errorCode)
    }
}

class FirebaseUiException(val errorCode: Int, message: String = "Sign-in error $errorCode") : Exception(message)

object ErrorCodes {
    const val UNKNOWN_ERROR = 0
    const val NO_NETWORK = 1
}
