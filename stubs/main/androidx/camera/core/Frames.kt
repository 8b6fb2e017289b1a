// Stand-in for the frames a phone camera delivers (part of the camera stand-in of Core.kt): a
// YUV_420_888 media image whose Y plane holds the grey levels of the picture file named by the
// system property "camera.picture", and whose U and V planes are neutral (128).
package androidx.camera.core

import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.media.Image
import java.io.File
import java.nio.ByteBuffer

internal class PictureImage private constructor(
    private val w: Int,
    private val h: Int,
    luma: ByteArray,
    private val time: Long
) : Image() {
    private val planes: Array<Plane>

    init {
        val cw = (w + 1) / 2
        val ch = (h + 1) / 2
        planes = arrayOf(
            BytePlane(luma, w),
            BytePlane(ByteArray(cw * ch) { 128.toByte() }, cw),
            BytePlane(ByteArray(cw * ch) { 128.toByte() }, cw)
        )
        mIsImageValid = true
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = time
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes

    override fun close() {
        mIsImageValid = false
    }

    private class BytePlane(private val bytes: ByteArray, private val stride: Int) : Plane() {
        override fun getRowStride() = stride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    companion object {
        const val PICTURE_PROPERTY = "camera.picture"

        /** The picture named by the property as a frame, or null when there is none or it cannot be read. */
        fun fromSystemProperty(): PictureImage? {
            val path = System.getProperty(PICTURE_PROPERTY) ?: return null
            val bytes = File(path).takeIf { it.isFile }?.readBytes() ?: return null
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            val w = bitmap.width
            val h = bitmap.height
            val pixels = IntArray(w * h)
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
            val luma = ByteArray(w * h) { i ->
                val c = pixels[i]
                val r = (c shr 16) and 0xff
                val g = (c shr 8) and 0xff
                val b = c and 0xff
                ((299 * r + 587 * g + 114 * b) / 1000).toByte()
            }
            return PictureImage(w, h, luma, System.nanoTime())
        }
    }
}
