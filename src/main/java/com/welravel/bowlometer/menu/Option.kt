/*
 * Runs the settings screen, whose switches mirror the shared flags in SplashScreen's companion and
 * whose handlers write each change back to that companion and to "MyPrefsFile" so it survives a
 * restart. onCreate also builds an ad consent form, sizes the title, banner and return button from
 * the real screen size and density, and hands the banner to App. Leaving, by button or back key,
 * starts HomeScreen with "SansPub" set to true.
 */
package com.welravel.bowlometer.menu

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentStatus
import com.welravel.bowlometer.R
import com.welravel.bowlometer.addMob.App
import com.welravel.bowlometer.menu.SplashScreen.Companion.boolCms
import com.welravel.bowlometer.menu.SplashScreen.Companion.boolMaxBright
import com.welravel.bowlometer.menu.SplashScreen.Companion.boolPosition
import com.welravel.bowlometer.menu.SplashScreen.Companion.boolSensi
import com.welravel.bowlometer.menu.SplashScreen.Companion.rewardIcons
import com.welravel.bowlometer.menu.SplashScreen.Companion.rewardNb

import kotlinx.android.synthetic.main.activity_option.*

import java.net.URL

class Option : AppCompatActivity() {
    /**
     * Built in onCreate and read through !! in showConsentForm, so it must be assigned before the
     * loaded callback calls that method.
     */
    private var form: ConsentForm? = null
    private lateinit var app:App

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.hide()
        setContentView(R.layout.activity_option)

        // rewardNb indexes rewardIcons directly, so it has to stay within 0..10, the eleven
        // entries of that array.
        rewardIcon.setImageResource(rewardIcons[rewardNb])

