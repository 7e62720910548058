/*
 * Scans a QR code with the back camera and hands its text back to the hosting activity as the data
 * Uri of an OK result. onViewCreated builds the camera source when camera permission is already
 * held; otherwise it asks for permission and builds the source in onRequestPermissionsResult, and
 * a denial finishes the activity with a cancelled result. The camera starts only when a source
 * exists and the preview surface has been created, whether surfaceCreated or onResume gets there
 * first, with isSurfaceCreated as the shared flag. The detector's processor posts the first
 * detected code to the surface view, so processQRCode runs on the UI thread, releases the camera
 * and finishes.
 */
package taldelin.wedmingo.view.events

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.annotation.NonNull
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

import java.io.IOException

import taldelin.wedmingo.R

class JoinEventFragment : Fragment() {
    /**
     * Set by surfaceCallback. startCameraSource refuses to start while this is false, because the
     * source needs a live holder to draw into.
     */
    private var isSurfaceCreated: Boolean = false
    /**
     * Null until a source is built, and again after releaseCameraSource, so every use goes through
     * a safe call or a null check.
     */
    private var mCameraSource: CameraSource? = null

    companion object {
        private val TAG = JoinEventFragment::class.java.simpleName
        /**
         * Request code passed to the Play services error dialog.
         */
        private val RC_HANDLE_GMS = 9001
        /**
         * Request code that onRequestPermissionsResult matches to recognise the camera request.
         */
        private val PERMISSION_CAMERA = 1

        fun newInstance() = JoinEventFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_join_event, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With permission the source is built at once. Otherwise the build waits for the
        // permission result.
        val rc = ActivityCompat.checkSelfPermission(activity!!,
            Manifest.permission.CAMERA)

        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource()
        } else {
            requestPermission()
        }

