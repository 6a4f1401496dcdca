/*
 * Shows the captured picture with a circle drawn over the jack and lets one finger drag that
 * circle. Pan and zoom gestures are off, so the scale changes only through its own animations. On
 * the first draw after the image is ready, initialise turns the tap point held in ScreenshotScene
 * into source coordinates and picks the jack size. It then zooms six times past the minimum scale
 * onto that point. zoomOnTarget steps the scale around the jack, and resizeOrigin zooms back out,
 * stores sFirstCenter in CameraXScene.jackCenter after 500 ms and swaps this screen for
 * SelectBall.
 */
package com.welravel.bowlometer.cameraAll.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageButton
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.welravel.bowlometer.R
import com.welravel.bowlometer.cameraAll.CameraXScene
import com.welravel.bowlometer.cameraAll.ScreenshotScene
import com.welravel.bowlometer.cameraAll.adjust.SelectBall

class JackView(ct: Context, attr: AttributeSet?) : SubsamplingScaleImageView(ct, attr) {
    constructor(ct: Context): this(ct,null)

    // the jack's centre in source coordinates
    val sFirstCenter = PointF(0f,0f)
    /**
     * View-coordinate copy of sFirstCenter, rewritten on each draw so onDraw reuses one object.
     */
    private val vFirstCenter = PointF(0f,0f)
    private val paint = Paint()

    /**
     * Set by initialise so it runs once, on the first draw where the image is ready and sWidth and
     * scale are known.
     */
    private var firstInit = false
    /**
     * Number of fingers down, counted from the touch events; a drag moves the jack only while it
     * is exactly one.
     */
    private var mPtr = 0
    /**
     * Last finger position in view pixels, compared with the next move to get the drag step.
     */
    private var centerXOld = 0 ; private var centerYOld = 0
    /**
     * True during the 500 ms of a zoomOnTarget animation, so further presses are ignored until it
     * ends.
     */
    private var zoomInProgess = false

    private fun initialise() {
        this.setPanEnabled(false)
        this.setZoomEnabled(false)
        this.firstInit = true
        this.maxScale = 100f
        // xEvent and yEvent include the view's own x and y, so subtracting them gives view
        // coordinates before the conversion to source pixels.
        viewToSourceCoord(ScreenshotScene.xEvent - this.x, ScreenshotScene.yEvent - this.y, sFirstCenter)
        // A positive rEvent, a jack size found by the tap, replaces the stored size; otherwise an
        // earlier size is kept, or 2 × 88 = 176 is used when none is set.
        if (ScreenshotScene.rEvent > 0) CameraXScene.jackRadius = ScreenshotScene.rEvent
        else if (CameraXScene.jackRadius <= 0) CameraXScene.jackRadius = 2 * 88f

        paint.style = Paint.Style.STROKE
        paint.color = Color.parseColor("#fE0020")
        paint.isAntiAlias = true
        firstZoom()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Before the image is ready the source size and scale are unknown, so neither initialise
        // nor the circle can be computed.
        if (!isReady) {
            return
        }
        if (!this.firstInit) {
            initialise()
        }
        sourceToViewCoord(sFirstCenter, vFirstCenter)
        // The stroke width follows both picture width and zoom; for example sWidth 2460 at scale
        // 0.5 gives 0.0025 × 0.5 × 2460 ≈ 3.1 px.
        paint.strokeWidth = 0.0025f * this.scale * this.sWidth
        // The circle's view radius is half of jackRadius times the scale: jackRadius 160 at scale
        // 0.5 draws a 40 px radius.
        canvas.drawCircle(vFirstCenter.x, vFirstCenter.y, CameraXScene.jackRadius * this.scale / 2, paint)
        // Asks for another draw straight away, so the circle is redrawn on each frame while the
        // scale animations run.
        invalidate()
    }

    private fun firstZoom() {
        // Lasts 600 ms and cannot be interrupted.
        animateScaleAndCenter(this.minScale * 6f, sFirstCenter)?.withDuration(600)?.withInterruptible(false)?.start()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Each down adds a finger and each up removes one; a cancel resets the count to 0.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> mPtr ++
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> mPtr --
            MotionEvent.ACTION_CANCEL -> mPtr = 0
            MotionEvent.ACTION_MOVE -> if (mPtr == 1) {
                val X = event.getX(0).toInt()
                val Y = event.getY(0).toInt()
                // Integer size of the drag box around the last point; a 1080 × 1920 view gives
                // 2073600 / 18000 = 115 px.
                val distDraggable = (this.width * this.height) / 18000
                // A move farther than that box from the last point only updates the reference
                // point, so the first move after a touch-down or a sudden jump does not shift the
                // jack.
                if (X > centerXOld - distDraggable && X < centerXOld + distDraggable && Y > centerYOld - distDraggable && Y < centerYOld + distDraggable) {
                    // The view step is divided by twice the scale; a 20 px drag at scale 0.5 moves
                    // the centre 20 source pixels.
                    sFirstCenter.offset((X - centerXOld) / (2 * this.scale), (Y - centerYOld) / (2 * this.scale))
                }
                centerXOld = X
                centerYOld = Y
                invalidate()
            }
        }
        // The library still gets the event, but true is returned regardless, so the view keeps
        // receiving the whole gesture.
        super.onTouchEvent(event)
        return true
    }

    fun resizeOrigin() {
        animateScaleAndCenter(this.minScale, PointF((this.sWidth / 2).toFloat(), (this.sHeight / 2).toFloat()))
            ?.withDuration(500)?.withInterruptible(false)?.start()

        // The 500 ms delay matches the zoom-out animation, so the jack centre is stored and
        // SelectBall starts only after the view is back at minimum scale; the zero transition
        // replaces the screen without animation.
        postOnAnimationDelayed({
            CameraXScene.jackCenter.set(sFirstCenter)
            context.startActivity(Intent(context, SelectBall::class.java))
            (context as Activity).finish()
            (context as Activity).overridePendingTransition(0,0)
        }, 500)
    }

    fun zoomOnTarget(zoomValue : Float) {
        if (zoomInProgess) return
        zoomInProgess = true
        // A positive zoomValue uses the zoom-in button, a negative or zero one the zoom-out
        // button; that button shows its pressed images until the animation ends.
        val button = (context as Activity).findViewById<ImageButton>(if (zoomValue > 0) R.id.zoomMoreButton else R.id.zoomMinusButton)
        button.setImageResource(if (zoomValue > 0) R.drawable.zoominblackround else R.drawable.zoomoutblackround)
        button.setBackgroundResource(R.drawable.border_home_pressed)
        // Zooms by zoomValue from the current scale, keeping the jack centre in the middle of the
        // view.
        animateScaleAndCenter(this.scale + zoomValue, PointF(sFirstCenter.x, sFirstCenter.y))
            ?.withDuration(500)?.withInterruptible(false)?.start()
        // Runs after the 500 ms animation: clears the guard and puts back the button's normal
        // images.
        postOnAnimationDelayed({
            zoomInProgess = false
            button.setImageResource(if (zoomValue > 0) R.drawable.zoominwhiteround else R.drawable.zoomoutwhiteround)
            button.setBackgroundResource(R.drawable.border_home)
        }, 500)
    }
}
