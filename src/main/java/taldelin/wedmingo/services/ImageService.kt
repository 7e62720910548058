package taldelin.wedmingo.services

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore

import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

object ImageService {
    /**
     * Decodes the image, compresses it to JPEG at the given quality (0 to 100, where 100 keeps the
     * most detail) and returns the Uri of a new MediaStore entry. Throws FileNotFoundException when
     * the image can't be read.
     */
    fun compressImage(context: Context, image: Uri, quality: Int = 100): Uri {
        var inputStream: InputStream? = null

        try {
            inputStream = context.contentResolver.openInputStream(image)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        // A missing or unreadable image gives no bitmap; the caller gets that as an IOException.
        val bitmap = inputStream?.use { BitmapFactory.decodeStream(it) }
            ?: throw FileNotFoundException("Cannot read an image from $image")


        val byteStream = ByteArrayOutputStream()

        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteStream)

        try {
            byteStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // The description records the quality used, so quality 80 gives "80 % compressed".
        return Uri.parse(MediaStore.Images.Media.insertImage(context.contentResolver, BitmapFactory.decodeByteArray(byteStream.toByteArray(), 0, byteStream.size()), "Wedmingo Profile Image", "$quality % compressed"))
    }
}
