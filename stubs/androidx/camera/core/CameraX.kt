// Stand-in for CameraX's early API (androidx.camera.core), the members that CameraXScene calls: the camera is a
// device. Binding hands the preview its output, as a camera that opened; a capture delivers, as the camera's
// picture, the bytes of the JPEG file named by the system property "bowlometer.camera.picture", or onError when
// none is set or readable.
package androidx.camera.core

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.util.Size
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.nio.ByteBuffer

object CameraX {
    enum class LensFacing { FRONT, BACK }

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, vararg useCases: UseCase?) {
        // Unlike CameraX, which ties the camera to the owner's lifecycle, this ignores the owner
        // and calls the preview listener at once, during binding.
        useCases.filterIsInstance<Preview>().forEach { it.listener?.onUpdated(Preview.PreviewOutput(SurfaceTexture(0))) }
    }
}

enum class FlashMode { AUTO, ON, OFF }

open class UseCase

class PreviewConfig private constructor() {
    class Builder {
        /**
         * Each setter ignores its argument, unlike CameraX, whose builders store it in the config.
         */
        fun setLensFacing(lensFacing: CameraX.LensFacing) = this
        fun setTargetAspectRatio(aspectRatio: Rational) = this
        fun setTargetResolution(resolution: Size) = this
        fun build() = PreviewConfig()
    }
}

class Preview(config: PreviewConfig) : UseCase() {
    class PreviewOutput(val surfaceTexture: SurfaceTexture)

    fun interface OnPreviewOutputUpdateListener {
        fun onUpdated(output: PreviewOutput)
    }

    internal var listener: OnPreviewOutputUpdateListener? = null

    fun setOnPreviewOutputUpdateListener(listener: OnPreviewOutputUpdateListener) {
        this.listener = listener
    }
}

class ImageCaptureConfig private constructor() {
    class Builder {
        fun setLensFacing(lensFacing: CameraX.LensFacing) = this
        fun setTargetAspectRatio(aspectRatio: Rational) = this
        fun setCaptureMode(captureMode: ImageCapture.CaptureMode) = this
        fun setFlashMode(flashMode: FlashMode) = this
        fun build() = ImageCaptureConfig()
    }
}

class ImageCapture(config: ImageCaptureConfig) : UseCase() {
    enum class CaptureMode { MIN_LATENCY, MAX_QUALITY }

    enum class UseCaseError { FILE_IO_ERROR, UNKNOWN_ERROR }

    abstract class OnImageCapturedListener {
        open fun onCaptureSuccess(image: ImageProxy?, rotationDegrees: Int) {}
        open fun onError(error: UseCaseError, message: String, cause: Throwable?) {}
    }

    fun takePicture(listener: OnImageCapturedListener) {
        Handler(Looper.getMainLooper()).post {
            val path = System.getProperty("bowlometer.camera.picture")
            val bytes = try {
                File(path ?: throw IllegalStateException("no picture is set")).readBytes()
            } catch (e: Exception) {
                listener.onError(UseCaseError.FILE_IO_ERROR, "no picture: $path", e)
                return@post
            }
            listener.onCaptureSuccess(ImageProxy(ByteBuffer.wrap(bytes)), 0)
        }
    }
}

class ImageProxy(buffer: ByteBuffer) : AutoCloseable {
    class PlaneProxy(val buffer: ByteBuffer)

    val planes = arrayOf(PlaneProxy(buffer))

    /**
     * Does nothing here; in CameraX, close releases the captured image.
     */
    override fun close() {}
}
