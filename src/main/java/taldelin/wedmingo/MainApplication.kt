/*
 * Does one-time setup for the whole process. Loading the class turns light mode on, and onCreate
 * then sets up LeakCanary, Crashlytics through Fabric, FontAwesome icons, Bugfender logging and
 * the Firestore settings, in that order. Inside LeakCanary's heap-analysis process it returns
 * before any of this runs.
 */
package taldelin.wedmingo

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import com.bugfender.sdk.Bugfender
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.joanzapata.iconify.Iconify
import com.joanzapata.iconify.fonts.FontAwesomeModule
import com.squareup.leakcanary.LeakCanary
import io.fabric.sdk.android.Fabric

class MainApplication : Application() {

    companion object {
        /**
         * A companion init block runs once, when the class is loaded, which is before onCreate, so
         * night mode is already off when the first activity starts.
         */
        init {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    override fun onCreate() {
        super.onCreate()

        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return
        }

        LeakCanary.install(this);

        //
        // Fabric
        // =========================================================================================
        Fabric.with(
            this,
            Crashlytics.Builder().core(CrashlyticsCore.Builder().disabled(false).build()).build()
        )

        //
        // Iconify
        // =========================================================================================
        Iconify.with(FontAwesomeModule())

        //
        // Bugfender
        // =========================================================================================
        Bugfender.init(this, getString(R.string.bugfender_key), false)
        Bugfender.enableLogcatLogging();
        Bugfender.enableUIEventLogging(this)


        //
        // Firebase
        // =========================================================================================
        val settings = FirebaseFirestoreSettings.Builder()
            .setTimestampsInSnapshotsEnabled(true)
            .build()

        // Firestore settings have to be applied before the first read or write, so they are set
        // here. With timestamps in snapshots enabled, date fields come back as Timestamp values,
        // and getFieldDate tries those first.
        val firestore = FirebaseFirestore.getInstance()
        firestore.firestoreSettings = settings
    }
}
