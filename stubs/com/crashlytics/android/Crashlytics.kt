// Stand-in for Crashlytics (com.crashlytics.android, not served here; crash reports go to Google's
// servers): a kit that logs through android.util.Log and keeps the user values reports would carry.
package com.crashlytics.android

import android.util.Log
import com.crashlytics.android.core.CrashlyticsCore

class Crashlytics private constructor(val core: CrashlyticsCore) {

    class Builder {
        private var core = CrashlyticsCore.Builder().build()

        fun core(core: CrashlyticsCore) = apply { this.core = core }

        fun build() = Crashlytics(core)
    }

    /** The user values last set. */
    class User internal constructor() {
        var identifier: String? = null
        var name: String? = null
        var email: String? = null
    }

    override fun toString() = "Crashlytics(disabled=${core.disabled})"

    companion object {
        private const val TAG = "Crashlytics"

        val user = User()

        @JvmStatic
        fun setUserIdentifier(identifier: String?) {
            user.identifier = identifier
            Log.d(TAG, "User identifier: $identifier")
        }

        @JvmStatic
        fun setUserName(name: String?) {
            user.name = name
            Log.d(TAG, "User name: $name")
        }

        @JvmStatic
        fun setUserEmail(email: String?) {
            user.email = email
            Log.d(TAG, "User e-mail: $email")
        }
    }
}
