/*
 * Runs the camera screen: CameraX shows a 3:4 preview and can take a still. A rotation-vector
 * listener counts how long the device stays level and then captures on its own; without that
 * sensor, a tap on the overlay captures instead. The overlay draws two circles that shift with the
 * device's tilt. The captured frame is decoded, scaled, rotated and brightened into companion
 * bitmaps, and then the activity opens ScreenshotScene and finishes. startTime, set one second
 * after creation, and a non-null imageCapture, set once startCamera has run, must both be in place
 * before auto-capture can fire.
 */
package com.welravel.bowlometer.cameraAll

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Rational
import android.util.Size
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraX
import androidx.camera.core.FlashMode
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureConfig
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner

import com.welravel.bowlometer.R
import com.welravel.bowlometer.addMob.App
import com.welravel.bowlometer.menu.HomeScreen
import com.welravel.bowlometer.menu.SplashScreen.Companion.boolBright
import com.welravel.bowlometer.menu.SplashScreen.Companion.boolSensi
import com.welravel.bowlometer.menu.SplashScreen.Companion.boolface
import com.welravel.bowlometer.menu.SplashScreen.Companion.rewardIcons
import com.welravel.bowlometer.menu.SplashScreen.Companion.rewardNb
import com.welravel.bowlometer.menu.SplashScreen.Companion.rewardStatus

import kotlinx.android.synthetic.main.activity_camerax.*

import java.util.ArrayList
import java.util.Timer
import kotlin.concurrent.schedule
import kotlin.math.floor

class CameraXScene : AppCompatActivity(), LifecycleOwner, Orientation.Listener {
    companion object{
        /**
         * Companion fields outlive this activity after finish(): bitmapResize holds the 3280x2460
         * scaled frame, bitmapOrigin its copy rotated by 90 degrees, and bitmapBright the
         * brightened copy of that.
         */
        var bitmapResize: Bitmap? = null
        var bitmapOrigin: Bitmap? = null
        var bitmapBright: Bitmap? = null
        var jackRadius: Float = 0f
        var jackCenter = PointF()
        var ballsCenter: ArrayList<PointF> = ArrayList()
        var arrowsCenter: ArrayList<PointF> = ArrayList()
    }
    private var lensFacing: CameraX.LensFacing
    private var startTime: Boolean = false
    private var sensi: Int = 0
    private lateinit var mOrientation: Orientation
    lateinit var canvas: CanvasRotation
    private lateinit var app: App
    private var imageCapture: ImageCapture? = null
    private var boolTmpSensi = boolSensi  //pass value in sensiSwitch views
    private var rotateTimer = 0
    private var photoAllreadyCaptured = false

    init {
        // The lens is the opposite of boolface: if boolface is FRONT the back lens is used, and
        // any other value gives the front lens.
        lensFacing = if (boolface == CameraX.LensFacing.FRONT) CameraX.LensFacing.BACK else CameraX.LensFacing.FRONT
        // The level threshold is compared against ten times pitch and roll, so 20 needs both under
        // 2 in magnitude and 40 needs both under 4.
        sensi = if (boolSensi) 20 else 40
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The Timer thread fires once after 1000 ms. Until then startTime is false, so no
        // orientation reading counts toward rotateTimer.
        Timer("SettingUp", false).schedule(1000){ //delay before transfer screenshot data
            // and prevent double screenshot
            startTime = true
        }

        supportActionBar!!.hide()
        setContentView(R.layout.activity_camerax)

        // mutate() gives this progress bar its own drawable, so the white SRC_IN tint does not
        // reach other users of the shared resource.
        val drawable = progressBar.indeterminateDrawable.mutate()
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        progressBar.progressDrawable = drawable

        sensiSwitch.isChecked = boolTmpSensi

        // post defers startCamera until the texture is attached, because startCamera reads
        // texture.display.
        texture.post { startCamera() }
        texture.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateTransform() }

        mOrientation = Orientation(this)
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // When there is no rotation-vector sensor, the sensitivity controls are hidden and a tap
        // on the overlay becomes the only capture trigger.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null) {
            sensiSwitch.visibility = View.INVISIBLE
            sensiLevel.visibility = View.INVISIBLE
            instruction.text = applicationContext.getString(R.string.no_gyro_instruction)

            viewRotation.setOnClickListener{
                takePicture()
            }

            val dialog = AlertDialog.Builder(ContextThemeWrapper(this, R.style.AppTheme_AlertDialogTheme))
                .setMessage(getString(R.string.no_gyro_popup))
                .setPositiveButton("OK", NoGyroDialogOkListener)
                .create()

