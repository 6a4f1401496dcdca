/*
 * Shows an image in which the ball position taken from SelectBall.eventBall can be nudged with
 * one-finger drags. The view draws an arrow from the jack to the ball's near edge, the other balls
 * numbered by distance to the jack, and a badge with the moved ball's rank and its distance from
 * the jack. Positions are kept in source image pixels and converted to view pixels on every frame,
 * so the drawing follows zoom animations. onDraw initialises lazily once the image is ready and
 * then keeps redrawing by invalidating itself. resizeOrigin ends the session: it stores the ball
 * and its contact point in CameraXScene and reopens SelectBall.
 */
package com.welravel.bowlometer.cameraAll.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.ImageButton
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.welravel.bowlometer.R
import com.welravel.bowlometer.cameraAll.CameraXScene
import com.welravel.bowlometer.cameraAll.adjust.SelectBall
import com.welravel.bowlometer.menu.SplashScreen
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pan and pinch zoom of the base view are switched off in initialise, so the scale changes only
 * through firstZoom, zoomOnTarget and resizeOrigin.
 */
class BallView(ct: Context, attr: AttributeSet?) : SubsamplingScaleImageView(ct, attr) {
    constructor(ct: Context): this(ct,null)

    /**
     * Points prefixed s are in source image pixels and are the ones edited; their v counterparts
     * are overwritten from them at the start of every onDraw.
     */
    val sCenterJack = PointF(0f,0f)
    val vCenterJack = PointF(0f,0f)
    private val sCenterBall = PointF(0f,0f)
    private val vCenterBall = PointF(0f,0f)
    /**
     * The contact point on the ball's edge facing the jack. It is always derived from sCenterBall
     * by calcRealContact, and both the arrow tip and the displayed distance use it.
     */
    private val sCenterArrow = PointF(0f,0f)
    private val vCenterArrow = PointF(0f,0f)

    private val paint = Paint()
    private val paintLine = Paint()
    private val paintArrowBlack =  Paint()
    private val paintPerpendicular= Paint()
    private val pathLine = Path()
    private val pathPerpendicular = Path()
    private val pathArrow = Path()
    private val pathArrowBlack = Path()

    private val paintText1 = Paint()
    private val paintText2 = Paint()
    private var circlePaint = Paint()
    private var circlePaint1 = Paint()

    private val paintReticule = Paint()
    private val paintValueText = Paint()
    private val paintValueText1 = Paint()
    private var circleValuePaint = Paint()
    private var circleValuePaint1 = Paint()
    private var paintValueRect= Paint()

    /**
     * Set by initialise so that the one-time setup in onDraw runs only on the first frame after
     * the image is ready.
     */
    private var firstInit = false
    /**
     * Number of pointers currently down, kept by onTouchEvent; drags are applied only while it is
     * 1.
     */
    private var mPtr = 0
    /**
     * Set by drags and cleared when the crosshair countdown reaches 1; the crosshair needs this
     * flag and a positive reticule at the same time.
     */
    private var moveForReticule = false
    /**
     * Zero-based rank of the moved ball among all balls by distance to the jack, computed in
     * drawPositions and shown as position + 1.
     */
    var position = 0
    /**
     * Last touch position in view pixels, used to turn successive move events into deltas.
     */
    var centerXOld = 0 ; var centerYOld = 0
    /**
     * Crosshair countdown in frames; zoomOnTarget sets it to 50 and drawReticle lowers it by one
     * per frame.
     */
    private var reticule = 0f
    /**
     * Drops zoom requests while an earlier 500 ms zoom and its button reset are still pending.
     */
    private var zoomInProgess = false
    /**
     * Cleared by stopUpdate so that drawPositions stops running once the ball has been added to
     * CameraXScene.ballsCenter.
     */
    private var updateStatus = true

    /**
     * Vertical shift in view pixels for the value badge, recomputed on every drawValue call.
     */
    var yvalueAdd = 0

