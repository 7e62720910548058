package taldelin.wedmingo

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.firebase.StandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.nio.file.Files

/**
 * Each test starts from an empty backend stand-in and a fresh WorkManager, as a new install would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    protected val app get() = RuntimeEnvironment.getApplication() as MainApplication
    protected lateinit var storage: File

    @Before
    fun startHost() {
        StandIn.reset()
        storage = Files.createTempDirectory("storage").toFile()
        System.setProperty("wedmingo.storage.dir", storage.path)
        // The device's network is up and validated, which Robolectric does not report by itself.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        // What WorkManager's start-up provider does, for this test's app: the provider runs once a process.
        Configuration.Builder().build().let {
            WorkManagerImpl.setDelegate(WorkManagerImpl(app, it, WorkManagerTaskExecutor(it.taskExecutor)))
        }
    }

    @After
    fun stopBackend() = StandIn.reset()

    /** Lets the main looper run, with a pause for background threads, until nothing is left. */
    protected fun settle(rounds: Int = 5) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(40)
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun signIn(email: String, displayName: String? = "Guest"): String {
        val uid = FirebaseAuth.getInstance().signInStandIn(email, null).uid
        if (displayName != null) put("users/$uid", "displayName" to displayName)
        settle()
        return uid
    }

    protected fun put(path: String, vararg fields: Pair<String, Any?>) {
        FirebaseFirestore.getInstance().collection(path.substringBeforeLast('/'))
            .document(path.substringAfterLast('/')).set(hashMapOf(*fields), SetOptions.merge())
        settle(1)
    }

    protected fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { settle() }

    /** The activity the given one started last, launched the way Android would. */
    protected fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val next = shadowOf(from).nextStartedActivity
        assert(next.component?.className == cls.name) { "started ${next?.component}" }
        return start(cls, next)
    }

    protected fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