            dialog.setOnShowListener(NoGyroDialogShowListener(dialog))
            dialog.show()
        }else {
            mOrientation.startListening(this)
        }

        jackRadius = 0f
        val paint = Paint()
        paint.color = Color.parseColor("#FEC409")
        paint.style = Paint.Style.FILL
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.XOR)
        canvas = CanvasRotation(this,paint)
        viewRotation.addView(canvas)

        rewardIcon.setImageResource(rewardIcons[rewardNb])

        val realSize = Point()
        val wm = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getRealSize(realSize)

        // Density comes from the physical horizontal dpi divided by 160, not from the logical
        // density. For example, xdpi 480 gives 3.0, and intSizeXSmall is 1 + floor(150) = 151 px.
        val density = resources.displayMetrics.xdpi/DisplayMetrics.DENSITY_DEFAULT

        val intSizeXSmall = 1+floor (50 * density).toInt()

        linearLayout2.layoutParams.height = intSizeXSmall
        exitButton.layoutParams.height = intSizeXSmall
        exitButton.layoutParams.width = intSizeXSmall

        val intBanner = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90f, resources.displayMetrics).toInt()
        val intXSmall = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
        // With density 3 this is 1 + 168 = 169 px. It replaces the height set for linearLayout2 a
        // few lines above.
        val intButton = 1+floor (56 * density).toInt()
        linearLayout2.layoutParams.height = intButton

        // This is integer division, so 1080x2159 gives 1 and takes the compact branch, while
        // 1080x2160 gives 2. The compact branch pins the banner to the top of the title and hides
        // it while rewards remain.
        if (realSize.y/realSize.x < 2)
        {
            constrainTitle.layoutParams.height = intXSmall + intSizeXSmall
            titleBooble.layoutParams.height = intSizeXSmall
            bannerView.layoutParams.height = intXSmall
            instruction.layoutParams.height = intSizeXSmall
            instruction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            val bannerParams = bannerView.layoutParams as ConstraintLayout.LayoutParams
            bannerParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
            bannerParams.topToTop =
                constrainTitle.id
            bannerView.requestLayout()
            if (rewardNb > 0) bannerView.visibility = View.INVISIBLE
        } else {
            titleBooble.layoutParams.height = intSizeXSmall
            val intTexture = 1+floor (52 * density).toInt()
            // Checks the height left after two small bars, a 4:3 preview as wide as the screen,
            // intTexture and the button row. At 1080x2400 with density 3 (logical density also 3):
            // 2400 - (302 + 1440 + 157 + 169) = 332, which is more than 270, so the 90dp banner is
            // used.
            if (realSize.y-(2*intSizeXSmall + (4*realSize.x/3) + intTexture + intButton) > intBanner) {
                bannerView.layoutParams.height = intBanner
            } else {
                bannerView.layoutParams.height = intXSmall
            }
            instruction.layoutParams.height = intSizeXSmall
            val buttonsParams = linearLayout2.layoutParams as ConstraintLayout.LayoutParams
            buttonsParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            // On tall screens the button row sits directly below the texture instead of at the
            // bottom of the parent.
            buttonsParams.topToBottom =
                constrainTexture.id
            linearLayout2.requestLayout()
        }

        if (rewardNb == 0) rewardIcon.visibility = View.INVISIBLE

        app = application as App
        app.loadAd(bannerView)
    }

    override fun onResume() {
        app.loadAd(bannerView)
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        // Listening starts in onStart and stops in onStop, so tilt updates only arrive while the
        // screen is visible.
        mOrientation.startListening(this)
    }

    override fun onStop() {
        super.onStop()
        mOrientation.stopListening()
    }

    override fun onOrientationChanged(pitch: Float, roll: Float) {
        // Roll beyond ±100 is shifted by 170 toward zero, so 175 becomes 5 and -172 becomes -2.
        // This lets a device near ±180 roll count as level.
        var intRoll = roll
        if (intRoll > 100){
            intRoll -= 170
        }
        else if (intRoll < -100){
            intRoll += 170
        }
        // A reading counts only if pitch and roll are both inside (-sensi, sensi) after scaling by
        // 10. Any reading outside that range resets the run.
        if ((10*pitch) < sensi && 10*pitch > -sensi && 10*intRoll < sensi && 10*intRoll > -sensi && startTime) {
            rotateTimer ++
        }
        else { rotateTimer = 0 }
        // It takes 40 level readings in a row. Listening then stops so that no second capture
        // starts. onError restarts listening.
        if (rotateTimer >= 40 && imageCapture != null) {
            rotateTimer = 0
            takePicture()
            mOrientation.stopListening()
        }
        // The same ×10 values become pixel offsets for the overlay circles.
        canvas.setAttitude(10*pitch, 10*intRoll)
    }

    /**
     * Takes a View so it can serve as a click handler. It updates the live threshold and the
     * shared flag, and stores the choice under "boolSensi" with apply(), which writes
     * asynchronously.
     */
    fun changeSensiLevel(view: View){
        sensi = if (sensiSwitch.isChecked) 20 else 40
        boolTmpSensi = sensiSwitch.isChecked
        boolSensi = boolTmpSensi

        val editor = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
        editor.putBoolean("boolSensi", boolTmpSensi)
        editor.apply()
    }

    /**
     * Opens HomeScreen instead of calling super, so this activity is not finished here.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, HomeScreen::class.java))
        overridePendingTransition(R.anim.from_middle,R.anim.to_middle)
    }

    fun runHomeScreen(view: View) {
        startActivity(Intent(this, HomeScreen::class.java))
        overridePendingTransition(R.anim.from_middle,R.anim.to_middle)
    }

    private fun startCamera() {
        val metrics = DisplayMetrics()
        texture.display.getRealMetrics(metrics)
        // Targets the screen width by four-thirds of it: a 1080 px wide display asks for
        // 1080x1440, matching the 3:4 ratio.
        val screenSize = Size(metrics.widthPixels , metrics.widthPixels * 4 / 3 )
        val screenAspectRatio = Rational(3 , 4)

        // Create configuration object for the viewfinder use case
        val previewConfig = PreviewConfig.Builder().apply {
            setLensFacing(lensFacing)
            setTargetAspectRatio(screenAspectRatio)
            setTargetResolution(screenSize)
        }.build()

        // Build the viewfinder use case
        val preview = Preview(previewConfig)

        // Every time the viewfinder is updated, recompute layout
        preview.setOnPreviewOutputUpdateListener {

            // To update the SurfaceTexture, we have to remove it and re-add it
            val parent = texture.parent as ViewGroup
            // Re-adding at index 0 keeps the texture below the other children in drawing order.
            parent.removeView(texture)
            texture.surfaceTexture = it.surfaceTexture

            parent.addView(texture, 0)
            updateTransform()
        }

        // Create configuration object for the image capture use case
        val imageCaptureConfig = ImageCaptureConfig.Builder().apply {
            setLensFacing(lensFacing)
            setTargetAspectRatio(screenAspectRatio)
            setCaptureMode(ImageCapture.CaptureMode.MIN_LATENCY)
            setFlashMode(FlashMode.AUTO)
        }.build()

        // Build the image capture use case
        imageCapture = ImageCapture(imageCaptureConfig)

        // Bind use cases to lifecycle
        CameraX.bindToLifecycle(this, preview, imageCapture)
    }

    /**
     * Counter-rotates the preview around its center by the display rotation. An unknown rotation
     * value returns early and leaves the transform as it is.
     */
    private fun updateTransform () {
        val matrix = Matrix()
        // Compute the center of the view finder
        val centerX = texture.width / 2f
        val centerY = texture.height / 2f

        val rotationDegrees = when (texture.display.rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> return
        }
        matrix.postRotate(-rotationDegrees.toFloat(), centerX, centerY)
        // Finally, apply transformations to our TextureView
        texture.setTransform(matrix)
    }

    private fun takePicture() {
        progressBar.visibility = View.VISIBLE

        imageCapture!!.takePicture(object : ImageCapture.OnImageCapturedListener() {
            override fun onCaptureSuccess(imageCaptured: ImageProxy?, rotationDegrees: Int) {
                // A success that arrives after one photo was already handled is closed and
                // dropped.
                if (photoAllreadyCaptured) {
                    imageCaptured?.close()
                    return
                }
                val intent = Intent(this@CameraXScene, ScreenshotScene::class.java)
                // use() closes the proxy when the block exits, including through the early returns
                // below.
                imageCaptured.use {
                    if (it == null)
                        return

                    val image = imageProxyToBitmap(it)

                    if (image == null)
                        return
                    photoAllreadyCaptured = true
                    // Any frame is stretched to a fixed 3280x2460 without filtering. The rotation
                    // then turns it into 2460x3280: 90 degrees when boolface is FRONT, and -90
                    // otherwise.
                    bitmapResize = Bitmap.createScaledBitmap(image, 3280, 2460, false)

                    val matrix = Matrix()
                    matrix.postRotate(if (boolface == CameraX.LensFacing.FRONT) 90f else -90f)

                    bitmapOrigin = Bitmap.createBitmap(bitmapResize!!, 0, 0, 3280, 2460, matrix, true)


                    if (rewardNb > 0) {
                        // Each photo uses up one reward, and the count is saved under "intReward".
                        // The photo that brings it to zero is flagged with the "lastPicture"
                        // extra.
                        rewardNb --
                        val editor = getSharedPreferences(
                            "MyPrefsFile",
                            Context.MODE_PRIVATE
                        ).edit()
                        editor.putInt("intReward", rewardNb)
                        editor.apply()
                        if (rewardNb == 0) intent.putExtra("lastPicture", true)
                    }
                    // This runs whenever the count is zero after a capture, including when it was
                    // already zero beforehand.
                    if (rewardNb == 0) rewardStatus = false

                    //Brightening filter
                    val array = floatArrayOf(
                        1f, 0f, 0f, 0f, 50f,
                        0f, 1f, 0f, 0f, 50f,
                        0f, 0f, 1f, 0f, 50f,
                        0f, 0f, 0f, 1f, 0f
                    )

                    val matrixColor = ColorMatrix(array)
                    val widthColor = bitmapOrigin!!.width
                    val heightColor = bitmapOrigin!!.height

                    val resultColor = Bitmap.createBitmap(widthColor, heightColor, bitmapOrigin!!.config)

                    val canvasColor = Canvas(resultColor)
                    val paintColor = Paint()

                    paintColor.colorFilter = ColorMatrixColorFilter(matrixColor)
                    canvasColor.drawBitmap(bitmapOrigin!!, 0f, 0f, paintColor)

                    bitmapBright = resultColor

                    boolBright = false

                   // The transition is disabled, and finish() removes this screen so Back does not
                   // return to it.
                   startActivity(intent)
                   overridePendingTransition(0,0)
                   finish()
                }
            }
            override fun onError(
                error: ImageCapture.UseCaseError,
                message: String,
                exc: Throwable?
            ) {
                // Hides the spinner and resumes tilt listening so that auto-capture can try again.
                progressBar.visibility = View.INVISIBLE
                mOrientation.startListening(this@CameraXScene)
            }
        })
    }

    /**
     * Treats the bytes of the first plane as one encoded image for BitmapFactory. get() moves the
     * buffer's position to the end, so a second call on the same proxy would read no bytes.
     * RGB_565 uses two bytes per pixel and has no alpha.
     */
    private fun imageProxyToBitmap(image: ImageProxy): Bitmap {
        val proxyBuffer = image.planes[0].buffer

        val bytes = ByteArray(proxyBuffer.remaining())

        proxyBuffer.get(bytes)
        val bmpFactoryOptions = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bmpFactoryOptions)
    }

    /**
     * A level indicator that draws two filled circles mirrored about the view center. As pitch and
     * roll approach zero, the circles converge.
     */
    inner class CanvasRotation(context: Context, paint: Paint) : View(context) {
        private var pitch = 0f
        private var roll = 0f
        private var paint:Paint = paint
        private val paintClean = Paint()
        private var timeBitmap: Bitmap? = null
        private var timeCanvas: Canvas? = null

        // real display size, filled on the first draw
        private val size= Point(0,0)

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // The offscreen ARGB bitmap is created once, at the view's size on the first draw, and
            // cleared to transparent before every frame. This gives the XOR paint a transparent
            // layer to combine against.
            if (timeCanvas == null) {
                timeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                timeCanvas = Canvas(timeBitmap!!)
                timeCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            } else {
                timeCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            }
            // Reads the real display size once and reuses it. The radius is width / 3.5, for
            // example about 308.6 px on a 1080 px wide screen.
            if (size.x == 0) {
                val wm = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                wm.defaultDisplay.getRealSize(size)
            }

            timeCanvas!!.drawCircle(width / 2f + roll , height / 2f + pitch , size.x / 3.5f,  paint)
            // The second circle is drawn in XOR over the first, so where they overlap the pixels
            // turn transparent.
            timeCanvas!!.drawCircle(width / 2f - roll , height / 2f - pitch , size.x / 3.5f,  paint)
            canvas.drawBitmap(timeBitmap!!, 0f, 0f, paintClean)
            // Invalidating inside onDraw schedules another frame, so the view keeps redrawing
            // continuously.
            invalidate()
        }

        /**
         * Stores the latest offsets and requests a redraw. onOrientationChanged calls this on
         * every reading.
         */
        fun setAttitude(newPitch: Float, newRoll: Float) {
            pitch = newPitch
            roll = newRoll
            invalidate()
        }
    }

}
