// Stand-in for the vision BarcodeDetector (see Detector.kt): ZXing decodes the frame in process,
// so the detector is always operational. Any format ZXing knows is read, as ALL_FORMATS asks.
package com.google.android.gms.vision.barcode

import android.content.Context
import android.util.SparseArray
import com.google.android.gms.vision.Detector
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

class BarcodeDetector private constructor() : Detector<Barcode>() {

    val isOperational = true

    override fun detect(width: Int, height: Int, pixels: IntArray): SparseArray<Barcode> {
        val found = SparseArray<Barcode>()
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))
        try {
            val result = MultiFormatReader().decode(bitmap, mapOf(DecodeHintType.TRY_HARDER to true))
            found.append(0, Barcode(result.text))
        } catch (e: ReaderException) {
            // no barcode in this frame
        }
        return found
    }

    class Builder(context: Context) {
        fun setBarcodeFormats(formats: Int) = this
        fun build() = BarcodeDetector()
    }
}
