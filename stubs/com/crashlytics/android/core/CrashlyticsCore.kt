// Stand-in for Crashlytics' core kit (com.crashlytics.android.core, not served here; crash reports go
// to Google's servers): it keeps whether reporting is disabled.
package com.crashlytics.android.core

class CrashlyticsCore private constructor(val disabled: Boolean) {

    class Builder {
        private var disabled = false

        fun disabled(disabled: Boolean) = apply { this.disabled = disabled }

        fun build() = CrashlyticsCore(disabled)
    }
}
