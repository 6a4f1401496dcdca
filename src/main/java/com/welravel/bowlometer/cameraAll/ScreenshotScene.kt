/*
 * Shows the photo taken by CameraXScene in a ScreenshotView, lets the user switch between the
 * original and the brightened bitmap, and routes to the camera, home and zoom screens. onCreate
 * sizes the buttons from the screen's horizontal dpi. It then picks a normal or tall layout from
 * the screen's height-to-width ratio and sizes or hides the banner to match, before asking App to
 * load an ad into it. The brightness choice lives in SplashScreen.boolBright, so it is shared with
 * other screens and read again on the next onCreate. CameraXScene's bitmaps must be set before
 * this activity starts.
 */
package com.welravel.bowlometer.cameraAll

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.davemorrissey.labs.subscaleview.ImageSource
import com.welravel.bowlometer.R
import com.welravel.bowlometer.addMob.App
import com.welravel.bowlometer.cameraAll.views.ScreenshotView
import com.welravel.bowlometer.menu.HomeScreen
import com.welravel.bowlometer.menu.SplashScreen
import org.opencv.android.OpenCVLoader
import kotlin.math.floor

class ScreenshotScene:AppCompatActivity(){

    private lateinit var app: App

    /**
     * Kept in the companion, so a single set of these values is shared by every instance and
     * reachable without one.
     */
    companion object{
        var xEvent:Float = 0.0f
        var yEvent:Float = 0.0f
        var rEvent:Float = 0.0f
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads OpenCV's native libraries before the screen is built.
        OpenCVLoader.initDebug()
        setContentView(R.layout.activity_screenshot_scene)
        // Chooses the bright or the original bitmap by the shared flag; the !! throws if
        // CameraXScene has not set the chosen bitmap yet.
        findViewById<ScreenshotView>(R.id.pictureView).setImage(ImageSource.cachedBitmap(if(SplashScreen.boolBright) CameraXScene.bitmapBright!! else CameraXScene.bitmapOrigin!!))
        // Icon and background mirror the flag so they agree with the picture shown; upBrightness
        // keeps all three in step afterwards.
        findViewById<ImageButton>(R.id.brightButton).setImageResource(if(SplashScreen.boolBright) R.drawable.lightblackround else R.drawable.lightwhiteround)
        findViewById<ImageButton>(R.id.brightButton).setBackgroundResource(if(SplashScreen.boolBright) R.drawable.border_home_pressed else R.drawable.border_home)
        // rewardNb indexes rewardIcons, so it has to lie within that array's range.
        findViewById<ImageView>(R.id.rewardIcon).setImageResource(SplashScreen.rewardIcons[SplashScreen.rewardNb])
        val size = Point()
        (applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(size)
        // Button side in pixels is the horizontal dpi over 160, scaled by 50, floored, plus one;
        // with xdpi 420, 50 * 2.625 = 131.25 gives 132.
        val btnSize = floor(50 * (resources.displayMetrics.xdpi/DisplayMetrics.DENSITY_DEFAULT)).toInt() + 1
        findViewById<LinearLayout>(R.id.linearLayout).layoutParams.height = btnSize
        findViewById<ImageButton>(R.id.optionButton2).layoutParams.height = btnSize
        findViewById<ImageButton>(R.id.optionButton2).layoutParams.width = btnSize
        findViewById<ImageButton>(R.id.brightButton).layoutParams.height = btnSize
        findViewById<ImageButton>(R.id.brightButton).layoutParams.width = btnSize
        findViewById<ImageButton>(R.id.infoButton).layoutParams.height = btnSize
        findViewById<ImageButton>(R.id.infoButton).layoutParams.width = btnSize
        findViewById<ImageButton>(R.id.rotationButton).layoutParams.height = btnSize
        findViewById<ImageButton>(R.id.rotationButton).layoutParams.width = btnSize

        // Banner heights of 90 and 50 dp are converted with the display density; at density 2.625
        // they become 236 and 131 pixels.
        val adHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90f, resources.displayMetrics).toInt()
        val adSmall = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
        // Bottom bar height on the same scale as btnSize; xdpi 420 gives floor(147) + 1 = 148.
        val tbutton = floor(56 * (resources.displayMetrics.xdpi/DisplayMetrics.DENSITY_DEFAULT)).toInt() + 1

        // Being set after the line that gave it btnSize, this is the height the bar keeps.
        findViewById<LinearLayout>(R.id.linearLayout).layoutParams.height = tbutton
        // check if it is a normal phone or a tall phone
        if (size.y/size.x < 2){
            // normal phone
            findViewById<ConstraintLayout>(R.id.constrainTitle).layoutParams.height = adSmall+btnSize
            // Reached when size.y / size.x, as integer division, is below 2: 1080x1920 gives 1 and
            // comes here, while 1080x2340 gives 2 and takes the tall branch. The title block is
            // made tall enough for one small banner plus one button row.
            findViewById<TextView>(R.id.titleBooble).layoutParams.height = btnSize
            findViewById<LinearLayout>(R.id.bannerView).layoutParams.height = adSmall
            findViewById<TextView>(R.id.instruction).layoutParams.height = btnSize
            findViewById<TextView>(R.id.instruction).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            // Clearing topToBottom and setting topToTop pins the banner's top to the title block's
            // top; requestLayout makes the changed constraints take effect.
            val param = findViewById<LinearLayout>(R.id.bannerView).layoutParams
            (param as ConstraintLayout.LayoutParams).topToBottom = ConstraintLayout.LayoutParams.UNSET
            param.topToTop = findViewById<ConstraintLayout>(R.id.constrainTitle).id
            findViewById<LinearLayout>(R.id.bannerView).requestLayout()
            // With a reward the banner is hidden but keeps its space, since an INVISIBLE view
            // still takes part in layout.
            if (SplashScreen.rewardNb > 0) findViewById<LinearLayout>(R.id.bannerView).visibility = View.INVISIBLE
        }
        else {
            // tall phone
            findViewById<TextView>(R.id.titleBooble).layoutParams.height = btnSize

            // adjust ad height according the phone size
            if (size.y-(btnSize * 2 + size.x * 4/3 + floor(52 * (resources.displayMetrics.xdpi/DisplayMetrics.DENSITY_DEFAULT)).toInt() + 1 + tbutton) > adHeight)
                // The 90 dp banner is used only when the height left after two button rows, a
                // picture four thirds of the width tall, a 52-unit dpi-scaled gap and the bottom
                // bar exceeds it. With 1080x2340, xdpi 420 and density 2.625: 2340 - (264 + 1440 +
                // 137 + 148) = 351 > 236, so the large banner is chosen.
                findViewById<LinearLayout>(R.id.bannerView).layoutParams.height = adHeight
            else findViewById<LinearLayout>(R.id.bannerView).layoutParams.height = adSmall

            findViewById<TextView>(R.id.instruction).layoutParams.height = btnSize
            // The bottom bar stops being anchored to the parent's bottom and is placed directly
            // below the picture instead.
            val param = findViewById<LinearLayout>(R.id.linearLayout).layoutParams
            (param as ConstraintLayout.LayoutParams).bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            param.topToBottom = findViewById<ScreenshotView>(R.id.pictureView).id
            findViewById<LinearLayout>(R.id.linearLayout).requestLayout()
        }

        // if there's no reward then hide the star icon
        if (SplashScreen.rewardNb == 0) findViewById<ImageView>(R.id.rewardIcon).visibility = View.INVISIBLE

        // initialize ads
        app = application as App
        // Hands the banner container to App, which does the ad loading.
        app.loadAd(findViewById(R.id.bannerView))
    }

