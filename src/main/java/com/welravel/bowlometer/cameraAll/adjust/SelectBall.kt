/*
 * Shows the captured picture in a SelectView, sorts the shared ball and arrow lists by distance
 * from the jack, sizes the controls and banner from the screen, and loads a banner ad. It reads
 * its data from the CameraXScene companion (bitmaps, jackCenter, ballsCenter, arrowsCenter) and
 * from the SplashScreen flags boolBright and rewardNb. onCreate does the work in order: image,
 * sorting, redirects, layout, then the ad. The camera and home handlers empty the ball lists
 * before leaving. The zoom handler and back both finish this screen.
 */
package com.welravel.bowlometer.cameraAll.adjust

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.PointF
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
import com.welravel.bowlometer.cameraAll.CameraXScene
import com.welravel.bowlometer.cameraAll.CameraXScene.Companion.arrowsCenter
import com.welravel.bowlometer.cameraAll.CameraXScene.Companion.ballsCenter
import com.welravel.bowlometer.cameraAll.CameraXScene.Companion.bitmapBright
import com.welravel.bowlometer.cameraAll.CameraXScene.Companion.bitmapOrigin
import com.welravel.bowlometer.cameraAll.CameraXScene.Companion.jackCenter
import com.welravel.bowlometer.cameraAll.ZoomScene
import com.welravel.bowlometer.cameraAll.views.SelectView
import com.welravel.bowlometer.menu.HomeScreen
import com.welravel.bowlometer.menu.SplashScreen
import com.welravel.bowlometer.menu.SplashScreen.Companion.rewardIcons

import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Screen where the picture is shown with balls ordered from nearest to farthest from the jack.
 */
class SelectBall : AppCompatActivity() {

    /**
     * Where we manage the addMod app
     */
    private lateinit var app: App

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the theme gives this activity no action bar.
        supportActionBar!!.hide()
        setContentView(R.layout.activity_select_ball)

        val pictureBall = findViewById<SelectView>(R.id.pictureBall)

        // The !! throws if the chosen bitmap was never set; the pick follows boolBright so the
        // image matches the button state set just below.
        val bitmap = if (SplashScreen.boolBright) bitmapBright!! else bitmapOrigin!!
        pictureBall.setImage(ImageSource.cachedBitmap(bitmap))

        findViewById<ImageButton>(R.id.brightButton1).setImageResource(
            if (SplashScreen.boolBright) R.drawable.lightblackround else
                R.drawable.lightwhiteround
        )

        findViewById<ImageButton>(R.id.brightButton1).setBackgroundResource(
            if (SplashScreen.boolBright) R.drawable.border_home_pressed else
                R.drawable.border_home
        )

        // Sorting happens on every onCreate, so the lists are already ordered when SelectView
        // draws them.
        orderBalls()

        // rewardNb is used as an index even when it is 0, so rewardIcons needs an entry at index
        // 0.
        findViewById<ImageView>(R.id.rewardIcon).setImageResource(rewardIcons[SplashScreen.rewardNb])

