/*
 * Keeps one banner slot that screens share, filled by either a looping Lottie animation or a
 * smart-banner AdView. onCreate builds both views and picks the current one from the screen's
 * height-to-width ratio. The ad listener makes the ad current once it loads. When an ad closes, it
 * switches tall screens back to the animation and requests a new ad. onCreate must run before
 * loadAd, since both views are lateinit.
 */
package com.welravel.bowlometer.addMob

import android.app.Application
import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.welravel.bowlometer.menu.SplashScreen

class App() : Application() {
    private lateinit var lottieView: LottieAnimationView
    private lateinit var adView: AdView
    private lateinit var actualView: View
    override fun onCreate() {
        super.onCreate()
        lottieView = LottieAnimationView(this)
        lottieView.setAnimation("LottieWelravelEnTete.json")
        lottieView.repeatCount = LottieDrawable.INFINITE
        lottieView.playAnimation()
        adView = AdView(this)
        val size = Point()
        (applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(size)
        // This is integer division: 2340x1080 gives 2, so the screen starts on the animation,
        // while 1920x1080 gives 1 and starts on the ad. Landscape sizes give 0.
        if (size.y / size.x >= 2) {
            actualView = lottieView
        } else {
            actualView = adView
        }
        adView.adSize = AdSize.SMART_BANNER
        adView.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        adView.loadAd(AdRequest.Builder().build())
        adView.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                actualView = adView
                super.onAdLoaded()
            }

            override fun onAdClosed() {
                if (size.y / size.x >= 2) {
                    actualView = lottieView
                }
                adView.loadAd(AdRequest.Builder().build())
            }
        })
    }

    fun loadAd(layAd: LinearLayout) {
        // A view can have only one parent, so it is detached from the previous layout before being
        // added here.
        if (actualView.parent != null) {
            val actualParent = actualView.parent as ViewGroup
            actualParent.removeView(actualView)

        }
        if (SplashScreen.rewardNb == 0) {
            if (actualView == lottieView) {
                adView.loadAd(AdRequest.Builder().build())
                actualView.tag = 1
                layAd.addView(actualView)
            }
            if (actualView==adView){
                layAd.addView(actualView)
            }
        }
        // When rewardNb is above zero, only tall screens get a view, and it is always the
        // animation; other screens get nothing added.
        if (SplashScreen.rewardNb > 0){
            val size = Point()
            (applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(size)
            if (size.y / size.x >= 2){
                actualView = lottieView
                (actualView.parent as ViewGroup?)?.removeView(actualView)
                (actualView as LottieAnimationView).playAnimation()
                layAd.addView(actualView)
            }
        }
    }
}
