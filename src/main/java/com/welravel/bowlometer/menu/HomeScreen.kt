/*
 * Home menu activity: it shows the reward icon picked by SplashScreen's shared rewardNb, loads a
 * banner ad through the App object on creation and again on every resume, and opens the camera,
 * option and info screens with the same middle transition. Back closes this activity and those
 * below it in the task instead of returning to an earlier screen.
 */
package com.welravel.bowlometer.menu

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.welravel.bowlometer.R
import com.welravel.bowlometer.addMob.App
import com.welravel.bowlometer.cameraAll.CameraXScene
import com.welravel.bowlometer.menu.SplashScreen.Companion.rewardIcons
import com.welravel.bowlometer.menu.SplashScreen.Companion.rewardNb

import kotlinx.android.synthetic.main.activity_home_screen.*

class HomeScreen : AppCompatActivity() {
    // Set in onCreate, which Android always runs before onResume, so onResume can use it.
    private lateinit var app: App

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.hide()
        setContentView(R.layout.activity_home_screen)

        // rewardNb must be a valid index into rewardIcons, or this throws.
        rewardIcon.setImageResource(rewardIcons[rewardNb])
        // Index 0 still gets its image but is hidden; INVISIBLE keeps the icon's layout space.
        if (rewardNb == 0) rewardIcon.visibility = View.INVISIBLE

        app = application as App
        app.loadAd(bannerView)
    }

    override fun onResume() {
        app.loadAd(bannerView)
        super.onResume()
    }

    fun runCameraScene(view: View) {
        startActivity(Intent(this, CameraXScene::class.java))
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
    }

    fun runOption(view: View) {
        startActivity(Intent(this, Option::class.java))
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
    }

    fun runInfo(view: View) {
        startActivity(Intent(this, Info::class.java))
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
    }

    override fun onBackPressed() {
        finishAffinity()
    }
}
