package taldelin.wedmingo.view.dookdik

import android.Manifest
import android.annotation.TargetApi
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.PermissionChecker
import androidx.fragment.app.Fragment
import androidx.work.WorkManager
import com.google.common.util.concurrent.MoreExecutors
import java.io.File
import taldelin.wedmingo.R

/**
 * Fragment showing the Dookdik AR view
 */
class DookdikFragment : Fragment() {
    private var glView: GLView? = null
    private var permissionRequestCodeSerial = 0

    private interface PermissionCallback {
        fun onSuccess()
        fun onFailure()
    }

    private val permissionCallbacks: SparseArray<PermissionCallback> = SparseArray()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_dookdik_ar, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set initial loading info
        val infoText: TextView = this.view!!.findViewById(R.id.dookdik_info)
        infoText.text = getString(R.string.dookdik_init)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Runs every time the fragment becomes visible, so the permission check and view setup
        // repeat.
        if (isVisibleToUser) {
            // Request Camera
            requestCameraPermission(object : PermissionCallback {
                override fun onSuccess() {
                    initGLView()
                }

                override fun onFailure() {
                    // Before the page is attached there is no view to tell.
                    val infoText: TextView = view?.findViewById(R.id.dookdik_info) ?: return
                    infoText.text = getString(R.string.dookdik_camera_permission_required)
                }
            })
        }
    }

    private fun initGLView() {
        val eventId: String? = arguments?.getString("EVENT_ID")
        val workManager = WorkManager.getInstance()
        val workInfos = workManager.getWorkInfosByTag("dookdik-update-$eventId")
        // Only completion of the work-info future matters, its result is not read; the listener
        // runs on the thread that completes it (a WorkManager thread, or this one when it is
        // already done), so UI changes in displayGLView go through runOnUiThread.
        workInfos.addListener(Runnable {
            displayGLView(eventId)
        }, MoreExecutors.directExecutor())
    }

    /**
     * Invoked once the work infos of the Dookdik update have been fetched.
     * Shows the GL view if the meta file exists and has content, otherwise shows a disabled notice.
     *
     * @param eventId String, could be null if no id is found
     */
    private fun displayGLView(eventId: String?) {
        val dookdikMetaPath = getDookdikMetaPath(eventId)
        val metaData = File(dookdikMetaPath)
            // The exists check comes first so readText is never called on a missing file.
            if (!metaData.exists() || metaData.readText().isEmpty()) {
            activity?.runOnUiThread {
                val infoText: TextView = view!!.findViewById(R.id.dookdik_info)
                infoText.text = getString(R.string.event_feature_disabled)
            }
        } else {
            glView = GLView(context!!, dookdikMetaPath)
            Log.d(TAG, "GLView initialised.")

            activity?.runOnUiThread {
                // Becoming visible again repeats initGLView, so old views are cleared to avoid
                // stacking several GL views.
                view!!.findViewById<FrameLayout>(R.id.preview).removeAllViews()
                view!!.findViewById<FrameLayout>(R.id.preview)
                        .addView(glView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                Log.d(TAG, "GLView attached.")
            }
        }


    }

    /**
     * Get the path of the meta file in the event's dookdik directory
     *
     * @param eventId String
     * @return String
     */
    private fun getDookdikMetaPath(eventId: String?): String {
        // A null eventId or context ends up as the text "null" in the path.
        val dookdikMetaPath = "${context?.filesDir?.absolutePath}${File.separator}$eventId${File.separator}dookdik"
        val dookdikDir = File(dookdikMetaPath)

        if (!dookdikDir.exists()) {
            // Makes sure the meta file's parent directory exists even before the file is written.
            dookdikDir.mkdirs() // Create directory if it doesn't exist
        }

        val metaFile = File(dookdikDir, "meta.json")
        return metaFile.absolutePath
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun requestCameraPermission(callback: PermissionCallback) {
        when {
            // Below M the permission is granted at install time, so success is reported directly.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                val context = context
                // Without a context the permission cannot be checked, so this counts as a failure.
                if (context == null) {
                    callback.onFailure()
                    return
                }

                if (PermissionChecker.checkSelfPermission(
                        context,
                        Manifest.permission.CAMERA
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // Each request gets its own code so the callback can be matched in
                    // onRequestPermissionsResult; the serial is bumped afterwards so the next
                    // request never reuses a pending code.
                    permissionCallbacks.append(permissionRequestCodeSerial, callback)
                    requestPermissions(
                        arrayOf(Manifest.permission.CAMERA),
                        permissionRequestCodeSerial
                    )
                    permissionRequestCodeSerial += 1
                } else {
                    callback.onSuccess()
                }
            }

            else -> {
                callback.onSuccess()
            }
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {

        when {
            // Only codes issued by requestCameraPermission are handled here; any other code goes
            // straight to super.
            permissionCallbacks.indexOfKey(requestCode) > -1 -> {
                val callback = permissionCallbacks[requestCode]!!
                permissionCallbacks.remove(requestCode)
                // Stays true only if every entry in grantResults is granted; onFailure runs once
                // per denied entry, which is at most once since only CAMERA is requested. An
                // empty result, from an interrupted request, counts as denied.
                var allGranted = grantResults.isNotEmpty()
                if (!allGranted) callback.onFailure()
                for (result in grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false
                        callback.onFailure()
                    }
                }
                if (allGranted) {
                    callback.onSuccess()
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        glView?.onResume()
    }

    override fun onPause() {
        glView?.onPause()
        super.onPause()
    }

    companion object {
        private val TAG: String = DookdikFragment::class.java.simpleName

        fun newInstance(): DookdikFragment =
            DookdikFragment()
    }

}
