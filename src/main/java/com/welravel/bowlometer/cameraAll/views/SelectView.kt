/*
 * Shows the captured scene image in a zoomable view and draws on top of it, every frame, a marker
 * for the jack, an arrow from the jack to each ball with its number and distance, and a fading
 * touch circle. Positions come from shared state in CameraXScene (jackCenter, jackRadius,
 * ballsCenter, arrowsCenter, bitmapOrigin) in source-image pixels. They are mapped to view pixels
 * on each draw, because pan and zoom change that mapping. A press near the jack or a ball opens
 * one of three dialogs built once in initialise; their choices write the chosen point into
 * ScreenshotScene or SelectBall and start AdjustJack, AdjustBall or ScreenshotScene. A press
 * elsewhere crops the original bitmap, searches it for a circle with OpenCV and passes the
 * circle's centre, or the raw press point, to AdjustBall.
 */
package com.welravel.bowlometer.cameraAll.views

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.WindowManager

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.welravel.bowlometer.R
import com.welravel.bowlometer.cameraAll.CameraXScene
import com.welravel.bowlometer.cameraAll.CameraXScene.Companion.jackRadius
import com.welravel.bowlometer.cameraAll.ScreenshotScene
import com.welravel.bowlometer.cameraAll.adjust.AdjustBall
import com.welravel.bowlometer.cameraAll.adjust.AdjustJack
import com.welravel.bowlometer.cameraAll.adjust.SelectBall
import com.welravel.bowlometer.menu.SplashScreen