    /**
     * Runs only once isReady is true, because it reads scale and sWidth and starts an animation.
     */
    private fun initialise() {
        /*Get Size Screen*/
        val size = Point()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(size)

        this.setPanEnabled(false)
        this.setZoomEnabled(false)
        this.firstInit = true
        this.maxScale = 100f
        // The jack must be set before calcRealContact runs on the next line, because that method
        // measures from sCenterJack.
        sCenterJack.set(CameraXScene.jackCenter); sCenterBall.set(SelectBall.eventBall)
        sCenterArrow.set(calcRealContact(SelectBall.eventBall.x.toDouble(), SelectBall.eventBall.y.toDouble()))
        firstZoom()

        paint.style = Paint.Style.FILL_AND_STROKE
        paint.color = Color.parseColor("#fE0020")
        paint.strokeWidth = 1f

        paintLine.style = Paint.Style.FILL_AND_STROKE
        paintLine.color = Color.parseColor("#fE0020")
        // The arrow stroke widths set here are overwritten on every frame by drawArrow; the text
        // and circle widths keep these screen-width-based values.
        paintLine.strokeWidth = size.x * 0.01f
        paintLine.strokeJoin = Paint.Join.ROUND

        paintArrowBlack.style = Paint.Style.STROKE
        paintArrowBlack.color = Color.BLACK
        paintArrowBlack.strokeWidth = (0.00035f * this.scale * this.sWidth)

        paintPerpendicular.style =  Paint.Style.FILL_AND_STROKE
        paintPerpendicular.color = Color.parseColor("#fE0020")
        paintPerpendicular.strokeJoin = Paint.Join.ROUND

        paintText1.color = Color.parseColor("#f7c812")
        paintText2.style = Paint.Style.STROKE
        paintText2.strokeWidth  = size.x  * 0.008f
        paintText1.textAlign = Paint.Align.CENTER
        paintText2.textAlign = Paint.Align.CENTER

        circlePaint.color = Color.parseColor("#1499ff")
        circlePaint.isAntiAlias = true
        circlePaint.style = Paint.Style.FILL_AND_STROKE
        circlePaint.alpha = 120
        circlePaint1.color = Color.BLACK
        circlePaint1.isAntiAlias = true
        circlePaint1.style = Paint.Style.STROKE
        circlePaint1.strokeWidth = size.x  * 0.008f
        this.position = 0

        paintReticule.color = Color.BLACK
        paintReticule.style = Paint.Style.STROKE
        paintReticule.strokeWidth = size.x * 0.003f
        paintValueText.textSize = size.x * 0.040f
        paintValueText.color = Color.BLACK
        paintValueText.textAlign = Paint.Align.CENTER
        paintValueText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        circleValuePaint.color = Color.parseColor("#FEC409")
        circleValuePaint.style = Paint.Style.FILL_AND_STROKE
        circleValuePaint1.color = Color.BLACK
        circleValuePaint1.style = Paint.Style.STROKE
        circleValuePaint1.strokeWidth = size.x * 0.004f
        circleValuePaint.setShadowLayer(5f,8f,8f,Color.parseColor("#80000000"))
        paintValueRect.color = Color.BLACK
        paintValueRect.setShadowLayer(5f,8f,8f,Color.parseColor("#80000000"))
        // The distance text is slightly larger when boolCms is false, in which case drawValue
        // shows a bare number without a unit.
        paintValueText1.textSize = if(SplashScreen.boolCms) size.x * 0.040f else size.x *  0.046f
        paintValueText1.color = Color.parseColor("#6abbf7")
        paintValueText1.textAlign = Paint.Align.CENTER
        paintValueText1.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    /**
     * Returns the point 0.935 jack radii from the given ball centre along the line towards
     * sCenterJack, which is the ball's edge facing the jack at the radius drawPositions uses for
     * its circles. acos gives an angle in 0..π from the x offset only, so the sign is restored
     * from the y comparison. Example: jack (100,100), ball (100,150), jackRadius 10: base 0, rad
     * π/2 negated to −π/2 since 150 ≥ 100, giving (100, 140.65). When acos yields NaN, as for a
     * ball exactly on the jack, the jack centre is returned.
     */
    private fun calcRealContact(bCentreX : Double,bCentreY : Double) : PointF {
        val valueModule : Float = sqrt(((sCenterJack.x - bCentreX).pow(2)).toFloat() + ((sCenterJack.y - bCentreY).pow(2)).toFloat())

        val base : Float = sCenterJack.x - bCentreX.toFloat()
        val height : Double = CameraXScene.jackRadius * 1.87

        var rad : Double = acos(base / valueModule).toDouble()

        if(!(bCentreY < sCenterJack.y)) rad = -rad

        val value = (bCentreX + cos(rad).toFloat() * (height / 2)).toFloat()
        val value1 = (bCentreY + sin(rad).toFloat() * (height / 2)).toFloat()

        return if(value.isNaN()) PointF(sCenterJack.x, sCenterJack.y) else PointF(value, value1)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // isReady stays false until the image is loaded and its size and scale are known.
        if (!isReady) {
            return
        }
        if (!this.firstInit) {
            initialise()
        }
        // View positions are recomputed on every frame because scale and centre move during
        // animations.
        sourceToViewCoord(sCenterJack,vCenterJack)
        sourceToViewCoord(sCenterArrow,vCenterArrow)
        sourceToViewCoord(sCenterBall,vCenterBall)
        if(this.updateStatus)
            drawPositions(canvas)
        drawArrow(canvas)
        drawReticle(canvas)
        drawValue(canvas)
        // Requesting the next frame unconditionally drives the crosshair countdown and lets the
        // arrow track scale animations.
        invalidate()
    }

    /**
     * Zooms to six times the minimum scale, centred on the contact point, over 600 ms; touches
     * cannot interrupt the animation.
     */
    private fun firstZoom() {
        animateScaleAndCenter(this.minScale * 6f, sCenterArrow)?.withDuration(600)?.withInterruptible(false)?.start()
    }

    private fun drawArrow(canvas: Canvas) {
        // The arrow is built in view pixels along p = (px, py), the vector from the jack to the
        // contact point. width is a fraction of p chosen so that width·|p| equals
        // 0.012·scale·sWidth pixels, and width·py and width·px give perpendicular offsets of that
        // size. Example: with scale 1, sWidth 1000 and |p| = 200, width is 0.06, so the head base
        // sits 36 px back from the contact point with a half-width of 12 px.
        val px = vCenterArrow.x - vCenterJack.x
        val py = vCenterArrow.y - vCenterJack.y
        val width = (0.012f /  sqrt((px * px) + (py * py))) * this.scale  * this.sWidth
        pathLine.reset() ; pathPerpendicular.reset()
        pathArrow.reset(); pathArrowBlack.reset()

        // The shaft starts at the midpoint of the two head base corners, jack + (1 − 3·width)·p,
        // and runs back to the jack centre.
        pathLine.moveTo((((vCenterJack.x + ((1 - (3 * width)) * px) - (width * py)) + (vCenterJack.x + ((1 - (3 * width)) * px) + (width * py))) / 2),
                        (((vCenterJack.y + ((1 - (3 * width)) * py) + (width * px)) + (vCenterJack.y + ((1 - (3 * width)) * py) - (width * px))) / 2)
        )
        pathLine.lineTo(vCenterJack.x, vCenterJack.y)
        pathLine.close()

        // A short bar across the arrow near its tip, with a half-length twice the head's
        // half-width.
        pathPerpendicular.moveTo((vCenterJack.x + ((1 - (10 / 96f) * width) * px) - (2 * width * py)),
                                 (vCenterJack.y + ((1 - (10 / 96f) * width) * py) + (2 * width * px)))
        pathPerpendicular.lineTo((vCenterJack.x + ((1 - (10 / 96f) * width) * px) + (2 * width * py)),
                                 (vCenterJack.y + ((1 - (10 / 96f) * width) * py) - (2 * width * px)))
        pathPerpendicular.close()

        // The tip stops just short of the contact point; the same triangle is filled red and then
        // outlined in black.
        pathArrowBlack.moveTo((vCenterJack.x + ((1 - (0.04608333f * width)) * px)), vCenterJack.y + ((1 - (0.04608333f * width)) * py))
        pathArrowBlack.lineTo(vCenterJack.x + ((1 - (3 * width)) * px) - (width * py), vCenterJack.y + ((1 - (3 * width)) * py) + (width * px))
        pathArrowBlack.lineTo(vCenterJack.x + ((1 - (3 * width)) * px) + (width * py), vCenterJack.y + ((1 - (3 * width)) * py) - (width * px))
        pathArrowBlack.close()

        pathArrow.moveTo(vCenterJack.x + ((1 - (0.04608333f * width)) * px), vCenterJack.y + ((1 - (0.04608333f * width)) * py))
        pathArrow.lineTo(vCenterJack.x + ((1 - (3 * width)) * px) - (width * py), vCenterJack.y + ((1 - (3 * width)) * py) + (width * px))
        pathArrow.lineTo(vCenterJack.x + ((1 - (3 * width)) * px) + (width * py), vCenterJack.y + ((1 - (3 * width)) * py) - (width * px))
        pathArrow.close()

        // Stroke widths follow scale, so lines thicken as the view zooms in.
        paintLine.strokeWidth = (0.007f * this.scale * this.sWidth)
        paintPerpendicular.strokeWidth = (0.0025f * this.scale  * this.sWidth)
        paintArrowBlack.strokeWidth = (0.00035f * this.scale * this.sWidth)
        paint.strokeWidth = 1f
        // Later paths paint over earlier ones, so this order decides what overlaps what.
        canvas.drawPath(pathPerpendicular,paintPerpendicular)
        canvas.drawPath(pathArrow, paint)
        canvas.drawPath(pathArrowBlack,paintArrowBlack)
        canvas.drawPath(pathLine,paintLine)

        // The number is drawn with the stroke paint first and the fill paint second, so the fill
        // sits inside an outline. The baseline is lowered by half a jack radius to centre the
        // digits on the ball.
        if(SplashScreen.boolPosition) {
            paintText1.textSize = (1.5f * this.scale * CameraXScene.jackRadius)
            paintText2.textSize = (1.5f * this.scale * CameraXScene.jackRadius)
            canvas.drawText((position + 1).toString(), vCenterBall.x, vCenterBall.y + (0.5f * this.scale * CameraXScene.jackRadius), paintText2)
            canvas.drawText((position + 1).toString(), vCenterBall.x, vCenterBall.y + (0.5f * this.scale * CameraXScene.jackRadius), paintText1)
        }
    }

    /**
     * Ranks all balls by distance to the jack. It repeatedly picks the nearest remaining ball from
     * a copy of CameraXScene.ballsCenter and slots the moved ball in front of the first one
     * farther away; on a tie the stored ball comes first. If the moved ball is farther than all of
     * them, or the list is empty, it is appended, so position ranges from 0 to the number of
     * stored balls. Example: with stored distances 30 and 80 and the moved ball at 50, 30 is taken
     * first, then 50 < 80 inserts the moved ball, so position is 1 and it shows as 2.
     */
    private fun drawPositions(canvas: Canvas) {
        val ballsfinal = mutableListOf<PointF>()

        val ballsToOrder = mutableListOf<PointF>()
        ballsToOrder.addAll(CameraXScene.ballsCenter)
        var i = 0 ; var check = 0
        while(ballsToOrder.size > 0) {
            var distance = 0.0 ; var j = 0 ; var pos = 0
            for(points in ballsToOrder) {
                val distToJack = sqrt(((CameraXScene.jackCenter.x - points.x).toDouble().pow(2) + (CameraXScene.jackCenter.y - points.y).toDouble().pow(2)))
                if(j == 0 || distToJack < distance) {
                    distance = distToJack ; pos = j
                }
                j ++
            }
            // check records that the moved ball has been placed. Nothing is removed in that pass,
            // so the next pass picks the same nearest ball again.
            if(check == 0 && sqrt(((CameraXScene.jackCenter.x - sCenterBall.x).toDouble().pow(2) + (CameraXScene.jackCenter.y - sCenterBall.y).toDouble().pow(2)
                        )) < distance) {
                position = i
                i ++
                ballsfinal.add(sCenterBall)
                check = 1
            }
            else {
                ballsfinal.add(ballsToOrder[pos]) ; i ++
                ballsToOrder.remove(ballsToOrder[pos])
            }
        }
        if(check == 0) {
            position = i
            ballsfinal.add(sCenterBall)
        }

        // Every ball except the moved one is drawn as a translucent circle with an outline and its
        // rank; drawArrow draws the moved ball's number instead.
        for((i,pos) in ballsfinal.withIndex()) {
            if (i != position ) {
                val vPointBall = PointF()
                sourceToViewCoord(pos, vPointBall)
                paintText1.textSize = (1.5f * this.scale * CameraXScene.jackRadius)
                paintText2.textSize = (1.5f * this.scale * CameraXScene.jackRadius)
                canvas.drawCircle(vPointBall.x, vPointBall.y, 0.935f * this.scale * CameraXScene.jackRadius, circlePaint)
                canvas.drawCircle(vPointBall.x, vPointBall.y, 0.935f * this.scale * CameraXScene.jackRadius, circlePaint1)
                canvas.drawText((i + 1).toString(), vPointBall.x, vPointBall.y + (0.5f * scale * CameraXScene.jackRadius), paintText2)
                canvas.drawText((i + 1).toString(), vPointBall.x, vPointBall.y + (0.5f * scale * CameraXScene.jackRadius), paintText1)
            }
        }
    }

    /**
     * Draws a crosshair through the view centre while both the drag flag and the countdown are
     * set. When zoomOnTarget sets the countdown to 50 after a drag, the crosshair appears for
     * counter values 50 down to 2. At 1 the flag is cleared, and the next frame zeroes the
     * counter. Without the flag, a pending countdown is zeroed at once.
     */
    private fun drawReticle(canvas: Canvas) {
        if(moveForReticule && reticule > 0) {
            val reticule = Path()
            circleValuePaint.alpha = 120
            reticule.moveTo(0f,this.height / 2f)
            reticule.lineTo(this.width.toFloat(), this.height / 2f)
            reticule.moveTo(this.width / 2f, 0f)
            reticule.lineTo(this.width / 2f, this.height.toFloat())
            canvas.drawPath(reticule, paintReticule)
            this.reticule --
            if(this.reticule == 1f) moveForReticule = false
        }
        else {
            if(this.reticule > 0) this.reticule = 0f
        }
    }

    /**
     * Draws the top-left badge: a yellow disc with the moved ball's rank and a black rounded box
     * with its distance, all sized from the physical screen width.
     */
    private fun drawValue(canvas: Canvas) {
        val size = Point()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(size)

        val resources = this.context.resources
        val metrics = resources.displayMetrics

        // ypixels is 50 units scaled by xdpi over the 160 dpi baseline, plus one; adding 50 dp
        // gives the height the badge must stay below. If the view's top (this.y) is higher than
        // that, the badge is pushed down by the difference. Example: xdpi 480 and density 3 give
        // 151 + 150 = 301, so a view at y 100 gets a yvalueAdd of 201.
        val ypixels = floor((metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * 50.0f)).toInt() + 1

        val ypixelsTitle = ypixels +TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, metrics).toInt()

        yvalueAdd = if(ypixelsTitle.toFloat() > this.y) (ypixelsTitle.toFloat() - this.y).toInt() else 0

        circleValuePaint.alpha = 255
        canvas.drawCircle(size.x * 0.05f,  yvalueAdd + (size.x * 0.05f), size.x * 0.030f, circleValuePaint)
        canvas.drawCircle(size.x * 0.05f, yvalueAdd + (size.x * 0.05f), size.x * 0.030f, circleValuePaint1)
        canvas.drawText((position + 1).toString(), size.x * 0.05f, yvalueAdd + (size.x * 0.065f), paintValueText)
        canvas.drawRoundRect(size.x * 0.1f,  yvalueAdd + (size.x * 0.02f), size.x * 0.35f, yvalueAdd + (size.x * 0.08f), size.x * 0.015f, size.x * 0.015f, paintValueRect)

        val devCountry = this.context.resources.configuration.locale.country.toUpperCase()

        // The distance is measured in source pixels from the jack to the contact point, so zooming
        // does not change it, and each branch rounds to two decimals via ×100, roundToLong and
        // /100. With boolCms, the distance is divided by half a jack radius and then multiplied by
        // 1.5 for "cm", or by 0.5905511811023622 with an inch mark when the locale country is US.
        // Example: a distance of 100 with jackRadius 20 gives 100·1.5/10 = 15.0 cm.
        if(SplashScreen.boolCms) {
            if (devCountry == "US")
                canvas.drawText(
                    ((sqrt((sCenterArrow.x - sCenterJack.x).toDouble().pow(2) + (sCenterArrow.y - sCenterJack.y).toDouble().pow(2)) * 0.5905511811023622 / (CameraXScene.jackRadius * 0.5) * 100).roundToLong() / 100f).toString() + " \"",
                    size.x * 0.225f,  yvalueAdd + (size.x * 0.065f), paintValueText1
            )
            else
                canvas.drawText(
                    ((sqrt((sCenterArrow.x - sCenterJack.x).toDouble().pow(2) + (sCenterArrow.y - sCenterJack.y).toDouble().pow(2)) * 1.5 / (CameraXScene.jackRadius * 0.5) * 100).roundToLong() / 100f).toString() + " cm",
                    size.x * 0.225f,  yvalueAdd + (size.x * 0.065f), paintValueText1
                )
        }
        else
            canvas.drawText(
                    ((sqrt((sCenterArrow.x - sCenterJack.x).toDouble().pow(2) + (sCenterArrow.y - sCenterJack.y).toDouble().pow(2)) * 10).roundToLong() / 100f).toString(),
                    size.x * 0.225f,
                    yvalueAdd + (size.x * 0.065f),
                    paintValueText1
            )
    }

