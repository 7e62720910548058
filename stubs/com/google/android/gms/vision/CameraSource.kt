// Stand-in for Mobile Vision's camera source and detector (com.google.android.gms.vision; the camera
// and Google Play services are absent here): the camera's frame is the image file named by the
// system property wedmingo.camera.frame, read once on start.
package com.google.android.gms.vision

import android.content.Context
import android.graphics.BitmapFactory
import android.util.SparseArray
import android.view.SurfaceHolder
import java.io.File
import java.io.IOException

abstract class Detector<T> {

    interface Processor<T> {
        fun release()
        fun receiveDetections(detections: Detections<T>)
    }

    class Detections<T>(val detectedItems: SparseArray<T>)

    private var processor: Processor<T>? = null

    /** Nothing to download here: the detector always works. */
    val isOperational: Boolean
        get() = true

    fun setProcessor(processor: Processor<T>) {
        this.processor = processor
    }

    /** Finds the items in one frame of ARGB pixels. */
    internal abstract fun detect(pixels: IntArray, width: Int, height: Int): SparseArray<T>

    internal fun receiveFrame(pixels: IntArray, width: Int, height: Int) {
        val items = detect(pixels, width, height)
        processor?.receiveDetections(Detections(items))
    }
}

class CameraSource private constructor(private val detector: Detector<*>) {

    companion object {
        const val CAMERA_FACING_BACK = 0
    }

    /** The frame file stands for the camera, so facing, preview size, rate and focus have nothing to set. */
    class Builder(context: Context, private val detector: Detector<*>) {
        fun setFacing(facing: Int) = this
        fun setRequestedPreviewSize(width: Int, height: Int) = this
        fun setRequestedFps(fps: Float) = this
        fun setAutoFocusEnabled(enabled: Boolean) = this
        fun build() = CameraSource(detector)
    }

    @Volatile
    private var worker: Thread? = null

    /** Hands the frame to the detector on a background thread; with no frame file nothing is detected. */
    @Throws(IOException::class)
    fun start(holder: SurfaceHolder) {
        val path = System.getProperty("wedmingo.camera.frame") ?: return
        val frame = File(path).takeIf { it.isFile }?.inputStream()?.use(BitmapFactory::decodeStream) ?: return
        val width = frame.width
        val height = frame.height
        val pixels = IntArray(width * height)
        frame.getPixels(pixels, 0, width, 0, 0, width, height)
        val thread = Thread {
            // A stop or release before the frame is read drops its detections.
            if (worker === Thread.currentThread()) detector.receiveFrame(pixels, width, height)
        }
        worker = thread
        thread.start()
    }

    fun stop() {
        worker = null
    }

    fun release() = stop()
}