        var privacyUrl =  URL("http://privacy.example/bowlometer/")
        form = ConsentForm.Builder(this, privacyUrl)
                .withListener(object : ConsentFormListener() {
                    override fun onConsentFormLoaded() {
                        showConsentForm()
                    }

                    override fun onConsentFormOpened() {}

                    override fun onConsentFormClosed(
                        consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {
                        // Comparing with true treats a null answer as false, so only an explicit
                        // ad-free choice opens the store page, whose id is this package name with
                        // "Premium" appended.
                        if(userPrefersAdFree == true){
                            val uri = Uri.parse(
                                "https://play.google.com/store/apps/details?id="
                                        + packageName + "Premium")
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                        }
                    }

                    override fun onConsentFormError(errorDescription: String?) {}
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build()

        // Switches start from the in-memory flags that SplashScreen loaded at startup, not from
        // the preferences file itself.
        if (boolMaxBright) {
            maxBrightSwitch.setChecked(true)
        }
        if (boolPosition) {
            positionSwitch.setChecked(true)
        }
        if (boolSensi) {
            higherSensSwitch.setChecked(true)
        }
        if (boolCms) {
            cmsMesureSwitch.setChecked(true)
            textView8.text = getString(R.string.distances_cms_text_long)
        }

        cmsMesureSwitch.visibility=View.GONE
        textView8.visibility=View.GONE

        val size = Point()
        (applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay.getRealSize(size)
        // Scale factor from horizontal physical dpi against the 160 dpi baseline; at xdpi 480 it
        // is 3.0, giving booButtonHeight floor(150)+1 = 151 px.
        val dpi = resources.displayMetrics.xdpi  / DisplayMetrics.DENSITY_DEFAULT
        val booButtonHeight = Math.floor((50f * dpi).toDouble()).toInt() + 1
        returnHomeButton2.layoutParams.height = booButtonHeight
        // These two banner heights use the display's logical density rather than xdpi, so they can
        // differ from the dpi-based sizes where the two disagree.
        val bannerMinHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 50f,
            resources.displayMetrics
        ).toInt()
        val bannerMaxHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 90f,
            resources.displayMetrics
        ).toInt()
        val maxSize3 = Math.floor((52f * dpi).toDouble()).toInt() + 1
        val returnHomeButtonHeight = Math.floor((56f * dpi).toDouble()).toInt() + 1
        returnHomeButton2.layoutParams.height = returnHomeButtonHeight

        // Integer division: a 1080x1920 screen gives 1 and takes the compact branch, while
        // 1080x2340 gives 2 and the tall branch.
        if (size.y / size.x < 2) {
            constrainTitle.layoutParams.height = bannerMinHeight
            titleBooble.layoutParams.height = booButtonHeight
            bannerView.layoutParams.height = bannerMinHeight
            (bannerView.layoutParams as ConstraintLayout.LayoutParams).topToBottom =
                ConstraintLayout.LayoutParams.UNSET
            (bannerView.layoutParams as ConstraintLayout.LayoutParams).topToTop = titleBooble.id
            bannerView.requestLayout()
            // INVISIBLE hides the banner once the user has any reward but keeps its space in the
            // layout.
            if(rewardNb>0) bannerView.visibility = View.INVISIBLE
        } else {
            titleBooble.layoutParams.height = booButtonHeight
            // Estimated height of everything but the banner: with x 1080 and a 3.0 scale, 1440 +
            // 302 + 157 + 169 = 2068 px.
            val optionScreenContentHeight = size.x * 4 / 3 + booButtonHeight * 2 + maxSize3 + returnHomeButtonHeight
            // With y 2340 that leaves 272 px; against a 90 dp limit of 270 px at density 3 the
            // banner gets its full height, otherwise 50 dp.
            if ((size.y - optionScreenContentHeight) > bannerMaxHeight) {
                bannerView.layoutParams.height = bannerMaxHeight
            } else {
                bannerView.layoutParams.height = bannerMinHeight
            }
            (returnHomeButton2.layoutParams as ConstraintLayout.LayoutParams).bottomToBottom =
                ConstraintLayout.LayoutParams.UNSET
            (returnHomeButton2.layoutParams as ConstraintLayout.LayoutParams).topToBottom =
                constraintLayoutOption.id
            (returnHomeButton2.layoutParams as ConstraintLayout.LayoutParams).topMargin = booButtonHeight
            // The return button is detached from the bottom and placed one title height below the
            // options container; this call applies those in-place edits.
            returnHomeButton2.requestLayout()
        }

        if(rewardNb==0){
            rewardIcon.visibility = View.INVISIBLE
        }

        app=application as App
        app.loadAd(bannerView)
    }

    override fun onResume() {
        // Loads a banner again each time the screen comes to the foreground, including right after
        // onCreate; app is already set because onCreate always runs first.
        app.loadAd(bannerView)
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    fun runConfidential(view:View){
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://privacy.example/bowlometer/")))
    }

    private fun showConsentForm() {
        form!!.show()
    }

    fun runHomeScreen(view: View){
        val homeIntent =  Intent(this, HomeScreen::class.java)
        // HomeScreen receives "SansPub" set to true, and this activity is not finished here.
        homeIntent.putExtra("SansPub",true)
        startActivity(homeIntent)
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
    }

    /**
     * Each change handler copies its switch into the shared companion flag, then persists it under
     * the same key SplashScreen reads at startup; apply() writes in the background.
     */
    fun changeBrightLevel(view: View) {
        boolMaxBright = maxBrightSwitch.isChecked()
        val sharedPreferences =
            getSharedPreferences("MyPrefsFile", android.content.Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean("boolMaxBright", boolMaxBright)
        editor.apply()
    }

    fun changePositionLevel(view: View) {
        boolPosition = positionSwitch.isChecked()
        val sharedPreferences =
            getSharedPreferences("MyPrefsFile", android.content.Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean("boolPosition", boolPosition)
        editor.apply()
    }
    fun changeSensiLevel(view: View) {
        boolSensi = higherSensSwitch.isChecked()
        val sharedPreferences =
            getSharedPreferences("MyPrefsFile", android.content.Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean("boolSensi", boolSensi)
        editor.apply()
    }
    fun changeMesureLevel(view: View) {
        boolCms = cmsMesureSwitch.isChecked()
        val sharedPreferences =
            getSharedPreferences("MyPrefsFile", android.content.Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean("boolCms", boolCms)
        editor.apply()
        if(boolCms) textView8.text = getString(R.string.distances_cms_text_long)
        else textView8.text = getString(R.string.distances_cms_text_short)
    }

    /**
     * Does not call super, so back never simply closes this screen; it goes to HomeScreen exactly
     * as the return button does.
     */
    override fun onBackPressed() {
        val homeIntent =  Intent(this, HomeScreen::class.java)
        homeIntent.putExtra("SansPub",true)
        startActivity(homeIntent)
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
    }
}