    /**
     * Counts the pointers that are down. For a single finger, it moves the ball by half the
     * finger's travel converted to source pixels and then recomputes the contact point.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        var wasHandled = false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mPtr ++
                wasHandled = true
            }
            MotionEvent.ACTION_MOVE -> {
                if (mPtr == 1) {
                    moveForReticule = true
                    val X = event.getX(0).toInt()
                    val Y = event.getY(0).toInt()
                    // The integer area divided by 18000 sets a jump tolerance. A move farther than
                    // this from the last position, such as the first move of a new touch, only
                    // updates centerXOld and centerYOld. Example: 1080×1920 gives 115 px, and at
                    // scale 3 a 30 px finger move shifts the ball by 30 / 6 = 5 source pixels.
                    val distDraggable =  (this.width * this.height) / 18000
                    if(X > centerXOld - distDraggable && X < centerXOld + distDraggable && Y > centerYOld - distDraggable && Y < centerYOld + distDraggable) {
                        sCenterBall.set(sCenterBall.x + (X - centerXOld) / (2 * this.scale),
                        sCenterBall.y + (Y - centerYOld) / (2 * this.scale)
                        )
                        sCenterArrow.set(calcRealContact(sCenterBall.x.toDouble(), sCenterBall.y.toDouble()))
                    }
                    centerXOld = X
                    centerYOld = Y
                    invalidate()
                }
                wasHandled = true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                mPtr ++
                wasHandled = true
            }
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                mPtr --
                wasHandled = true
            }
            MotionEvent.ACTION_CANCEL -> {
                mPtr = 0
                wasHandled = true
            }
        }
        // Reports each listed action as consumed, even if the base view ignores it.
        return super.onTouchEvent(event) || wasHandled
    }

    /**
     * Zooms back to the minimum scale centred on the image. After the same 500 ms it stores the
     * ball and its contact point, reopens SelectBall and closes this screen without a transition
     * animation.
     */
    fun resizeOrigin() {
        animateScaleAndCenter(this.minScale, PointF((this.sWidth / 2).toFloat(), (this.sHeight / 2).toFloat()))
            ?.withDuration(500)?.withInterruptible(false)?.start()

        postOnAnimationDelayed({
            // stopUpdate comes first so that drawPositions cannot run while the moved ball is
            // already in CameraXScene.ballsCenter.
            stopUpdate()
            CameraXScene.ballsCenter.add(sCenterBall); CameraXScene.arrowsCenter.add(calcRealContact(sCenterBall.x.toDouble(), sCenterBall.y.toDouble()))
            context.startActivity(Intent(context, SelectBall::class.java))
            (context as Activity).finish()
            (context as Activity).overridePendingTransition(0,0)
        }, 500)
    }

