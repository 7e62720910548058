// Stand-in for Mobile Vision's barcode detector (com.google.android.gms.vision.barcode; Google Play
// services is absent here): it reads QR codes in the camera frame with ZXing.
package com.google.android.gms.vision.barcode

import android.content.Context
import android.util.SparseArray
import com.google.android.gms.vision.Detector
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class Barcode(val displayValue: String) {
    companion object {
        const val QR_CODE = 256
    }
}

class BarcodeDetector private constructor() : Detector<Barcode>() {

    /** QR codes are the one format this stand-in reads, and the one the app asks for. */
    class Builder(context: Context) {
        fun setBarcodeFormats(formats: Int) = this
        fun build() = BarcodeDetector()
    }

    override fun detect(pixels: IntArray, width: Int, height: Int): SparseArray<Barcode> {
        val found = SparseArray<Barcode>()
        try {
            val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))
            found.put(0, Barcode(QRCodeReader().decode(bitmap).text))
        } catch (e: ReaderException) {
            // No QR code in this frame.
        }
        return found
    }
}
