/*
 * Shows a captured camera frame in a zoomable image view and lets the user tap a ball on it. A tap
 * takes a 500 by 500 crop of the source bitmap around the touch. It searches the crop for a round
 * shape, first in four hue bands and then, only if none was accepted, in bright and dark grey
 * masks. It keeps the circle whose centre lies nearest the touch and publishes its view position
 * and diameter through ScreenshotScene, or the raw touch point if none was found. It then opens
 * AdjustJack. Meanwhile, onDraw repaints every frame so a short white reticle can fade out at the
 * touch point.
 */
package com.welravel.bowlometer.cameraAll.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.welravel.bowlometer.cameraAll.CameraXScene
import com.welravel.bowlometer.cameraAll.ScreenshotScene
import com.welravel.bowlometer.cameraAll.adjust.AdjustJack

import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.imgproc.Imgproc.COLOR_RGB2GRAY
import org.opencv.imgproc.Imgproc.GaussianBlur
import org.opencv.imgproc.Imgproc.HOUGH_GRADIENT
import org.opencv.imgproc.Imgproc.HoughCircles
import org.opencv.imgproc.Imgproc.THRESH_BINARY
import org.opencv.imgproc.Imgproc.cvtColor
import org.opencv.imgproc.Imgproc.threshold

import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The two-argument primary constructor is the one used when the view is inflated from XML; the
 * secondary constructor at the end forwards to it.
 */
class ScreenshotView(ct: Context, attr: AttributeSet? = null) : SubsamplingScaleImageView(ct, attr) {
    private val paintCircleTouch = Paint()
    /**
     * Frames left to draw the reticle; a touch sets it to 50 and each drawTouchZone call lowers it
     * by one.
     */
    private var reticleTouch: Float = 0f
    /**
     * rX and rY hold the touch position in view coordinates, used both to draw the reticle and to
     * locate the crop.
     */
    private var rX: Float = 0f
    private var rY: Float = 0f
    /**
     * xCenterTrouve, yCenterTrouve and radiusTrouve describe the best circle found so far, in crop
     * pixel coordinates. A radius of 0 means nothing has been accepted yet.
     */
    private var xCenterTrouve: Float = 0f
    private var yCenterTrouve: Float = 0f
    private var radiusTrouve: Float = 0f
    /**
     * Fade step for the reticle; the paint alpha is this value times 50, so it runs 250, 200, 150,
     * 100, 50, 0.
     */
    private var timeAlpha = 5
    private var timeTouched: Float = 0f
    /**
     * Distance in crop pixels from each colour's detected circle to the crop centre. Every touch
     * resets them to 120, so the value also marks the rejection limit.
     */
    private var distCentreBlue: Float = 0f
    private var distCentreGreen: Float = 0f
    private var distCentreTrouve: Float = 0f
    private var distCentreWhite: Float = 0f
    private var distCentreRed1: Float = 0f
    private var distCentreRed2: Float = 0f
    private var distCentreBlack: Float = 0f

    init {
        initialise()
    }

    /**
     * Top-left corner and size of the crop in source-image pixels. Adding cropX and cropY turns a
     * crop coordinate back into a source coordinate.
     */
    private var cropX = 0
    private var cropY = 0
    private var cropW = 0
    private var cropH = 0


    private fun initialise() {
        paintCircleTouch.color = Color.WHITE
    }