    /**
     * Adds zoomValue to the current scale, centred on the contact point, and highlights
     * zoomMoreButton for positive values or zoomMinusButton otherwise until the 500 ms animation
     * ends. The context must be an Activity that holds both buttons.
     */
    fun zoomOnTarget(zoomValue : Float) {
        if(!zoomInProgess) {
            zoomInProgess = true
            if(zoomValue > 0) {
                (context as Activity).findViewById<ImageButton>(R.id.zoomMoreButton).setImageResource(R.drawable.zoominblackround)
                (context as Activity).findViewById<ImageButton>(R.id.zoomMoreButton).setBackgroundResource(R.drawable.border_home_pressed)
            }
            else {
                (context as Activity).findViewById<ImageButton>(R.id.zoomMinusButton).setImageResource(R.drawable.zoomoutblackround)
                (context as Activity).findViewById<ImageButton>(R.id.zoomMinusButton).setBackgroundResource(R.drawable.border_home_pressed)
            }
            animateScaleAndCenter(this.scale + zoomValue, PointF(sCenterArrow.x, sCenterArrow.y))
                ?.withDuration(500)?.withInterruptible(false)?.start()
            postOnAnimationDelayed({
                zoomInProgess = false
                if(zoomValue > 0) {
                    (context as Activity).findViewById<ImageButton>(R.id.zoomMoreButton).setImageResource(R.drawable.zoominwhiteround)
                    (context as Activity).findViewById<ImageButton>(R.id.zoomMoreButton).setBackgroundResource(R.drawable.border_home)
                }
                else {
                    (context as Activity).findViewById<ImageButton>(R.id.zoomMinusButton).setImageResource(R.drawable.zoomoutwhiteround)
                    (context as Activity).findViewById<ImageButton>(R.id.zoomMinusButton).setBackgroundResource(R.drawable.border_home)
                }
            }, 500)
            // Starts the crosshair countdown that drawReticle uses.
            reticule = 50f
        }
    }

    /**
     * Freezes the ranking: position keeps its last value while drawArrow and drawValue go on
     * drawing.
     */
    fun stopUpdate() { updateStatus = false }

}
