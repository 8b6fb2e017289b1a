// Stand-in for the barcode scanning library that QrScan calls. The real library is not served;
// this scanner reads the Y plane of the InputImage's media image with ZXing.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

class Barcode(val rawValue: String?)

class BarcodeScanner internal constructor() {
    /** The barcodes found in the image (at most one); a failed task when the image cannot be read. */
    fun process(image: InputImage): Task<List<Barcode>> {
        return try {
            val media = image.mediaImage ?: throw IllegalArgumentException("the image has no media image")
            val plane = media.planes[0]
            val width = media.width
            val height = media.height
            val stride = plane.rowStride
            val luma = ByteArray(stride * height)
            val buffer = plane.buffer.duplicate()
            buffer.get(luma, 0, minOf(buffer.remaining(), luma.size))
            val source = PlanarYUVLuminanceSource(luma, stride, height, 0, 0, width, height, false)
            val result = MultiFormatReader().decode(
                BinaryBitmap(HybridBinarizer(source)),
                mapOf(DecodeHintType.TRY_HARDER to true)
            )
            Tasks.forResult(listOf(Barcode(result.text)))
        } catch (e: NotFoundException) {
            Tasks.forResult(emptyList())
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }
}

object BarcodeScanning {
    fun getClient() = BarcodeScanner()
}
