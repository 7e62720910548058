// Stand-in for Fabric (io.fabric.sdk.android, not served here; its kits report to remote servers):
// it keeps and logs the kits the app starts.
package io.fabric.sdk.android

import android.content.Context
import android.util.Log

object Fabric {
    var kits: List<Any> = emptyList()
        private set

    @JvmStatic
    fun with(context: Context, vararg kits: Any) {
        this.kits = kits.toList()
        Log.i("Fabric", "Started in ${context.packageName} with $kits")
    }
}