import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class SelectView(
    ct: Context,
    attr: AttributeSet?
) : SubsamplingScaleImageView(ct, attr) {

    /**
     * Lets the view be created from code, with no XML attributes.
     */
    constructor(context: Context) : this(context, null)

    /**
     * Jack radius in source pixels, copied from CameraXScene.jackRadius on the first ready frame;
     * drawJack scales it by the zoom.
     */
    var radius = 0f
    /**
     * Radius of the circle picked by the Hough search, in crop pixels. It is reset to 0 before
     * each search, so a value above 0 means a circle was accepted.
     */
    private var radiusTrouve = 0f
    /**
     * Centre of the accepted circle, measured from the crop's top-left corner and not from the
     * full image.
     */
    private var xCenterTrouve = 0f
    private var yCenterTrouve = 0f
    /**
     * Index into CameraXScene.ballsCenter of the ball last pressed; the ball dialog's adjust and
     * delete choices act on this index.
     */
    private var actualPosition = 0

    //détermine du temps à afficher le curseur de touch
    private var timeTouched = 0f
    /**
     * Frames left for the touch circle. Each press sets it to 50, and each drawn frame lowers it
     * by one.
     */
    private var reticleTouch = 0f
    /**
     * View coordinates of the last press, where the touch circle is drawn.
     */
    private var rX = 0f
    private var rY = 0f
    /**
     * Fade step for the touch circle. The alpha is this value times 50, so it steps from 250 down
     * to 0 in the frames after a press.
     */
    private var timeAlpha = 5
    /**
     * Square crop of the original bitmap, in source pixels, searched for a ball when a press hits
     * neither the jack nor a ball.
     */
    private var cropX = 0
    private var cropY = 0
    private var cropH = 0
    private var cropW = 0
    /**
     * Rotation of the jack marker in degrees, raised by 2 on every frame that draws it.
     */
    private var actualAngle = 0
    private val strokePaint = Paint()
    private val arcPaint = Paint()
    private val blurPaint = Paint()
    private val paint = Paint()
    private val paintLine = Paint()
    private val paintText1 = Paint()
    private val paintText2 = Paint()
    private val paintCircleTouch = Paint()
    private val paintValueText = Paint()
    /**
     * Background of the distance label. Its shadow is translucent black, offset 8 px right and 8
     * px down.
     */
    private var paintValueRect = Paint()
    /**
     * Jack centre in source-image pixels. vCenterJack holds the same point in view pixels and is
     * recomputed on every draw.
     */
    private val sCenterJack = PointF()
    private val vCenterJack = PointF()
    private var circlePosition = RectF()
    /**
     * One reusable Path per ball for the arrow shaft and one for its head, reset and rebuilt each
     * frame. drawArrow grows both lists when balls are added after initialise.
     */
    private val pathLines = ArrayList<Path>()
    private val pathArrows = ArrayList<Path>()
    /**
     * View coordinates of the pressed jack or ball centre, snapped to that centre rather than the
     * raw press. The dialog callbacks read them after the user picks a choice.
     */
    private var actualEventX = 0f
    private var actualEventY = 0f
    /**
     * Guards the one-time setup in onDraw, which has to wait until the image is ready.
     */
    private var firstInit = false
    /**
     * Dialog for a jack press when at least one ball exists. builderJack2 is used when no ball
     * exists, and builderArrow serves ball presses.
     */
    private var builderJack1 = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AppTheme_AlertDialogTheme))
    private var builderJack2 = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AppTheme_AlertDialogTheme))
    private var builderArrow = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AppTheme_AlertDialogTheme))

    /**
     * Frame counter for ball 1's number label, which blinks. The label is drawn while the counter
     * is at most 30, hidden until 60, and then the count restarts.
     */
    private var firstOneArrow = 0
    /**
     * When false, presses only pan and zoom through the library, and the first ready frame zooms
     * in twice.
     */
    var canMove = true
    /**
     * Lets the caller hide the jack marker; the marker is also hidden whenever any ball exists.
     */
    var showJack = true

    init {
        initialise()
    }

    /**
     * Sets up paints and dialogs. It runs from init, before any image is shown, which is why
     * drawArrow sets the zoom-dependent stroke widths again on every frame.
     */
    fun initialise() {

        // Real display size in pixels, including system bars. It is used for widths that stay
        // fixed whatever the zoom.
        val sizeReal = Point()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(sizeReal)

        strokePaint.color = Color.BLACK
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = sizeReal.x * 0.005f

        arcPaint.color = Color.parseColor("#ec0816")

        // The colour stays at the Paint default of black, so these quadrants are a faint black
        // with alpha 40 out of 255.
        blurPaint.alpha = 40

        paintCircleTouch.color = Color.WHITE

        paint.color = Color.parseColor("#fE0020")
        paint.style = Paint.Style.FILL_AND_STROKE
        // Widths tied to scale * sWidth stay a fixed fraction of the image as it is zoomed.
        paint.strokeWidth = 0.00023f * scale * sWidth


        paintLine.color = Color.parseColor("#fE0020")
        paintLine.style = Paint.Style.FILL_AND_STROKE
        paintLine.strokeWidth = 0.007f * scale * sWidth
        paintLine.strokeJoin = Paint.Join.ROUND

        paintText1.color = Color.parseColor("#f7c812")
        // paintText2 keeps the default black colour and strokes an outline, which is drawn under
        // the yellow fill of paintText1.
        paintText2.style = Paint.Style.STROKE
        paintText2.strokeWidth = sizeReal.x * 0.008f
        paintText1.textAlign = Paint.Align.CENTER
        paintText2.textAlign = Paint.Align.CENTER


        paintValueText.color = Color.parseColor("#6abbf7")
        paintValueText.textAlign = Paint.Align.CENTER
        paintValueText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

        paintValueRect.setShadowLayer(5.0f, 8.0f, 8.0f, Color.parseColor("#80000000"))

        // Creates one path pair per ball present when the view is built.
        for (i in CameraXScene.ballsCenter) {
            pathLines.add(Path())
            pathArrows.add(Path())
        }

        //builder menu click jack
        val itemsMenuJack1 = arrayOf<CharSequence>(
            context.getString(R.string.ajustJack),
            context.getString(R.string.addball),
            context.getString(R.string.abord)
        )
        builderJack1.setTitle(context.getString(R.string.cochonnetTouch))
        // The callbacks run after the user picks a choice, so they rely on actualEventX/Y stored
        // by the press that opened the dialog.
        builderJack1.setItems(itemsMenuJack1) { _, which ->
            when (which) {
                0 -> {
                    //si menu = ajuster le jack
                    ScreenshotScene.xEvent = actualEventX + x
                    ScreenshotScene.yEvent = actualEventY + y
                    // Each branch starts the next screen with the transition animation turned off,
                    // so the switch is instant.
                    context.startActivity(Intent(context, AdjustJack::class.java))
                    (context as Activity).overridePendingTransition(0, 0)
                }
                1 -> {
                    //si menu = ajouter une boule
                    SelectBall.eventBall = viewToSourceCoord(actualEventX, actualEventY)!!
                    context.startActivity(Intent(context, AdjustBall::class.java))
                    (context as Activity).overridePendingTransition(0, 0)
                }
                else -> {
                    //si menu = Abord
                }
            }
        }

        //builder menu click jack quand aucune boule n'est placée
        val itemsMenuJack2 = arrayOf<CharSequence>(
            context.getString(R.string.ajustJack),
            context.getString(R.string.addball),
            context.getString(R.string.supprJack),
            context.getString(R.string.abord)
        )
        builderJack2.setTitle(context.getString(R.string.cochonnetTouch))
        builderJack2.setItems(itemsMenuJack2) { _, which ->
            when (which) {
                0 -> {
                    //si menu = ajuster le jack
                    ScreenshotScene.xEvent = actualEventX + findViewById<SelectView>(R.id.pictureBall).x
                    ScreenshotScene.yEvent = actualEventY + findViewById<SelectView>(R.id.pictureBall).y
                    context.startActivity(Intent(context, AdjustJack::class.java))
                    (context as Activity).overridePendingTransition(0, 0)
                }
                1 -> {
                    //si menu = ajouter une boule
                    SelectBall.eventBall = viewToSourceCoord(actualEventX, actualEventY)!!
                    context.startActivity(Intent(context, AdjustBall::class.java))
                    (context as Activity).overridePendingTransition(0, 0)
                }
                // Deleting the jack is done by reopening ScreenshotScene; nothing in this view
                // clears jackCenter.
                2 -> {
                    //si menu = supprimer le jack
                    context.startActivity(Intent(context, ScreenshotScene::class.java))
                    (context as Activity).overridePendingTransition(0, 0)
                }
                else -> {
                    //si menu = Abord
                }
            }
        }

        //builder menu click sur les boules
        val itemsMenuArrow = arrayOf<CharSequence>(
            context.getString(R.string.ajustBall),
            context.getString(R.string.addball),
            context.getString(R.string.supprBall),
            context.getString(R.string.abord)
        )
        // Starting title only; every ball press replaces it with that ball's number.
        builderArrow.setTitle("${context.getString(R.string.ballString)}0" + context.getString(R.string.touchString))
        builderArrow.setItems(itemsMenuArrow) { _, which ->
            when (which) {
                0 -> {
                    //si menu = ajuster la boule
                    SelectBall.eventBall = viewToSourceCoord(actualEventX, actualEventY)!!
                    // ballsCenter and arrowsCenter are parallel lists, so the entry at the same
                    // index is removed from both. The ball stops being drawn, and AdjustBall
                    // starts from the pressed point.
                    CameraXScene.ballsCenter.remove(CameraXScene.ballsCenter[actualPosition])
                    CameraXScene.arrowsCenter.remove(CameraXScene.arrowsCenter[actualPosition])
                    context.startActivity(Intent(context, AdjustBall::class.java))
                    (context as Activity).overridePendingTransition(0, 0)
                }
                1 -> {
                    //si menu = ajouter une boule
                    SelectBall.eventBall = viewToSourceCoord(actualEventX, actualEventY)!!
                    context.startActivity(Intent(context, AdjustBall::class.java))
                    (context as Activity).overridePendingTransition(0, 0)
                }
                // The removal shows on the next frame, because onDraw reads the lists on every
                // draw.
                2 -> {
                    //si menu = supprimer une boule
                    CameraXScene.ballsCenter.remove(CameraXScene.ballsCenter[actualPosition])
                    CameraXScene.arrowsCenter.remove(CameraXScene.arrowsCenter[actualPosition])
                }
                else -> {
                    //si menu = Abord
                }
            }
        }
    }

    //zoom x2 sur le centre actuel
    fun firstZoom() {
        // Zooms to twice the minimum scale around the current centre over 500 ms, and touches
        // cannot interrupt the animation. The ?. calls do nothing if no animation builder is
        // returned.
        animateScaleAndCenter(minScale * 2, center)?.withDuration(500)?.withInterruptible(false)
            ?.start()
    }


    //trouve le vrai centre de la boule à partir de la petite fleche
    private fun calcRealCenter(bCentreX: Double, bCentreY: Double): PointF {
        // Moves the stored ball point toward the jack by jackRadius * 1.87 / 2 source pixels along
        // the line joining them. acos gives an angle in 0..π from the x offset, and its sign is
        // flipped when the ball is not above the jack, so the sin term points back toward the
        // jack's y. Example: jack at (100,100), ball at (100,0), jackRadius 10. The hypotenuse is
        // 100, adjacent is 0, the angle is π/2, the offset is 9.35, and the result is (100, 9.35).
        val hypothenuse = sqrt(
            (((sCenterJack.x - bCentreX).pow(2)).toFloat()) + ((sCenterJack.y - bCentreY).pow(2)).toFloat()
        )
        val adjacent: Float = sCenterJack.x - (bCentreX.toFloat())
        val distance = (jackRadius * 1.87)
        val anglePlaced = sCenterJack.y
        var angle: Float = acos((adjacent / hypothenuse).toDouble()).toFloat()
        if (!(bCentreY < anglePlaced)) {
            angle *= -1
        }
        val oppose = distance / 2
        val x = cos(angle) * oppose
        val y = sin(angle) * oppose
        val realCenterX = (bCentreX + x).toFloat()
        val realCenterY = (bCentreY + y).toFloat()
        // A ball point exactly on the jack centre gives 0/0 and NaN, so the jack centre itself is
        // returned.
        return if (realCenterX.isNaN()) {
            PointF(sCenterJack.x, sCenterJack.y)
        } else {
            PointF(realCenterX, realCenterY)
        }

    }


    //*************************** dessin sur l'image
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The source-to-view mapping and the image size only exist once the image has loaded.
        if (!isReady){
            return
        }

        if (!firstInit) {
            if (!canMove){
                // This zoom runs only once, on the first ready frame.
                firstZoom()
            }
            firstInit = true

            //récupère le centre réel du jack et le rayon
            sCenterJack.set(CameraXScene.jackCenter)
            radius = CameraXScene.jackRadius
        }
        //convertir les coordonnées source en coordonnées relatives à la vue
        sourceToViewCoord(sCenterJack, vCenterJack)

        //****************** traçage du jack
        if (CameraXScene.ballsCenter.size == 0 && showJack){
            drawJack(canvas)
        }

        // traçage des boules et de la flèches
        drawAllArrow(canvas)

        //traçage du curseur de touch
        drawTouchZone(canvas)


        // Requests the next frame straight away, which drives the jack rotation, the touch fade
        // and the label blink. These all advance per frame, not per unit of time.
        invalidate()
    }

    private fun drawTouchZone(canvas: Canvas) {
        if (reticleTouch > 0) {
            canvas.drawCircle(
                rX,
                rY,
                0.06f * scale * sWidth,
                paintCircleTouch
            )
            // After each draw the alpha is set to 250, 200, 150, 100, 50 and then 0. The circle
            // therefore vanishes after a few frames, while reticleTouch keeps counting down from
            // 50.
            reticleTouch--
            paintCircleTouch.alpha = timeAlpha * 50
            if (timeAlpha > 0) timeAlpha--
        }
    }

    private fun drawJack(canvas: Canvas) {
        actualAngle = (actualAngle + 2)
        // Half the jack radius, turned into view pixels by the zoom scale. For example, radius 40
        // at scale 0.5 gives a 10 px circle.
        val circleSize = (radius * scale * 0.5f)
        circlePosition = RectF(
            (vCenterJack.x - circleSize),
            (vCenterJack.y - circleSize),
            (vCenterJack.x + circleSize),
            (vCenterJack.y + circleSize)
        )
        // Two opposite red quadrants and two faint ones, all offset by actualAngle, form a
        // spinning target. The black outline is drawn last so it sits on top.
        canvas.drawArc(
            circlePosition,
            (0f + actualAngle),
            90f,
            true,
            arcPaint
        )
        canvas.drawArc(
            circlePosition,
            (180f + actualAngle),
            90f,
            true,
            arcPaint
        )
        canvas.drawArc(
            circlePosition,
            (90f + actualAngle),
            90f,
            true,
            blurPaint
        )
        canvas.drawArc(
            circlePosition,
            (270f + actualAngle),
            90f,
            true,
            blurPaint
        )
        canvas.drawCircle(vCenterJack.x, vCenterJack.y, circleSize, strokePaint)
    }


    //Dessiner toutes les flèches
    private fun drawAllArrow(canvas: Canvas) {
        for (i in CameraXScene.ballsCenter.indices) {
            drawArrow(canvas, i)
        }
    }

    //Dessiner une flèche
    private fun drawArrow(canvas: Canvas, position: Int) {

        val arrowE = PointF()
        val smallArrowE = PointF()

        //trouve le vrai centre de la boule à partir de la petite fleche
        val circleCenter = calcRealCenter(
            CameraXScene.ballsCenter[position].x.toDouble(),
            CameraXScene.ballsCenter[position].y.toDouble()
        )
        //convertir les coordonnées source en coordonnées relatives à la vue
        sourceToViewCoord(circleCenter, arrowE)
        // arrowE is the moved centre in view pixels and marks the arrow tip. smallArrowE is the
        // stored ball point, where the number and distance labels are anchored.
        sourceToViewCoord(
            CameraXScene.ballsCenter[position].x,
            CameraXScene.ballsCenter[position].y, smallArrowE
        )

        // Vector from the jack to the tip, in view pixels.
        val angleX = (arrowE.x - vCenterJack.x)
        val angleY = (arrowE.y - vCenterJack.y)
        // Set so that ratioHypothenuse times the arrow length equals 0.011 * scale * sWidth. This
        // is the head's half-width, which grows with zoom but not with arrow length, and the head
        // is three times that long. Example: at scale 1 and sWidth 3000, the half-width is 33 px
        // and the head is 99 px long.
        val ratioHypothenuse =
            (0.011f / (sqrt(((angleX * angleX) + (angleY * angleY)).toDouble()))).toFloat() * scale * sWidth

        // Adds position + 1 path pairs, enough to make the index valid whenever balls outnumber
        // the paths built in initialise.
        if (position >= pathLines.size) {
            for (addLigne in position downTo 0) {
                pathLines.add(Path())
                pathArrows.add(Path())
            }
        }

        pathLines[position].reset()
        pathArrows[position].reset()
        // Starts the shaft at the middle of the head's base, jack + (1 - 3r) * vector, and runs it
        // back to the jack, so the thick line ends under the head.
        pathLines[position].moveTo(
            ((vCenterJack.x + ((1 - (3 * ratioHypothenuse)) * angleX - ratioHypothenuse * angleY) + vCenterJack.x +
                    ((1 - (3 * ratioHypothenuse)) * angleX + ratioHypothenuse * angleY)) / 2),
            ((vCenterJack.y + ((1 - (3 * ratioHypothenuse)) * angleY + ratioHypothenuse * angleX) + vCenterJack.y +
                    ((1 - (3 * ratioHypothenuse)) * angleY - ratioHypothenuse * angleX)) / 2))

        pathLines[position].lineTo(vCenterJack.x, vCenterJack.y)
        pathLines[position].close()
        // Triangle head: the tip is at arrowE, and the two base corners are the base midpoint
        // shifted by ± r times the perpendicular (-angleY, angleX).
        pathArrows[position].moveTo(arrowE.x, arrowE.y)
        pathArrows[position].lineTo(
            (vCenterJack.x + ((1 - (3 * ratioHypothenuse)) * angleX - ratioHypothenuse * angleY)),
            (vCenterJack.y + ((1 - (3 * ratioHypothenuse)) * angleY + ratioHypothenuse * angleX)))
        pathArrows[position].lineTo(
            (vCenterJack.x + ((1 - (3 * ratioHypothenuse)) * angleX + ratioHypothenuse * angleY)),
            (vCenterJack.y + ((1 - (3 * ratioHypothenuse)) * angleY - ratioHypothenuse * angleX)))
        pathArrows[position].close()

        // Set again every frame because the scale changes during zoom.
        paint.strokeWidth = 0.00023f * scale * sWidth
        paintLine.strokeWidth = 0.007f * scale * sWidth
        canvas.drawPath(pathLines[position], paintLine)
        canvas.drawPath(pathArrows[position], paint)

        // Text sizes follow the jack radius in view pixels, so labels grow and shrink with zoom.
        paintText1.textSize = 1.5f * scale * jackRadius
        paintText2.textSize = 1.5f * scale * jackRadius
        paintValueText.textSize = 0.035f * scale * sWidth


        if (position == 0) {
            // The counter advances once per frame that draws ball 1. The label is visible up to
            // 30, hidden from 31 to 60, and the counter resets at 60.
            if (firstOneArrow <= 30) {
                canvas.drawText(
                    "${position + 1}",
                    smallArrowE.x,
                    (smallArrowE.y + (0.5f * scale * jackRadius)),
                    paintText2
                )
                canvas.drawText(
                    "${position + 1}",
                    smallArrowE.x,
                    (smallArrowE.y + (0.5f * scale * jackRadius)),
                    paintText1
                )
            } else if (firstOneArrow == 60) {
                firstOneArrow = 0
            }
            firstOneArrow++
        } else {
            // Outline first, fill second, so the yellow fill sits on top of the black outline.
            canvas.drawText(
                "${position + 1}",
                smallArrowE.x,
                (smallArrowE.y + (0.5f * scale * jackRadius)),
                paintText2
            )
            canvas.drawText(
                "${position + 1}",
                smallArrowE.x,
                (smallArrowE.y + (0.5f * scale * jackRadius)),
                paintText1
            )
        }

        //dessiner les valeurs de distance
        var distance: Double = sqrt(
            (circleCenter.x - sCenterJack.x).toDouble().pow(2.0) + (circleCenter.y - sCenterJack.y).toDouble().pow(
                2.0
            )
        )
        // The distance starts as the source-pixel length from the moved ball centre to the jack
        // centre. With SplashScreen.boolCms set, it is rescaled against jackRadius using a factor
        // chosen by whether the locale country is US; otherwise the pixel length is used as is.
        if (SplashScreen.boolCms) {
            distance = if (resources.configuration.locale.country.uppercase() == "US") {
                (distance * 0.5905511811023622) / jackRadius * 20
            } else {
                (distance * 1.5) / jackRadius * 20
            }
        }
        // The label box goes above the ball point when the arrow tip is above the jack, and below
        // it otherwise. This puts the box on the side away from the jack, 0.75 * scale *
        // jackRadius clear of the number.
        if (arrowE.y < vCenterJack.y) {
            val rectF = RectF(
                smallArrowE.x - (0.063f * sWidth * scale),
                smallArrowE.y - (0.063f * sWidth * scale) - (0.75f * scale * jackRadius),
                smallArrowE.x + (0.063f * sWidth * scale),
                smallArrowE.y - (0.016f * sWidth * scale) - (0.75f * scale * jackRadius)
            )
            canvas.drawRoundRect(
                rectF,
                0.01f * sWidth * scale,
                0.01f * sWidth * scale,
                paintValueRect
            )
            // Shows distance / 10 with two decimals. For example, 123.456 becomes 1234.56, rounds
            // to 1235 and prints as 12.35.
            canvas.drawText(
                "${(distance * 10).roundToLong() / 100f}",
                smallArrowE.x,
                smallArrowE.y - (0.028f * scale * sWidth) - (0.75f * scale * jackRadius),
                paintValueText
            )
        } else {
            val rectF = RectF(
                smallArrowE.x - (0.063f * sWidth * scale),
                smallArrowE.y + (0.016f * sWidth * scale) + (0.75f * scale * jackRadius),
                smallArrowE.x + (0.063f * sWidth * scale),
                smallArrowE.y + (0.063f * sWidth * scale) + (0.75f * scale * jackRadius)
            )
            canvas.drawRoundRect(
                rectF,
                0.01f * sWidth * scale,
                0.01f * sWidth * scale,
                paintValueRect
            )
            canvas.drawText(
                "${(distance * 10).roundToLong() / 100f}",
                smallArrowE.x,
                smallArrowE.y + (0.052f * scale * sWidth) + (0.75f * scale * jackRadius),
                paintValueText
            )
        }
    }

    //*************************** réagir quand l'utilisateur touche l'écran
    override fun onTouchEvent(ev: MotionEvent): Boolean {

        // With moving turned off, the library handles every event and no dialog or search starts.
        if (!canMove){
            return super.onTouchEvent(ev)
        }

        var canDraw = 0
        // Only first and extra pointer presses are handled here; moves and releases go to the
        // library alone.
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN -> {

                timeTouched++

                reticleTouch = 50f
                timeAlpha = 5

                rX = ev.x
                rY = ev.y
                // The hit radius below is (width * height) / 25000 in integer division, so a 1080
                // x 2000 view gives 86 px. The jack is tested first, so it wins over a ball within
                // the same radius.
                canDraw++

                if (sqrt(
                        (ev.x - vCenterJack.x).toDouble().pow(2.0) + (ev.y - vCenterJack.y).toDouble().pow(
                            2.0
                        )
                    ) < ((width * height) / 25000)
                ) {
                    // The stored point is the jack centre, not the press, so the dialog acts
                    // exactly on the jack.
                    actualEventX = vCenterJack.x
                    actualEventY = vCenterJack.y
                    when {
                        // builderJack1 is shown when balls exist. builderJack2, which adds
                        // deleting the jack, is shown only when there are none.
                        CameraXScene.ballsCenter.size > 0 -> {
                            builderJack1.show()
                        }
                        else -> {
                            builderJack2.show()
                        }
                    }
                } else {

                    var trouve = false
                    // Balls are tested in list order against their stored points, and the first
                    // one within the radius wins.
                    for (i in CameraXScene.ballsCenter.indices) {
                        val myPoint = PointF()
                        sourceToViewCoord(CameraXScene.ballsCenter[i], myPoint)
                        if (sqrt(
                                (ev.x - myPoint.x).toDouble().pow(2.0) + (ev.y - myPoint.y).toDouble().pow(
                                    2.0
                                )
                            ) < ((width * height) / 25000)
                        ) {
                            trouve = true
                            actualPosition = i
                            actualEventX = myPoint.x
                            actualEventY = myPoint.y
                            // The title shows the 1-based ball number, matching the label drawn in
                            // drawArrow.
                            builderArrow.setTitle("${context.getString(R.string.ballString)} ${i + 1} " + context.getString(R.string.touchString))
                            builderArrow.show()
                            break
                        }
                    }
                    if (!trouve){
                        // No jack or ball was hit, so the original bitmap is searched for a ball
                        // around the press.
                        radiusTrouve = 0f
                        // A 500 x 500 crop centred on the press in source pixels, then shifted so
                        // it stays inside the image.
                        cropX = (viewToSourceCoord(ev.x, ev.y)!!.x - 250).toInt()
                        cropY = (viewToSourceCoord(ev.x, ev.y)!!.y - 250).toInt()
                        cropW = 250 * 2
                        cropH = 250 * 2

                        if (cropX < 0) cropX = 0
                        if (cropX + cropW > sWidth) cropX = sWidth - cropW
                        if (cropY < 0) cropY = 0
                        // The height bound assumes the source image is sWidth * 4 / 3 tall; cropW
                        // equals cropH here, both 500. Example: sWidth 3000 makes the bound 4000,
                        // so a press at y 3900 first gives cropY 3650, which is then moved to
                        // 3500.
                        if (cropY + cropH > sWidth * 4 / 3) cropY = sWidth * 4 / 3 - cropW


                        // The crop comes from CameraXScene.bitmapOrigin, and the !! throws if that
                        // is null.
                        val croped = Bitmap.createBitmap(CameraXScene.bitmapOrigin!!, cropX, cropY, cropW, cropH) //bmp cropped original

                        // The crop centre is (250, 250). It matches the press point unless the
                        // crop was shifted at an edge.
                        val centre = doubleArrayOf((croped.width / 2).toDouble(), (croped.width / 2).toDouble())

                            //Input
                            val circles = Mat(500, 500, CvType.CV_8UC1)
                            var srcMat = Mat()
                            Utils.bitmapToMat(croped, srcMat)

                            val hsv_min = Scalar(21.0, 40.0, 40.0)
                            val hsv_max = Scalar(53.0, 255.0, 255.0)

                            // The crop is converted to HSV and reduced to a mask that is 255 where
                            // every channel lies between hsv_min and hsv_max, and 0 elsewhere.
                            // HoughCircles then looks in that mask for circles of radius 88 to 264
                            // crop pixels whose centres are at least 100 apart. Any circles found
                            // come back as one row, with one [x, y, radius] column per circle.
                            Imgproc.cvtColor(srcMat, srcMat, Imgproc.COLOR_RGB2HSV)
                            Core.inRange(srcMat, hsv_min, hsv_max, srcMat)

                            //Processing
                            Imgproc.HoughCircles(srcMat, circles, Imgproc.HOUGH_GRADIENT, 1.2,
                                100.0, 400.0, 20.0,
                                88, 264)

                            //on garde le cercle le plus proche du touch parmi les deux premiers
                            if (circles.rows() == 1){
                                val vCircle = circles[0, 0] //[x, y, rayon]

                                // A circle counts only if its centre is less than 75 px from the
                                // crop centre. For example, a centre at (300, 290) is 64 px away
                                // and is accepted.
                                val superponse: Float = sqrt(
                                    (vCircle[0] - centre[0]).pow(2).toFloat() + (vCircle[1] - centre[1]).pow(
                                        2
                                    ).toFloat()
                                )
                                if (superponse < 75){
                                    xCenterTrouve = vCircle[0].toFloat()
                                    yCenterTrouve = vCircle[1].toFloat()
                                    radiusTrouve = vCircle[2].toInt().toFloat()
                                }
                                if (circles.cols() > 1){
                                    val vCircle2 = circles[0, 1]

                                    val superponse2: Float = sqrt(
                                        (vCircle2[0] - centre[0]).pow(2).toFloat() + (vCircle2[1] - centre[1]).pow(
                                            2
                                        ).toFloat()
                                    )
                                    // The second circle replaces the first only when it is also
                                    // within 75 px and closer.
                                    if (superponse2 < 75 && superponse2 < superponse){
                                        xCenterTrouve = vCircle2[0].toFloat()
                                        yCenterTrouve = vCircle2[1].toFloat()
                                        radiusTrouve = vCircle2[2].toInt().toFloat()
                                    }
                                }
                            }

                            // Adding the crop offsets turns the circle centre back into full-image
                            // source pixels. If no circle was accepted, the raw press point is
                            // used instead.
                            if (radiusTrouve > 0f){
                                SelectBall.eventBall = PointF(cropX + xCenterTrouve, cropY + yCenterTrouve)
                            } else {
                                SelectBall.eventBall = viewToSourceCoord(ev.x, ev.y)!!
                            }
                            context.startActivity(Intent(context, AdjustBall::class.java))
                            (context as Activity).overridePendingTransition(0, 0)
                    }

                }
                invalidate()
            }
        }
        // Presses return true even when the library would not consume them, so the view keeps
        // receiving this gesture.
        return super.onTouchEvent(ev) || canDraw > 0
    }

}
