/*
 * Builds synthetic pictures and user gestures for Robolectric tests of the picture screens. jpeg()
 * paints discs over a grey ground with java.awt and encodes the result as a JPEG, and picture()
 * decodes that at 2460 by 3280 into an RGB_565 Bitmap. reset() sets the static fields of
 * SplashScreen, CameraXScene and SelectBall to fixed values. draw, touch, tap and idle render a
 * view, dispatch MotionEvents to it and run the main looper's queued work.
 */
package com.welravel.bowlometer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.welravel.bowlometer.cameraAll.CameraXScene
import com.welravel.bowlometer.cameraAll.adjust.SelectBall
import com.welravel.bowlometer.menu.SplashScreen
import org.robolectric.shadows.ShadowLooper
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** Test pictures (discs on a grey ground, made as JPEGs) and the user's gestures on the picture views. */
object Pictures {
    /**
     * JPEG compression is lossy, so decoded pixels land near these colours but not exactly on
     * them.
     */
    val JACK_GREEN = Color(100, 200, 0)
    val BALL_YELLOW = Color(210, 190, 0)

    /**
     * The centre (x, y) and radius r are in pixels of the painted image.
     */
    class Disc(val x: Int, val y: Int, val r: Int, val color: Color)

    fun jpeg(width: Int, height: Int, vararg discs: Disc): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color(128, 128, 128)
        g.fillRect(0, 0, width, height)
        for (d in discs) {
            g.color = d.color
            // fillOval takes the top-left corner and size of the bounding box, so a disc at (100,
            // 100) with r 20 fills the square from (80, 80) to (120, 120).
            g.fillOval(d.x - d.r, d.y - d.r, 2 * d.r, 2 * d.r)
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /** The portrait picture that the camera screen leaves in CameraXScene.bitmapOrigin, as it decodes it. */
    fun picture(vararg discs: Disc): Bitmap {
        val bytes = jpeg(2460, 3280, *discs)
        // RGB_565 stores each pixel in 16 bits, which loses further colour precision on top of the
        // JPEG loss.
        val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    /** The state that SplashScreen's defaults and a new picture leave. */
    fun reset() {
        SplashScreen.rewardNb = 0
        SplashScreen.boolBright = false
        SplashScreen.boolCms = false
        SplashScreen.boolPosition = false
        SplashScreen.boolMaxBright = true
        SplashScreen.boolSensi = false
        CameraXScene.jackRadius = 0f
        CameraXScene.jackCenter.set(0f, 0f)
        CameraXScene.ballsCenter.clear()
        CameraXScene.arrowsCenter.clear()
        SelectBall.runCamera = false
        SelectBall.runHome = false
    }

    /**
     * The default canvas draws into a new bitmap the size of the view, so the view must already be
     * laid out, because createBitmap rejects a zero width or height.
     */
    fun draw(view: View, canvas: Canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))) =
        view.draw(canvas)

    fun touch(view: View, action: Int, x: Float, y: Float) {
        // Down time and event time are the same, and meta state is 0.
        val event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0)
        view.dispatchTouchEvent(event)
        // The event is returned to the pool after dispatch, so the view must not hold on to it.
        event.recycle()
    }

    fun tap(view: View, x: Float, y: Float) {
        // Down and up go out at the same point with no looper idling in between.
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        touch(view, MotionEvent.ACTION_UP, x, y)
    }

    /**
     * This advances the main looper's clock by millis and runs the work that falls due, such as
     * postDelayed callbacks.
     */
    fun idle(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)
}
