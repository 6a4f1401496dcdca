/*
 * Shows a captured ball picture in a zoomable BallView so the user can adjust it before
 * confirming. onCreate picks the bright or original bitmap from CameraXScene according to the
 * shared SplashScreen.boolBright flag, sizes the buttons from the screen's horizontal dpi, and
 * lays out the title, banner and menu one way for screens with a height-to-width ratio under 2 and
 * another way for taller ones. It then loads the banner ad and wires the two zoom buttons. Screen
 * brightness may be forced to full on entry and is restored from initialBright when the OK button
 * handler runs; upBrightness, runSelectBallScene and runBallScene take a View, the signature of
 * click handlers.
 */
package com.welravel.bowlometer.cameraAll.adjust

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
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
import com.welravel.bowlometer.cameraAll.views.BallView
import com.welravel.bowlometer.menu.SplashScreen

class AdjustBall : AppCompatActivity() {

    /**
     * Window brightness read in onCreate before any override, so runBallScene can put it back; a
     * value of -1 means the window follows the system brightness.
     */
    private var initialBright = 0f
    /**
     * Latches after the first runBallScene call and is never reset, so only one press per activity
     * instance has an effect.
     */
    private var tookAllready = false
    /**
     * Assigned in onCreate; onResume relies on it, which holds because onResume always runs after
     * onCreate.
     */
    private lateinit var app: App

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The !! throws if the current theme provides no action bar.
        supportActionBar!!.hide()
        setContentView(R.layout.activity_adjust_ball)

        //Set Bitmap Image
        findViewById<BallView>(R.id.pictureBallAdjust).setImage(
            ImageSource.cachedBitmap(
                if (SplashScreen.boolBright) CameraXScene.bitmapBright!!
                else CameraXScene.bitmapOrigin!!
            )
        )

        //Bright icon adjust
        if (SplashScreen.boolBright) {
            // Bright mode shows the dark icon on the pressed border; the else branch shows the
            // light icon on the normal border, and upBrightness keeps the same pairing.
            findViewById<ImageButton>(R.id.brightButton).setImageResource(R.drawable.lightblackround)
            findViewById<ImageButton>(R.id.brightButton)
                .setBackgroundResource(R.drawable.border_home_pressed)
        }else{
            findViewById<ImageButton>(R.id.brightButton).setImageResource(R.drawable.lightwhiteround)
            findViewById<ImageButton>(R.id.brightButton)
                .setBackgroundResource(R.drawable.border_home)
        }

        //Set Reward icon
        findViewById<ImageView>(R.id.rewardIcon)
            .setImageResource(SplashScreen.rewardIcons[SplashScreen.rewardNb])

        //Buttons adjust
        val displaySize = Point()
        val windowManager = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getRealSize(displaySize)
        val density = resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT
        // density is the physical horizontal dpi over 160, not displayMetrics.density; e.g. xdpi
        // 480 gives 3, so buttons are 50*3+1 = 151 px square.
        val sizeSimpleButton = (50f * density).toInt() + 1
        findViewById<LinearLayout>(R.id.linearLayout).layoutParams.height = sizeSimpleButton
        findViewById<ImageButton>(R.id.zoomMinusButton).layoutParams.height = sizeSimpleButton
        findViewById<ImageButton>(R.id.zoomMinusButton).layoutParams.width = sizeSimpleButton
        findViewById<ImageButton>(R.id.zoomMoreButton).layoutParams.height = sizeSimpleButton
        findViewById<ImageButton>(R.id.zoomMoreButton).layoutParams.width = sizeSimpleButton
        findViewById<ImageButton>(R.id.exitButton).layoutParams.height = sizeSimpleButton
        findViewById<ImageButton>(R.id.exitButton).layoutParams.width = sizeSimpleButton
        findViewById<Button>(R.id.okButton).layoutParams.height = sizeSimpleButton
        findViewById<ImageButton>(R.id.brightButton).layoutParams.height = sizeSimpleButton
        findViewById<ImageButton>(R.id.brightButton).layoutParams.width = sizeSimpleButton