    /**
     * Nothing is drawn until the image has loaded. After loading, invalidate() is called on every
     * draw, so the reticle keeps getting redrawn and its countdown keeps running without further
     * input.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!isReady) {
            return
        }

        drawTouchZone(canvas)

        invalidate()

    }

    /**
     * The reticle radius follows the image: scale times sWidth is the image width on screen, so
     * the circle is 6 percent of that width at any zoom. The alpha is set after drawCircle, so
     * each frame is drawn with the alpha chosen on the frame before. After five frames it reaches
     * 0, and the circle stays invisible for the rest of the 50-frame countdown.
     */
    private fun drawTouchZone(canvas: Canvas) {
        if (reticleTouch > 0) {
            val reticleSize = scale * 0.06f * sWidth
            canvas.drawCircle(rX, rY, reticleSize, paintCircleTouch)
            reticleTouch -= 1f
            paintCircleTouch.alpha = timeAlpha * 50
            if (timeAlpha > 0) timeAlpha--
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        var handled = false
        when (event.actionMasked) {
            // Only a first or added finger down runs detection; moves and releases go straight to
            // the library's pan and zoom handling.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                timeTouched += 1f
                reticleTouch = 50f // reinit to 50, we draw 50 frames
                timeAlpha = 5
                rX = event.x
                rY = event.y
                // 500x500 crop of the source image centred on the touch, kept inside the image
                cropX = (viewToSourceCoord(rX, rY)!!.x - 250).toInt()
                cropY = (viewToSourceCoord(rX, rY)!!.y - 250).toInt()
                cropW = 500
                cropH = 500
                if (cropX < 0) cropX = 0
                // The image height is taken as sWidth * 4 / 3. For example, with sWidth 1080 the
                // height is 1440, and a touch at source y 1400 gives cropY 1150. Since 1150 + 500
                // > 1440, cropY is pulled back to 940.
                if (cropX + cropW > sWidth) cropX = sWidth - cropW
                if (cropY < 0) cropY = 0
                if (cropY + cropH > sWidth * 4 / 3) cropY = sWidth * 4 / 3 - cropW

                // Starting distCentreTrouve at 120 means a circle is accepted only if its centre
                // is closer than 120 crop pixels to the touch.
                distCentreTrouve = 120f
                radiusTrouve = 0f
                distCentreGreen = 120f
                distCentreBlue = 120f
                distCentreRed1 = 120f
                distCentreRed2 = 120f
                distCentreWhite = 120f
                distCentreBlack = 120f
                val bitmapCrop = Bitmap.createBitmap(CameraXScene.bitmapOrigin!!, cropX, cropY, cropW, cropH)
                // The centre of the square crop is (250, 250), which is the touch point unless
                // clamping moved the crop.
                val bitmapPoint: Point = Point((bitmapCrop.width / 2).toDouble(), (bitmapCrop.width / 2).toDouble())

                val bitmapCropMat = Mat()
                val bitmapBlurMat = Mat()
                val bitmapCircleMat = Mat()
                val bitmapBlackCircleMat = Mat()
                Utils.bitmapToMat(bitmapCrop, bitmapCropMat)
                // The 9x9 Gaussian blur smooths noise before both the HSV masks and the grey
                // thresholds, since all of them read bitmapBlurMat.
                GaussianBlur(bitmapCropMat, bitmapBlurMat, Size(9.0, 9.0), 2.0, 2.0)

                // OpenCV stores hue as 0 to 180 in 8-bit HSV, so the bands below use that range
                // rather than degrees.
                Imgproc.cvtColor(bitmapBlurMat, bitmapCircleMat, Imgproc.COLOR_RGB2HSV)

                // Green
                val green = Mat()
                Core.inRange(bitmapCircleMat, Scalar(21.0, 40.0, 40.0), Scalar(53.0, 255.0, 255.0), green)
                val circlesGreen = Mat(500, 500, CvType.CV_8UC1)
                // All six searches use the same Hough settings: accumulator resolution 1.2, at
                // least 100 pixels between centres, edge threshold 400, vote threshold 20, and
                // radius 44 to 132 pixels. A ball of another size in the crop is therefore not
                // found.
                HoughCircles(green, circlesGreen, HOUGH_GRADIENT, 1.2, 100.0, 400.0, 20.0, 44, 132)
                // The output has one row once any circle is found; get(0, 0) reads the first
                // circle as x, y and radius.
                if (circlesGreen.rows() == 1) {
                    val ballsCircle1 = circlesGreen.get(0, 0)
                    val x = ballsCircle1[0]
                    val y = ballsCircle1[1]
                    val radius = ballsCircle1[2].toInt()
                    distCentreGreen = sqrt((x - bitmapPoint.x).pow(2).toFloat() + (y - bitmapPoint.y).pow(2).toFloat())
                    if (distCentreGreen < distCentreTrouve) {
                        distCentreTrouve = distCentreGreen
                        xCenterTrouve = x.toFloat()
                        yCenterTrouve = y.toFloat()
                        radiusTrouve = radius.toFloat()
                    }
                }

                // Blue
                val blue = Mat()
                Core.inRange(bitmapCircleMat, Scalar(95.0, 76.0, 76.0), Scalar(125.0, 255.0, 255.0), blue)
                val circlesBlue = Mat(500, 500, CvType.CV_8UC1)
                HoughCircles(blue, circlesBlue, HOUGH_GRADIENT, 1.2, 100.0, 400.0, 20.0, 44, 132)
                if (circlesBlue.rows() == 1) {
                    val ballsCircle1 = circlesBlue.get(0, 0)
                    val x = ballsCircle1[0]
                    val y = ballsCircle1[1]
                    val radius = ballsCircle1[2].toInt()
                    distCentreBlue = sqrt((x - bitmapPoint.x).pow(2).toFloat() + (y - bitmapPoint.y).pow(2).toFloat())
                    if (distCentreBlue < distCentreTrouve) {
                        distCentreTrouve = distCentreBlue
                        xCenterTrouve = x.toFloat()
                        yCenterTrouve = y.toFloat()
                        radiusTrouve = radius.toFloat()
                    }
                }

                // red, low hues
                val red = Mat()
                // Red wraps around the hue circle, so it is searched as two bands, 0 to 10 here
                // and 170 to 180 below. Each band is tested as a separate candidate.
                Core.inRange(bitmapCircleMat, Scalar(0.0, 100.0, 50.0), Scalar(10.0, 255.0, 255.0), red)
                val circlesRed = Mat(500, 500, CvType.CV_8UC1)
                HoughCircles(red, circlesRed, HOUGH_GRADIENT, 1.2, 100.0, 400.0, 20.0, 44, 132)
                if (circlesRed.rows() == 1) {
                    val ballCircle1 = circlesRed.get(0, 0)
                    val x = ballCircle1[0]
                    val y = ballCircle1[1]
                    val radius = ballCircle1[2].toInt()
                    distCentreRed1 = sqrt((x - bitmapPoint.x).pow(2).toFloat() + (y - bitmapPoint.y).pow(2).toFloat())
                    if (distCentreRed1 < distCentreTrouve) {
                        distCentreTrouve = distCentreRed1
                        xCenterTrouve = x.toFloat()
                        yCenterTrouve = y.toFloat()
                        radiusTrouve = radius.toFloat()
                    }
                }

                // red, high hues
                val red2 = Mat()
                Core.inRange(bitmapCircleMat, Scalar(170.0, 100.0, 100.0), Scalar(180.0, 255.0, 255.0), red2)
                val circles2Red = Mat(500, 500, CvType.CV_8UC1)
                HoughCircles(red2, circles2Red, HOUGH_GRADIENT, 1.2, 100.0, 400.0, 20.0, 44, 132)
                if (circles2Red.rows() == 1) {
                    val ballCircles2Red = circles2Red.get(0, 0)
                    val x = ballCircles2Red[0]
                    val y = ballCircles2Red[1]
                    val radius = ballCircles2Red[2].toInt()
                    distCentreRed2 = sqrt((x - bitmapPoint.x).pow(2).toFloat() + (y - bitmapPoint.y).pow(2).toFloat())
                    if (distCentreRed2 < distCentreTrouve) {
                        distCentreTrouve = distCentreRed2
                        xCenterTrouve = x.toFloat()
                        yCenterTrouve = y.toFloat()
                        radiusTrouve = radius.toFloat()
                    }
                }

                // white
                if (radiusTrouve <= 0) {
                    val white = Mat()
                    cvtColor(bitmapBlurMat, white, COLOR_RGB2GRAY)

                    // Pixels brighter than 220 become 255 and the rest become 0, so only
                    // near-white areas form the mask.
                    threshold(white, white, 220.0, 255.0, THRESH_BINARY)
                    val circlesWhite = Mat(500, 500, CvType.CV_8UC1)
                    HoughCircles(white, circlesWhite, HOUGH_GRADIENT, 1.2, 100.0, 400.0, 20.0, 44, 132)
                    if (circlesWhite.rows() == 1) {
                        val ballCircleWhite = circlesWhite.get(0, 0)
                        val x = ballCircleWhite[0]
                        val y = ballCircleWhite[1]
                        val radius = ballCircleWhite[2].toInt()
                        distCentreWhite = sqrt((x - bitmapPoint.x).pow(2).toFloat() + (y - bitmapPoint.y).pow(2).toFloat())
                        if (distCentreWhite < distCentreTrouve) {
                            distCentreTrouve = distCentreWhite
                            xCenterTrouve = x.toFloat()
                            yCenterTrouve = y.toFloat()
                            radiusTrouve = radius.toFloat()
                        }
                    }

                }
                // black
                if (radiusTrouve <= 0) {
                    cvtColor(bitmapBlurMat, bitmapBlackCircleMat, COLOR_RGB2GRAY)

                    // Here pixels above 40 become white, so a black ball is left as a dark disc on
                    // a white background.
                    threshold(bitmapBlackCircleMat, bitmapBlackCircleMat, 40.0, 255.0, THRESH_BINARY)

                    val circlesBlack = Mat(500, 500, CvType.CV_8UC1)
                    HoughCircles(bitmapBlackCircleMat, circlesBlack, HOUGH_GRADIENT, 1.2, 100.0, 400.0, 20.0, 44, 132)

                    if (circlesBlack.rows() == 1) {

                        val ballCircleBlack = circlesBlack.get(0, 0)

                        val x = ballCircleBlack[0]
                        val y = ballCircleBlack[1]
                        val radius = ballCircleBlack[2].toInt()
                        distCentreBlack = sqrt((x - bitmapPoint.x).pow(2).toFloat() + (y - bitmapPoint.y).pow(2).toFloat())
                        if (distCentreBlack < distCentreTrouve) {
                            distCentreTrouve = distCentreBlack
                            xCenterTrouve = x.toFloat()
                            yCenterTrouve = y.toFloat()
                            radiusTrouve = radius.toFloat()
                        }
                    }
                }


                if (radiusTrouve > 0) {
                    // The crop centre is mapped back to source pixels and then to view
                    // coordinates. Adding the view's own x and y offsets the result by the view's
                    // position within its parent.
                    val vCenterTrouve = sourceToViewCoord((cropX + xCenterTrouve.toInt()).toFloat(), (cropY + yCenterTrouve.toInt()).toFloat())!!
                    ScreenshotScene.xEvent = vCenterTrouve.x + x
                    ScreenshotScene.yEvent = vCenterTrouve.y + y
                    // rEvent is the diameter, twice the detected radius, measured in crop pixels
                    // and not in view pixels.
                    ScreenshotScene.rEvent = 2f * radiusTrouve
                } else {
                    // With no circle found, the raw touch point is published, and a radius of 0
                    // signals that nothing was detected.
                    ScreenshotScene.xEvent = event.x + x
                    ScreenshotScene.yEvent = event.y + y
                    ScreenshotScene.rEvent = 0f
                }
                // A new tap discards the previously stored ball and arrow centres, so they are
                // cleared together whenever any ball centre exists.
                if (CameraXScene.ballsCenter.size > 0) {
                    CameraXScene.ballsCenter.clear()
                    CameraXScene.arrowsCenter.clear()
                }
                val intentAdjustJack = Intent(context, AdjustJack::class.java)
                context.startActivity(intentAdjustJack)
                (context as Activity).overridePendingTransition(0, 0)

                handled = true
                invalidate()
            }

        }

        // The library handler still runs for every event, so pan and zoom keep working. A handled
        // touch-down reports true even if the library declines the event.
        return super.onTouchEvent(event) || handled
    }


    constructor(context: Context) : this(context, null)


}