        val surfaceView = view.findViewById<SurfaceView>(R.id.surfaceViewQRCode)
        // The surface may not exist yet, so starting is left to surfaceCreated or onResume,
        // whichever comes once both are ready.
        surfaceView.holder.addCallback(surfaceCallback)
    }

    private val surfaceCallback: SurfaceHolder.Callback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
            Log.i(TAG, "surfaceCreated")
            isSurfaceCreated = true
            startCameraSource()
        }

        override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {}

        override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
            Log.i(TAG, "surfaceDestroyed")
            // Stopped, not released, so the next surfaceCreated starts the same source again.
            isSurfaceCreated = false
            mCameraSource?.stop()
        }
    }

    override fun onResume() {
        super.onResume()
        startCameraSource()
    }

    override fun onPause() {
        super.onPause()

        // Stopping keeps the source, so onResume can restart it. Only onDestroy, a scan and a
        // failed start release it.
        mCameraSource?.stop()
    }


    override fun onDestroy() {
        super.onDestroy()
        releaseCameraSource()
    }

    private fun releaseCameraSource() {
        if (mCameraSource != null) {
            Log.i(TAG, "Release camera source.")
            mCameraSource!!.release()
            mCameraSource = null
        }
    }

    private fun createCameraSource() {
        val surfaceView = view!!.findViewById<SurfaceView>(R.id.surfaceViewQRCode)
        // Removing before adding leaves a single registration of surfaceCallback, even though
        // onViewCreated adds it too.
        surfaceView.holder.removeCallback(surfaceCallback)
        surfaceView.holder.addCallback(surfaceCallback)

        val detector = BarcodeDetector.Builder(activity!!)
            .setBarcodeFormats(Barcode.QR_CODE)
            .build()

        val processor = object : Detector.Processor<Barcode> {
            override fun release() {

            }
            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val barcodes = detections.detectedItems
                // Frames with no codes are ignored. Otherwise only the item at keyAt(0) is used.
                if (barcodes.size() > 0) {
                    val barcode = barcodes.get(barcodes.keyAt(0))
                    val surfaceView = this@JoinEventFragment.view!!.findViewById<SurfaceView>(R.id.surfaceViewQRCode)

                    // Posting to the view moves the handling onto the UI thread, which
                    // processQRCode needs to touch views and finish the activity.
                    surfaceView.post(Runnable { processQRCode(barcode.displayValue) })
                }
            }
        }

        detector.setProcessor(processor)

        // The source is still built below either way. This branch only adds warnings.
        if (!detector.isOperational) {
            Log.w(TAG, "Detector dependencies are not yet available.")

            // Warn when the cache directory has little free space left.
            val dir = context?.cacheDir
            if (dir != null) {
                // Integer percent. For example, 7 GB usable of 64 GB gives 700 / 64 = 10, which
                // still counts as low at the threshold of 10.
                val percentAvailable = dir.usableSpace * 100 / dir.totalSpace
                val minPercentAvailable = 10

                if (percentAvailable <= minPercentAvailable) {
                    Toast.makeText(activity, R.string.low_storage_error, Toast.LENGTH_LONG).show()
                    Log.w(TAG, getString(R.string.low_storage_error))
                }
            }
        }

        // CameraSource picks the supported preview size and frame rate closest to the requested
        // ones.
        mCameraSource = CameraSource.Builder(activity!!.applicationContext, detector)
            .setFacing(CameraSource.CAMERA_FACING_BACK)
            .setRequestedPreviewSize(1600, 1024)
            .setRequestedFps(24.0f)
            .setAutoFocusEnabled(true)
            .build()
    }

    @Throws(SecurityException::class)
    private fun startCameraSource() {
        // Check that the device has play services available.
        val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
            activity!!.applicationContext)
        // A failed check only shows the resolution dialog. The method goes on to the surface check
        // regardless.
        if (code != ConnectionResult.SUCCESS) {
            val dlg = GoogleApiAvailability.getInstance().getErrorDialog(activity!!, code, RC_HANDLE_GMS)
            dlg.show()
        }

        if (!isSurfaceCreated) {
            Log.w(TAG, "Unable to start camera source because surface is not created.")
            return
        }

        // With no source yet, for example while permission is pending, nothing is started until a
        // later call.
        if (mCameraSource != null) {
            try {
                if (mCameraSource != null) {
                    val surfaceView = view!!.findViewById<SurfaceView>(R.id.surfaceViewQRCode)
                    mCameraSource?.start(surfaceView.holder)
                }
                Log.i(TAG, "Camera source started.")
            } catch (e: IOException) {
                Log.e(TAG, "Unable to start camera source.", e)
                // After a failed start the source is gone, so later onResume or surfaceCreated
                // calls do nothing until createCameraSource runs again.
                releaseCameraSource()
            }
        }
    }

    fun processQRCode(content: String) {
        val vibrator = activity!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Both branches give a 100 ms buzz. API 26 and above uses VibrationEffect, and older
        // releases use the millisecond overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(100)
        }


        // Releasing here nulls the source, so the stop calls from onPause and surfaceDestroyed
        // during finishing become no-ops.
        releaseCameraSource()
        val surfaceView = view!!.findViewById<SurfaceView>(R.id.surfaceViewQRCode)
        surfaceView.visibility = View.INVISIBLE

        Log.d(TAG, "QR Code: $content")


        val returnIntent = Intent()
        // The scanned text goes through Uri.parse unchanged, and the caller reads it from the
        // result's data.
        returnIntent.data = Uri.parse(content)
        activity!!.setResult(Activity.RESULT_OK, returnIntent)
        activity!!.finish()
    }


    private fun requestPermission() {
        val rc = ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA)

        if (rc != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Request camera permission.")
            requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, @NonNull permissions: Array<String>, @NonNull grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Results for other request codes are left untouched.
        if (requestCode != PERMISSION_CAMERA) {
        } else if (grantResults.size == 0) {
            Log.i(TAG, "User denied camera permission.")
            activity!!.setResult(Activity.RESULT_CANCELED, Intent())
            activity!!.finish()
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Camera permission granted.")
            // This only builds the source. The camera starts when startCameraSource next runs with
            // the surface present.
            createCameraSource()
        } else {
            Log.w(TAG, "Camera permission denied.")
            activity!!.setResult(Activity.RESULT_CANCELED, Intent())
            activity!!.finish()
        }
    }
}
