/*
 * Loads the saved settings into process-wide companion fields, shows the app version, then after
 * SPLASH_TIME milliseconds replaces itself with HomeScreen. The companion fields are the in-memory
 * copy of the settings: Option reads and updates them, and the preference keys read here are the
 * ones Option writes.
 */
package com.welravel.bowlometer.menu

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraX

import com.google.ads.consent.ConsentForm
import com.welravel.bowlometer.R
import com.welravel.bowlometer.addMob.App

import kotlinx.android.synthetic.main.activity_splash_screen.*

class SplashScreen : AppCompatActivity() {
    private lateinit var app:App
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.hide()
        getWindow().getDecorView().systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        setContentView(R.layout.activity_splash_screen)

        val sharedPreferences: SharedPreferences =
            getSharedPreferences("MyPrefsFile", android.content.Context.MODE_PRIVATE)
        // Defaults apply when nothing is stored yet: maximum brightness on, every other flag off,
        // no rewards.
        boolMaxBright = sharedPreferences.getBoolean("boolMaxBright", true)
        boolPosition = sharedPreferences.getBoolean("boolPosition", false)
        boolSensi = sharedPreferences.getBoolean("boolSensi", false)
        boolCms = sharedPreferences.getBoolean("boolCms", false)
        rewardNb = sharedPreferences.getInt("intReward", 0)
        // True for any stored reward count above zero.
        rewardStatus = rewardNb>0

        val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        val version = pInfo.versionName
        versionTextView.text = "Version $version"

        app=application as App

        Handler().postDelayed({
            // Skips the launch if back was pressed during the delay, since finishAffinity has
            // already begun finishing this activity.
            if (isFinishing) return@postDelayed
            val appIntent = Intent(this, HomeScreen::class.java)
            appIntent.putExtra("SansPub", true)
            startActivity(appIntent)
            // Finishing keeps the splash from being left in the back stack behind HomeScreen.
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }, SPLASH_TIME.toLong())
    }

    override fun onBackPressed() {
        finishAffinity()
    }

    companion object {
        var boolMaxBright:Boolean=true
        var boolBright = false
        var boolPosition:Boolean=false
        var boolSensi:Boolean=false
        var boolCms:Boolean=false
        var boolface= CameraX.LensFacing.FRONT
        var rewardNb:Int=0
        var rewardStatus:Boolean=false
        var rewardedVideoLoaded = false
        var rewardMax=5
        /**
         * Eleven icons, indexed by rewardNb from 0 to 10.
         */
        var rewardIcons = intArrayOf(
            R.drawable.r0,
            R.drawable.r1,
            R.drawable.r2,
            R.drawable.r3,
            R.drawable.r4,
            R.drawable.r5,
            R.drawable.r6,
            R.drawable.r7,
            R.drawable.r8,
            R.drawable.r9,
            R.drawable.r10
        )
        @SuppressLint("StaticFieldLeak")
        var form: ConsentForm? = null
    }
}

/**
 * Splash delay in milliseconds.
 */
const val SPLASH_TIME = 4000

const val BOWLOMETER_PREMIUM = false
