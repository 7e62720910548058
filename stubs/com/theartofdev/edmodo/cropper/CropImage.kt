// Stand-in for Android-Image-Cropper's CropImage (com.theartofdev.edmodo:android-image-cropper, not
// served here): picking from the gallery or the camera, and the request that starts the crop screen.
package com.theartofdev.edmodo.cropper

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import java.io.File

object CropImage {
    const val PICK_IMAGE_CHOOSER_REQUEST_CODE = 200
    const val PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 201
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204
    const val CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE = 2011

    internal const val EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE"
    internal const val EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT_URI"
    internal const val EXTRA_RESULT_ERROR = "CROP_IMAGE_EXTRA_RESULT_ERROR"

    /** True when the manifest asks for the camera and it is not granted: the camera app would then refuse. */
    fun isExplicitCameraPermissionRequired(context: Context): Boolean {
        val requested = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        return requested?.contains(Manifest.permission.CAMERA) == true &&
            context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
    }

    /** One chooser offering the gallery and the camera; the answer goes to the fragment's onActivityResult. */
    fun startPickImageActivity(context: Context, fragment: Fragment) {
        val gallery = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        val chooser = Intent.createChooser(gallery, "Select source")
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(Intent(MediaStore.ACTION_IMAGE_CAPTURE)))
        fragment.startActivityForResult(chooser, PICK_IMAGE_CHOOSER_REQUEST_CODE)
    }

    /**
     * The gallery answers with a Uri. The camera, asked for no output file, answers with a small
     * picture in its "data" extra, which is saved in the cache folder.
     */
    fun getPickImageResultUri(context: Context, data: Intent?): Uri {
        data?.data?.let { return it }
        val file = File(context.cacheDir, "pickImageResult.jpeg").apply { delete() }
        (data?.extras?.get("data") as? Bitmap)?.let { bitmap ->
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        }
        return Uri.fromFile(file)
    }

    /** True when the image cannot be read without the storage permission, which is not granted. */
    fun isReadExternalStoragePermissionsRequired(context: Context, uri: Uri): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
            runCatching { context.contentResolver.openInputStream(uri)!!.close() }.isFailure

    fun activity(uri: Uri) = ActivityBuilder(uri)

    /** The crop screen's answer, read from its result intent. */
    fun getActivityResult(data: Intent?) = ActivityResult(
        data?.getParcelableExtra(EXTRA_RESULT_URI),
        data?.getSerializableExtra(EXTRA_RESULT_ERROR) as? Exception
    )

    /**
     * The crop request. The stand-in shows no crop window, so guidelines and padding have nothing to
     * change; it always makes the square crop that the app's fixed aspect ratio asks for.
     */
    class ActivityBuilder internal constructor(private val source: Uri) {
        fun setGuidelines(guidelines: CropImageView.Guidelines) = this

        fun setInitialCropWindowPaddingRatio(ratio: Float) = this

        fun setFixAspectRatio(fixAspectRatio: Boolean) = this

        fun start(context: Context, fragment: Fragment) {
            val intent = Intent(context, CropImageActivity::class.java).putExtra(EXTRA_SOURCE, source)
            fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    /** The cropped image's Uri, or the error that stopped the crop. */
    class ActivityResult internal constructor(val uri: Uri?, val error: Exception?)
}