        // Neither flag is reset here and this activity is not finished, so the rest of onCreate
        // still runs; if both flags are true, both screens are started.
        if (runCamera) {
            val intent = Intent(this, CameraXScene::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
        }

        if (runHome) {
            val intent = Intent(this, HomeScreen::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
        }

        // Defines the layout size according to the size of the screen.
        val size = Point()
        val wm = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getRealSize(size)
        // Scale is the horizontal dpi relative to 160; for example, an xdpi of 320 gives a scale
        // of 2.
        val scale = resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT

        // Height of button
        val buttonHeight = scale * 50f
        // The value is floored and then 1 is added, so it always rounds up by one pixel; with a
        // scale of 2, 100f becomes 101 px.
        val buttonSize = floor(buttonHeight.toDouble()).toInt() + 1
        var targetSize: Int

        // Place all buttons in a right scale
        findViewById<LinearLayout>(R.id.linearLayout).layoutParams.height = buttonSize
        findViewById<ImageButton>(R.id.optionButton2).layoutParams.height = buttonSize
        findViewById<ImageButton>(R.id.optionButton2).layoutParams.width = buttonSize
        findViewById<ImageButton>(R.id.brightButton1).layoutParams.height = buttonSize
        findViewById<ImageButton>(R.id.brightButton1).layoutParams.width = buttonSize
        findViewById<ImageButton>(R.id.infoButton).layoutParams.height = buttonSize
        findViewById<ImageButton>(R.id.infoButton).layoutParams.width = buttonSize
        findViewById<ImageButton>(R.id.rotationButton).layoutParams.height = buttonSize
        findViewById<ImageButton>(R.id.rotationButton).layoutParams.width = buttonSize

        // BANNER
        targetSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90f, resources.displayMetrics).toInt()
        val bannerSizeAd = 52f * scale
        val menuHeight = 56f * scale
        // This overrides the button-height value set above; with a scale of 2, 112f becomes 113
        // px.
        findViewById<LinearLayout>(R.id.linearLayout).layoutParams.height = floor(menuHeight.toDouble()).toInt() + 1

        // Integer division truncates, so 1920x1080 gives 1 and takes this branch, while 2340x1080
        // gives 2 and takes the other one.
        if (size.y / size.x < 2) {
            // The title block holds the banner and the title
            findViewById<ConstraintLayout>(R.id.constrainTitle).layoutParams.height =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    50f,
                    resources.displayMetrics
                ).toInt() + buttonSize
            findViewById<TextView>(R.id.titleBooble).layoutParams.height = buttonSize
            findViewById<LinearLayout>(R.id.bannerView).layoutParams.height =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    50f,
                    resources.displayMetrics
                ).toInt()
            findViewById<TextView>(R.id.instruction).layoutParams.height = buttonSize
            findViewById<TextView>(R.id.instruction).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)

            // The banner should be at top the title
            val bannerParams =
                findViewById<LinearLayout>(R.id.bannerView).layoutParams as ConstraintLayout.LayoutParams
            // The banner's top is moved from below another view to the top of the title block;
            // requestLayout makes the new constraint take effect.
            bannerParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
            bannerParams.topToTop = findViewById<ConstraintLayout>(R.id.constrainTitle).id
            findViewById<LinearLayout>(R.id.bannerView).requestLayout()
            // Hide the banner when a reward is active
            if (SplashScreen.rewardNb > 0) {
                // INVISIBLE keeps the space reserved, and the ad is still loaded into the view
                // below.
                findViewById<LinearLayout>(R.id.bannerView).visibility = View.INVISIBLE
            }
        } else {
            // Title and button have all the same size
            findViewById<TextView>(R.id.titleBooble).layoutParams.height = buttonSize
            // Defines the banner size depending on the resulting value
            if ((size.y - (buttonSize * 2 + (4 * size.x) / 3 + floor(bannerSizeAd.toDouble()).toInt() + 1 + floor(
                    menuHeight.toDouble()
                ).toInt() + 1)) > targetSize
            ) {
                findViewById<LinearLayout>(R.id.bannerView).layoutParams.height = targetSize
            } else {
                // Falls back to a 50 dp banner when the leftover space is not more than
                // targetSize.
                findViewById<LinearLayout>(R.id.bannerView).layoutParams.height =
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        50f,
                        resources.displayMetrics
                    ).toInt()
            }
            findViewById<TextView>(R.id.instruction).layoutParams.height = buttonSize

            // The menu should be below the picture
            val menuParams =
                findViewById<LinearLayout>(R.id.linearLayout).layoutParams as ConstraintLayout.LayoutParams
            // The menu is unhooked from the parent's bottom and placed right under the picture.
            menuParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            menuParams.topToBottom = findViewById<View>(R.id.pictureBall).id
            findViewById<LinearLayout>(R.id.linearLayout).requestLayout()
        }

        if (SplashScreen.rewardNb == 0) {
            // With no reward, the icon loaded above is hidden.
            findViewById<ImageView>(R.id.rewardIcon).visibility = View.INVISIBLE
        }

        // The cast throws if the application class is not App.
        app = application as App
        // onResume runs after onCreate, so on first start loadAd is called twice.
        app.loadAd(findViewById<LinearLayout>(R.id.bannerView))

    }

    /**
     * Sorts the balls (and their arrows) by distance to the jack, nearest first
     */
    private fun orderBalls() {
        // Selection sort into new lists; each pass of the while loop moves one ball and its arrow,
        // so arrowsCenter must have an entry for every ball index.
        val copyBallsCenter = ArrayList<PointF>()
        val copyArrowsCenter = ArrayList<PointF>()
        while (ballsCenter.size > 0) {
            var result = 0.0
            var check = false
            var indice = 0
            // The first ball always seeds the minimum through check, and strict < keeps the
            // earlier index on ties; for a jack at (0,0), the balls (3,4) at distance 5 and (1,1)
            // at about 1.41 end up as (1,1) then (3,4).
            for ((i, center) in ballsCenter.withIndex()) {
                val distance: Double = sqrt(
                    (jackCenter.x - center.x).toDouble().pow(2.0) +
                            (jackCenter.y - center.y).toDouble().pow(2.0)
                )
                if (!check || distance < result) {
                    indice = i
                    result = distance
                }
                check = true
            }
            copyBallsCenter.add(ballsCenter[indice])
            copyArrowsCenter.add(arrowsCenter[indice])
            ballsCenter.remove(ballsCenter[indice])
            arrowsCenter.remove(arrowsCenter[indice])
        }
        // The companion lists are replaced by the new ones, and the old list objects are left
        // empty.
        ballsCenter = copyBallsCenter
        arrowsCenter = copyArrowsCenter
    }

    /**
     * Reload the banner ad
     */
    override fun onResume() {
        // Reloads the ad before the super call each time the screen comes back.
        app.loadAd(findViewById<LinearLayout>(R.id.bannerView))
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Go back to the camera page
     */
    fun runCameraScene(view: View) {
        // Both lists are emptied and the jack hidden, so the next capture starts with no balls.
        ballsCenter.clear()
        arrowsCenter.clear()
        findViewById<SelectView>(R.id.pictureBall).showJack = false
        val intent = Intent(this, CameraXScene::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
    }

    /**
     * Toggle between the bright and the original picture
     */
    fun upBrightness(view: View) {
        // The value of the if expression becomes the new flag, and each branch sets the icon,
        // background and image that match it.
        SplashScreen.boolBright = if (!SplashScreen.boolBright) {
            findViewById<ImageButton>(R.id.brightButton1).setImageResource(R.drawable.lightblackround)
            findViewById<ImageButton>(R.id.brightButton1).setBackgroundResource(R.drawable.border_home_pressed)
            findViewById<SelectView>(R.id.pictureBall).setImage(ImageSource.cachedBitmap(bitmapBright!!))
            true
        } else {
            findViewById<ImageButton>(R.id.brightButton1).setImageResource(R.drawable.lightwhiteround)
            findViewById<ImageButton>(R.id.brightButton1).setBackgroundResource(R.drawable.border_home)
            findViewById<SelectView>(R.id.pictureBall).setImage(ImageSource.cachedBitmap(bitmapOrigin!!))
            false
        }
    }

    /**
     * Go to the menu page
     */
    fun runHomeScreen(view: View) {
        ballsCenter.clear()
        arrowsCenter.clear()
        findViewById<SelectView>(R.id.pictureBall).showJack = false
        val intent = Intent(this, HomeScreen::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
    }

    /**
     * Go to the Zoom page
     */
    fun runZoomScreen(view: View) {
        val intent = Intent(this, ZoomScene::class.java)
        // The key "isJack" is passed as false; finishing removes this screen from the back stack,
        // and (0,0) disables the transition animation.
        intent.putExtra("isJack", false)
        startActivity(intent)
        finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Go to the adjust jack page
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // Back always opens AdjustJack instead of the previous screen; super is not called, which
        // is why the lint check is suppressed.
        val intent = Intent(this, AdjustJack::class.java)
        startActivity(intent)
        finish()
        overridePendingTransition(0, 0)
    }

    // Static state shared with other screens
    companion object {
        /**
         * Read once in onCreate to jump straight to the camera or home screen.
         */
        var runCamera = false
        var runHome = false
        var eventBall = PointF()
    }
}
