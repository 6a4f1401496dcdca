/*
 * Displays the captured photo in a JackView and lets the user resize the jack before leaving the
 * screen. onCreate shows the bright or original bitmap from CameraXScene, depending on
 * SplashScreen.boolBright. It then sizes the bars and buttons from the screen's horizontal dpi,
 * picks one of two layouts from the screen's aspect, loads the banner ad and wires the zoom and
 * seek bar controls. Moving the seek bar rewrites CameraXScene.jackRadius and recomputes each
 * CameraXScene.ballsCenter entry from the arrowsCenter entry at the same index. upBrightness swaps
 * bitmaps while keeping zoom and center, and runBallScene restores window brightness only once.
 */
package com.welravel.bowlometer.cameraAll.adjust

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PointF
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
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.davemorrissey.labs.subscaleview.ImageSource
import com.welravel.bowlometer.R
import com.welravel.bowlometer.addMob.App
import com.welravel.bowlometer.cameraAll.CameraXScene
import com.welravel.bowlometer.cameraAll.ScreenshotScene
import com.welravel.bowlometer.cameraAll.views.JackView
import com.welravel.bowlometer.menu.SplashScreen

import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class AdjustJack : AppCompatActivity() {

    /**
     * Set in onCreate before the first loadAd call; onResume depends on it already being assigned.
     */
    private lateinit var app: App
    /**
     * Window brightness read before any override, so runBallScene can put it back.
     */
    private var initialBright =0f
    /**
     * Guards runBallScene so only the first call changes the button, brightness and image size.
     */
    private var tookAllready = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the activity theme provides no action bar.
        supportActionBar!!.hide()
        setContentView(R.layout.activity_adjust_jack)

        // Display the photo in a special view
        val imageView = findViewById<JackView>(R.id.pictureView)

        // Both bitmaps must already be set by CameraXScene; a null one throws here.
        val bitmapToDisplay = if (SplashScreen.boolBright) CameraXScene.bitmapBright!!
                              else CameraXScene.bitmapOrigin!!

        imageView.setImage(ImageSource.cachedBitmap(bitmapToDisplay))

        findViewById<ImageButton>(R.id.brightButton).setImageResource(if (SplashScreen.boolBright) R.drawable.lightblackround
        else R.drawable.lightwhiteround)
        findViewById<ImageButton>(R.id.brightButton).setBackgroundResource(if (SplashScreen.boolBright) R.drawable.border_home_pressed
        else R.drawable.border_home)



        // Show the bonus picture
        findViewById<ImageView>(R.id.rewardIcon).setImageResource(SplashScreen.rewardIcons[SplashScreen.rewardNb])


        //___ # Calc all sizes wit real size of phone ___________________
        // Get device's real size
        val displaySize = android.graphics.Point()
        val wm = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The real size includes system bars, so the height checks below work on the full physical
        // screen.
        wm.defaultDisplay.getRealSize(displaySize)

        // Ratio of horizontal dpi to the 160 dpi baseline, e.g. 420 xdpi gives 2.625.
        val rapportReal = resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT

        val maxHeightPx= 50*rapportReal        // height of onscreen display for buttons controlers and advertisement
        // Always rounds up by at least one pixel: 50 × 2.625 = 131.25 becomes 132.
        val iMaxHeightPx =( floor(maxHeightPx)+1).toInt()

        // set the height of the menu container
        val menuContainer =findViewById<LinearLayout>(R.id.linearLayout)
        menuContainer.layoutParams.height =iMaxHeightPx

        // ___ # set height of the buttons
        val zoomMinusButton     = findViewById<ImageButton>(R.id.zoomMinusButton)   // moins button
        zoomMinusButton.layoutParams.height     = iMaxHeightPx
        zoomMinusButton.layoutParams.width      = iMaxHeightPx

        val zoomMoreButton      = findViewById<ImageButton>(R.id.zoomMoreButton)   // plus button
        zoomMoreButton.layoutParams.height      = iMaxHeightPx
        zoomMoreButton.layoutParams.width       = iMaxHeightPx

        val okButton            = findViewById<Button>(R.id.okButton)               // ok button
        okButton.layoutParams.height            = iMaxHeightPx

        val brightButton        = findViewById<ImageButton>(R.id.brightButton)      // brigt button
        brightButton.layoutParams.height        = iMaxHeightPx
        brightButton.layoutParams.width         = iMaxHeightPx
        val exitButton          = findViewById<ImageButton>(R.id.exitButton)        // exit button
        exitButton.layoutParams.height          = iMaxHeightPx
        exitButton.layoutParams.width           = iMaxHeightPx

        // big height of the advertisement banner
        val sizeAdd = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90F, this.resources.displayMetrics).toInt()  // add big height

        // small height of the advertisement banner
        val iSmallAdHeightPx =TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50F, this.resources.displayMetrics).toInt()
        val menuHeightPx=56*rapportReal
        val iMenuHeightPx =(floor(menuHeightPx)+1).toInt()
        // Replaces the height set above, so the menu ends up 56 scaled units tall: 56 × 2.625 =
        // 147 becomes 148.
        menuContainer.layoutParams.height =iMenuHeightPx

        // Integer division, so 1920/1080 gives 1 and takes this branch, while 2400/1080 gives 2
        // and takes the tall branch.
        if(displaySize.y/displaySize.x < 2){

            val titleContainer =findViewById<ConstraintLayout>(R.id.constrainTitle)
            // Room for the small banner plus one bar, e.g. 131 + 132 = 263 px at density 2.625.
            titleContainer.layoutParams.height = iSmallAdHeightPx + iMaxHeightPx


            val titleLayout = findViewById<TextView>(R.id.titleBooble)
            titleLayout.layoutParams.height = iMaxHeightPx   // set title height

            val bannerContainer = findViewById<LinearLayout>(R.id.bannerView)
            bannerContainer.layoutParams.height = iSmallAdHeightPx

            val instruction = findViewById<TextView>(R.id.instruction)
            instruction.layoutParams.height = iMaxHeightPx
            instruction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F)// set text size of instruction


            val params = findViewById<LinearLayout>(R.id.bannerView).layoutParams as ConstraintLayout.LayoutParams
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET
            // Pins the banner to the top of the title container instead of below another view, so
            // it overlaps the title area.
            params.topToTop = findViewById<ConstraintLayout>(R.id.constrainTitle).id
            findViewById<LinearLayout>(R.id.bannerView).requestLayout()

            // INVISIBLE hides the banner but keeps its space in the layout.
            if (SplashScreen.rewardNb > 0) findViewById<LinearLayout>(R.id.bannerView).visibility =
                View.INVISIBLE
        } else {                                    // tall format screen
            val titleLayout = findViewById<TextView>(R.id.titleBooble)
            titleLayout.layoutParams.height = iMaxHeightPx 

            val maxAdHeightPx = 52 * rapportReal

            val iMaxAdHeightPx = (floor(maxAdHeightPx) + 1). toInt()

            // adjust height of advertisement banner definition with calculated variables
            if (displaySize.y - (iMaxHeightPx*2 + displaySize.x*4/3 + iMaxAdHeightPx + iMenuHeightPx)  > sizeAdd) { // max height available for the ad banner
                val bannerContainer = findViewById<LinearLayout>(R.id.bannerView)
                bannerContainer.layoutParams.height = sizeAdd  // big add heigt
            }else{   // heigt is not enought for add big format
                val bannerContainer = findViewById<LinearLayout>(R.id.bannerView)
                bannerContainer.layoutParams.height = iSmallAdHeightPx    // small add height
            }

            // max height
            val instruction = findViewById<TextView>(R.id.instruction)
            instruction.layoutParams.height =iMaxHeightPx

            val params = findViewById<LinearLayout>(R.id.linearLayout).layoutParams as ConstraintLayout.LayoutParams
            params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            // On tall screens the menu is placed under the picture rather than at the bottom of
            // the parent.
            params.topToBottom = findViewById<JackView>(R.id.pictureView).id
            findViewById<LinearLayout>(R.id.linearLayout).requestLayout()
        }

        // hide reward icon
        if(SplashScreen.rewardNb == 0) findViewById<ImageView>(R.id.rewardIcon).visibility = View.INVISIBLE


        // -------   Google Ad Mob --------
        app = application as App
        app.loadAd(findViewById<LinearLayout>(R.id.bannerView))


        //_ SET Seekbar control
        val seekBar = findViewById<SeekBar>(R.id.seekBar)
        val lp = seekBar.layoutParams
        // Integer math gives three fifths of the width: 1080/5×3 = 648.
        lp.width = displaySize.x/5*3
        seekBar.layoutParams = lp

        // always at center
        findViewById<SeekBar>(R.id.seekBar).progress = 50

        // The listener is attached after progress is set to 50, so that initial value produces no
        // callback.
        seekBar.setOnSeekBarChangeListener(SeekBarListener())



        //________ iniitialise brightness info
        // set 100% brightness on full screen
        initialBright = window.attributes.screenBrightness
        // BRIGHTNESS_OVERRIDE_FULL is 1.0, the maximum window brightness.
        if(SplashScreen.boolMaxBright) window.attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL


        // Handler for zoom - button
        findViewById<ImageButton>(R.id.zoomMinusButton).setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                return when (event.actionMasked) {
                    // Acts only on ACTION_DOWN, passing minus half the current scale. Returning
                    // true consumes the press; any other action returns false.
                    MotionEvent.ACTION_DOWN -> {findViewById<JackView>(R.id.pictureView).zoomOnTarget(findViewById<JackView>(R.id.pictureView).scale * (- 0.5f))
                        true }
                    else -> false
                }
            }
        })

        // Handler for zoom + button
        findViewById<ImageButton>(R.id.zoomMoreButton).setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                return when (event.actionMasked) {
                    // Same as the minus button, but passes plus half the current scale.
                    MotionEvent.ACTION_DOWN -> {findViewById<JackView>(R.id.pictureView).zoomOnTarget(findViewById<JackView>(R.id.pictureView).scale * 0.5f)
                        true }
                    else -> false
                }
            }
        })

    }

    override fun onResume(){
        // Reloads the banner each time the activity returns to the foreground.
        app.loadAd(findViewById<LinearLayout>(R.id.bannerView))
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }


    fun upBrightness(view: View) {
        // The if expression's result becomes the new flag: true when switching to the bright
        // bitmap, false when switching back.
        SplashScreen.boolBright = if(!SplashScreen.boolBright) {
            // Scale and center are read before setImage so the same view can be reapplied to the
            // new bitmap.
            val lastScale = findViewById<JackView>(R.id.pictureView).scale
            val lastCenter = findViewById<JackView>(R.id.pictureView).center
            findViewById<JackView>(R.id.pictureView).setImage(ImageSource.cachedBitmap(CameraXScene.bitmapBright!!))
            findViewById<ImageButton>(R.id.brightButton).setImageResource(R.drawable.lightblackround)
            findViewById<ImageButton>(R.id.brightButton).setBackgroundResource(R.drawable.border_home_pressed)

            // Restore the previous zoom and center
            findViewById<JackView>(R.id.pictureView).animateScaleAndCenter(lastScale, lastCenter)?.withDuration(1)?.start()

            true
        } else {
            val lastScale = findViewById<JackView>(R.id.pictureView).scale
            val lastCenter = findViewById<JackView>(R.id.pictureView).center
            findViewById<JackView>(R.id.pictureView).setImage(ImageSource.cachedBitmap(CameraXScene.bitmapOrigin!!))
            findViewById<ImageButton>(R.id.brightButton).setImageResource(R.drawable.lightwhiteround)
            findViewById<ImageButton>(R.id.brightButton).setBackgroundResource(R.drawable.border_home)

            // Restore the previous zoom and center
            findViewById<JackView>(R.id.pictureView).animateScaleAndCenter(lastScale, lastCenter)?.withDuration(1)?.start()

            false
        }
    }


    fun runScreenshotScreen(view: View) {
        val myIntent = Intent(this, ScreenshotScene::class.java)
        startActivity(myIntent)
        // Finishing keeps this activity off the back stack, and (0, 0) turns off the transition
        // animation.
        finish()
        overridePendingTransition(0, 0)
    }


    fun runBallScene(view: View) {
        if (!tookAllready) {
            tookAllready = true

            // show ok button as pressed
            findViewById<Button>(R.id.okButton).setBackgroundResource(R.drawable.border_ok_pressed)
            findViewById<Button>(R.id.okButton).setTextColor(Color.WHITE)

            // set brightness back to original value
            window.attributes.apply { screenBrightness = initialBright }
            // Assigning the attributes back to the window is what applies the changed brightness.
            window.attributes = window.attributes

            ///resize to origin size
            findViewById<JackView>(R.id.pictureView).resizeOrigin()
        }
    }


    /**
     * Behaves like runScreenshotScreen instead of simply closing the activity.
     */
    override fun onBackPressed() {
        val myIntent = Intent(this, ScreenshotScene::class.java)

        startActivity(myIntent)
        finish()
        overridePendingTransition(0, 0)

    }


    inner class SeekBarListener : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(p0: SeekBar?, progress: Int, fromUser: Boolean) {
            // With a radius of 0 nothing happens. The first change only records the current radius
            // as the base value.
            if(!status && CameraXScene.jackRadius != 0f){
                status = true
                initialValue = CameraXScene.jackRadius
            } else if(status && CameraXScene.jackRadius != 0f){
                // Integer division truncates toward zero, so progress 70 gives +10, progress 49
                // gives 0 and progress 0 gives −25.
                val newJackSize = initialValue + (progress - 50)/2
                // A result of 0 or less falls back to the base, e.g. base 20 at progress 0 gives
                // −5, so the radius stays 20.
                CameraXScene.jackRadius = if(newJackSize <= 0 ) initialValue else newJackSize

                positionBalls()
            }
        }
        override fun onStartTrackingTouch(p0: SeekBar?) {

        }
        override fun onStopTrackingTouch(p0: SeekBar?) {
            status = false
            // Moving back to 50 can fire onProgressChanged while status is false, which makes the
            // current radius the base for the next drag.
            p0!!.progress = 50
        }

        /**
         * Returns the arrow point moved away from sFirstCenter by jackRadius × 0.935. beta is the
         * direction from the arrow point toward sFirstCenter, with its sign taken from the
         * vertical order. For example, with sFirstCenter (100,100), arrow (100,60) and radius 20:
         * beta is π/2 and the result is (100, 41.3).
         */
        private fun calcRealCenter(bCentreX: Double, bCentreY: Double): PointF{
                val newRadius = sqrt((findViewById<JackView>(R.id.pictureView).sFirstCenter.x - bCentreX).pow(2.0) .toFloat() + (findViewById<JackView>(R.id.pictureView).sFirstCenter.y - bCentreY).pow(2.0).toFloat())
            val newXCenter = findViewById<JackView>(R.id.pictureView).sFirstCenter.x -  bCentreX.toFloat()

            val newRadiusMoins = (CameraXScene.jackRadius *  1.87)
            val newRadius2 = (newRadiusMoins /2)

                // If the two points coincide, 0/0 gives NaN, acos stays NaN and the check below
                // returns sFirstCenter instead.
                var beta = acos(newXCenter/newRadius)
                beta = if (bCentreY < findViewById<JackView>(R.id.pictureView).sFirstCenter.y)  beta.toFloat()
                else beta.toFloat() * -1

                val newXCircleCenter = (bCentreX - cos(beta).toDouble() * newRadius2).toFloat()
                val newYCircleCenter = (bCentreY - sin(beta).toDouble() * newRadius2).toFloat()

                // test non valid result with acos NaN
                return if (newXCircleCenter.isNaN()) PointF(findViewById<JackView>(R.id.pictureView).sFirstCenter.x, findViewById<JackView>(R.id.pictureView).sFirstCenter.y)
                else PointF(newXCircleCenter, newYCircleCenter)
        }

        /**
         * Radius that seek bar offsets are added to, captured when a drag begins.
         */
        private var initialValue = 0F
        /**
         * True once initialValue holds the base radius for the current drag.
         */
        private var status: Boolean = false

        private fun positionBalls(){
            // Reads arrowsCenter at each index of ballsCenter, so arrowsCenter must hold at least
            // as many entries.
            for (i in 0 until CameraXScene.ballsCenter.size){   //balls colored rectangle position
                CameraXScene.ballsCenter[i] = calcRealCenter(CameraXScene.arrowsCenter[i].x.toDouble(), CameraXScene.arrowsCenter[i].y.toDouble())
            }
        }
    }
}