        //Banner Ad
        val bannerHeightLargeBanner = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 90F,
            resources.displayMetrics
        ).toInt()
        // The banner heights use the standard dp conversion, so 90 dp and 50 dp become 270 px and
        // 150 px at a density of 3, independent of the xdpi-based button sizes.
        val bannerHeightSmallBanner = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 50F,
            resources.displayMetrics
        ).toInt()

        // With density 3, reducedFont is 157 px and reducedButton 169 px; reducedFont only feeds
        // the space estimate in the tall-screen branch.
        val reducedFont = (52 * density).toInt() + 1
        val reducedButton = (56 * density).toInt() + 1

        findViewById<LinearLayout>(R.id.linearLayout).layoutParams.height = reducedButton
        // Integer division: 1920x1080 gives 1 and takes this branch, while 2340x1080 gives 2 and
        // takes the else branch; a landscape size gives 0 and also lands here.
        if (displaySize.y/displaySize.x < 2) {

            //Title / Banner adjust
            findViewById<ConstraintLayout>(R.id.constrainTitle).layoutParams.height = bannerHeightSmallBanner + sizeSimpleButton
            // On shorter screens the title block is made tall enough for the small banner plus one
            // button row.
            findViewById<TextView>(R.id.titleBooble).layoutParams.height = sizeSimpleButton
            findViewById<LinearLayout>(R.id.bannerView).layoutParams.height = bannerHeightSmallBanner

            //Text adjust
            findViewById<TextView>(R.id.instruction).layoutParams.height = sizeSimpleButton
            // Smaller fixed text size so the instruction fits the reduced height on these screens.
            findViewById<TextView>(R.id.instruction).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F)

            //Link Banner Ad and title vertical
            val lp = findViewById<LinearLayout>(R.id.bannerView).layoutParams as ConstraintLayout.LayoutParams
            // Detaching the banner from below the title and pinning its top to the title's top
            // makes it sit inside the enlarged title block; requestLayout applies the changed
            // params.
            lp.topToBottom = ConstraintLayout.LayoutParams.UNSET
            lp.topToTop = findViewById<ConstraintLayout>(R.id.constrainTitle).id
            findViewById<LinearLayout>(R.id.bannerView).requestLayout()
            // INVISIBLE keeps the banner's space, so the layout is the same whether or not it is
            // hidden; the ad is still loaded later.
            if (SplashScreen.rewardNb > 0) findViewById<LinearLayout>(R.id.bannerView).visibility =
                View.INVISIBLE

        } else {

            findViewById<TextView>(R.id.titleBooble).layoutParams.height = sizeSimpleButton
            // Estimated picture height at a 4:3 ratio; e.g. 1080 wide gives 1440, and currentSize
            // = 1440 + 2*151 + 157 + 169 = 2068.
            val titleBannerSize = displaySize.x * 4 /3
            val currentSize = titleBannerSize + sizeSimpleButton*2 + reducedFont + reducedButton
            // With 2340 px of height the leftover is 272 px, more than the 270 px large banner, so
            // the 90 dp banner is used; otherwise the 50 dp one.
            if ((displaySize.y - currentSize) > bannerHeightLargeBanner){
                findViewById<LinearLayout>(R.id.bannerView).layoutParams.height = bannerHeightLargeBanner
            }else{
                findViewById<LinearLayout>(R.id.bannerView).layoutParams.height = bannerHeightSmallBanner
            }

            //Text adjust
            findViewById<TextView>(R.id.instruction).layoutParams.height = sizeSimpleButton

            //Link Menu below Image
            val lp = findViewById<LinearLayout>(R.id.linearLayout).layoutParams as ConstraintLayout.LayoutParams
            // The menu bar is freed from the parent's bottom and placed directly under the
            // picture.
            lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            lp.topToBottom = findViewById<BallView>(R.id.pictureBallAdjust).id
            findViewById<LinearLayout>(R.id.linearLayout).requestLayout()


        }

        //hide Reward Icon
        if (SplashScreen.rewardNb == 0) findViewById<ImageView>(R.id.rewardIcon).visibility = View.INVISIBLE

        //Load banner ad
        app = application as App
        // onResume calls loadAd again, so on first start it runs twice in a row.
        app.loadAd(findViewById(R.id.bannerView))

        //Adjust brightness screen and program brightness scene
        initialBright = window.attributes.screenBrightness
        // initialBright is read on the line before so the saved value is the one before this
        // override; BRIGHTNESS_OVERRIDE_FULL is 1.0.
        if (SplashScreen.boolMaxBright) window.attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL


        //Adjust source image and button zoom
        val zoomMinusButton = findViewById<ImageButton>(R.id.zoomMinusButton)
        // Acts once on press (ACTION_DOWN) and consumes it; other actions return false, so holding
        // the button does not repeat. The step scales with the current zoom, e.g. scale 2 passes
        // -1.
        val touchListenerZoomMin = object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        findViewById<BallView>(R.id.pictureBallAdjust).zoomOnTarget(-.5f * findViewById<BallView>(R.id.pictureBallAdjust).scale)
                        return true
                    }
                }
                return false
            }
        }

        zoomMinusButton.setOnTouchListener(touchListenerZoomMin)

        val zoomMoreButton = findViewById<ImageButton>(R.id.zoomMoreButton)
        // Same as the minus button with a positive step, e.g. scale 2 passes +1.
        val touchListenerZoomMore = object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        findViewById<BallView>(R.id.pictureBallAdjust).zoomOnTarget(.5f * findViewById<BallView>(R.id.pictureBallAdjust).scale)
                        return true
                    }
                }
                return false
            }
        }
        zoomMoreButton.setOnTouchListener(touchListenerZoomMore)
    }

    override fun onResume() {
        // The ad is requested again on every resume, before super.onResume.
        app.loadAd(findViewById(R.id.bannerView))
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }



    /**
     * Toggle the picture between the brighter version and the natural one
     */

    fun upBrightness(view: View) {
        // The flag lives in SplashScreen, so the choice also decides which bitmap the next
        // AdjustBall opens with.
        if (SplashScreen.boolBright) {
            // Scale and center are captured before setImage and re-applied with a 1 ms animation
            // so swapping bitmaps keeps the user's current framing; the ?. chain simply does
            // nothing if no animation builder is returned.
            var currentScale = findViewById<BallView>(R.id.pictureBallAdjust).scale
            var currentCenter = findViewById<BallView>(R.id.pictureBallAdjust).center
            findViewById<ImageButton>(R.id.brightButton).setImageResource(R.drawable.lightwhiteround)
            findViewById<ImageButton>(R.id.brightButton)
                .setBackgroundResource(R.drawable.border_home)
            findViewById<BallView>(R.id.pictureBallAdjust).setImage(
                ImageSource.cachedBitmap(
                    CameraXScene.bitmapOrigin!!
                )
            )
            findViewById<BallView>(R.id.pictureBallAdjust).animateScaleAndCenter(
                currentScale,
                currentCenter
            )?.withDuration(1)?.start()
            // Flipped only after the swap; the !! on the bitmap throws first if CameraXScene holds
            // none.
            SplashScreen.boolBright = false
        } else {
            var currentScale = findViewById<BallView>(R.id.pictureBallAdjust).scale
            var currentCenter = findViewById<BallView>(R.id.pictureBallAdjust).center
            findViewById<ImageButton>(R.id.brightButton).setImageResource(R.drawable.lightblackround)
            findViewById<ImageButton>(R.id.brightButton)
                .setBackgroundResource(R.drawable.border_home_pressed)
            findViewById<BallView>(R.id.pictureBallAdjust).setImage(
                ImageSource.cachedBitmap(
                    CameraXScene.bitmapBright!!
                )
            )
            findViewById<BallView>(R.id.pictureBallAdjust).animateScaleAndCenter(
                currentScale,
                currentCenter
            )?.withDuration(1)?.start()
            // Mirror of the branch above, switching to the bright bitmap and pressed icon.
            SplashScreen.boolBright = true
        }
    }


    /**
     * Button to choose another image
     */

    fun runSelectBallScene(view: View) {
        // Finishes this activity instead of stacking it, and (0, 0) suppresses the transition
        // animation.
        val mainIntent = Intent(this, SelectBall::class.java)
        this.startActivity(mainIntent)
        this.finish()
        overridePendingTransition(0, 0)
    }


    /**
     * Button to validate picture adjustment
     */

    fun runBallScene(view: View) {
        // Prevents repeated presses from reapplying the pressed style, brightness restore and
        // resize.
        if (!tookAllready) {
            tookAllready = true

            findViewById<Button>(R.id.okButton).setBackgroundResource(R.drawable.border_ok_pressed)
            findViewById<Button>(R.id.okButton).setTextColor(Color.WHITE)

            // Reassigning window.attributes is what pushes the restored brightness to the window;
            // also returns the same params object.
            window.attributes = window.attributes.also {
                it.screenBrightness = initialBright
            }

            // Nothing else happens here after the view's resizeOrigin call; this method starts no
            // activity.
            findViewById<BallView>(R.id.pictureBallAdjust).resizeOrigin()
        }

    }


    /**
     * Function for the button [back] from smartphone
     */

    override fun onBackPressed() {
        // Back always opens SelectBall and finishes this activity, like runSelectBallScene, rather
        // than returning to whatever was below on the stack.
        val mainIntent = Intent(this, SelectBall::class.java)
        this.startActivity(mainIntent)
        this.finish()
        overridePendingTransition(0, 0)
    }


}