    /**
     * Asks App for a banner each time the activity comes to the foreground, which includes the
     * first start right after onCreate.
     */
    override fun onResume() {
        // load banner when back to screen
        app.loadAd(findViewById(R.id.bannerView))
        super.onResume()
    }

    override fun onStart() {

        super.onStart()
    }

    /**
     * Opens the camera screen without finishing this one, so this activity stays on the back stack
     * beneath it.
     */
    fun runCameraScene(view: View) {
        startActivity(Intent(this, CameraXScene::class.java))
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
    }

    /**
     * Flips the shared brightness flag, taking the new value from whichever branch runs, and swaps
     * icon, background and picture to match. The flag outlives this activity, so onCreate restores
     * the same state next time.
     */
    fun upBrightness(view: View) {
        SplashScreen.boolBright = if(!SplashScreen.boolBright){
            findViewById<ImageButton>(R.id.brightButton).setImageResource(R.drawable.lightblackround)
            findViewById<ImageButton>(R.id.brightButton).setBackgroundResource(R.drawable.border_home_pressed)
            findViewById<ScreenshotView>(R.id.pictureView).setImage(ImageSource.cachedBitmap(CameraXScene.bitmapBright!!))
            true
        } else {
            findViewById<ImageButton>(R.id.brightButton).setImageResource(R.drawable.lightwhiteround)
            findViewById<ImageButton>(R.id.brightButton).setBackgroundResource(R.drawable.border_home)
            findViewById<ScreenshotView>(R.id.pictureView).setImage(ImageSource.cachedBitmap(CameraXScene.bitmapOrigin!!))
            false
        }
    }

    /**
     * Goes to HomeScreen and leaves this activity on the back stack.
     */
    fun runHomeScreen(view: View) {
        startActivity(Intent(this@ScreenshotScene, HomeScreen::class.java))
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
    }

    fun runZoomScreen(view: View) {
        val intent = Intent(this@ScreenshotScene, ZoomScene::class.java)
        // isJack tells ZoomScene to hide the jack marker and to come back here instead of going to
        // SelectBall.
        intent.putExtra("isJack", true)
        startActivity(intent)
        // Finished because ZoomScene starts a fresh ScreenshotScene when it is left; the 0, 0
        // transition removes the animation.
        finish()
        overridePendingTransition(0, 0)
    }

    /**
     * super is not called, so instead of closing, back starts CameraXScene on top and this
     * activity stays behind it.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, CameraXScene::class.java))
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
    }
}
