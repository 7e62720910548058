package taldelin.wedmingo

import com.squareup.leakcanary.internal.LeakCanaryInternals
import org.robolectric.internal.ClassTracker
import org.robolectric.internal.ShadowProvider

/** Host part: Robolectric creates MainApplication once per test in one process; LeakCanary installs once per process. */
class LeakCanaryReset : ShadowProvider {
    override fun reset(tracker: ClassTracker) {
        LeakCanaryInternals.installedRefWatcher = null
    }

    override fun getProvidedPackageNames() = emptyArray<String>()

    override fun getShadows() = emptyList<Map.Entry<String, String>>()
}
