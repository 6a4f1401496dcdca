// Stand-in for OpenCV's Android helpers (org.opencv.android) on the JVM: initDebug() loads OpenCV's natives from
// org.openpnp:opencv, and bitmapToMat() copies a Bitmap's pixels into an 8-bit RGBA Mat, as the Android build does.
// The OpenCV Java API itself is the real package.
package org.opencv.android

import android.graphics.Bitmap
import nu.pattern.OpenCV
import org.opencv.core.CvType
import org.opencv.core.Mat

object OpenCVLoader {
    @JvmStatic
    fun initDebug(): Boolean = try {
        OpenCV.loadLocally()
        true
    } catch (e: Throwable) {
        false
    }
}

object Utils {
    @JvmStatic
    fun bitmapToMat(bmp: Bitmap, mat: Mat) {
        // Takes any config; OpenCV for Android takes only ARGB_8888 or RGB_565.
        val pixels = IntArray(bmp.width * bmp.height)
        bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val rgba = ByteArray(pixels.size * 4)
        for ((i, p) in pixels.withIndex()) {
            rgba[4 * i] = (p shr 16).toByte()
            rgba[4 * i + 1] = (p shr 8).toByte()
            rgba[4 * i + 2] = p.toByte()
            rgba[4 * i + 3] = (p ushr 24).toByte()
        }
        mat.create(bmp.height, bmp.width, CvType.CV_8UC4)
        mat.put(0, 0, rgba)
    }
}
