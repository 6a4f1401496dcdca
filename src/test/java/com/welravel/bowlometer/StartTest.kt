/*
 * Runs the app's start under Robolectric. The test saves settings to shared preferences and
 * launches SplashScreen. It checks that the version text is shown and that the saved values reach
 * SplashScreen's static fields. It then advances the clock by SPLASH_TIME and checks that
 * HomeScreen is started with the SansPub extra set and that the splash screen is finishing.
 */
package com.welravel.bowlometer

import android.widget.TextView
import com.welravel.bowlometer.addMob.App
import com.welravel.bowlometer.menu.HomeScreen
import com.welravel.bowlometer.menu.SPLASH_TIME
import com.welravel.bowlometer.menu.SplashScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The start: App, then SplashScreen with the saved settings and the version, then HomeScreen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashLoadsTheSettingsShowsTheVersionAndOpensHome() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        // commit() writes synchronously, so the values are stored before the activity is built.
        app.getSharedPreferences("MyPrefsFile", 0).edit().putBoolean("boolCms", true).putInt("intReward", 2).commit()

        // setup() drives the activity through create, start and resume, so it has read the saved
        // settings by the time it returns.
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        assertEquals("Version 1.0", splash.findViewById<TextView>(R.id.versionTextView)!!.text.toString())
        assertTrue(SplashScreen.boolCms)
        assertEquals(2, SplashScreen.rewardNb)

        // This runs the delayed work that starts the next screen.
        ShadowLooper.idleMainLooper(SPLASH_TIME.toLong(), TimeUnit.MILLISECONDS)
        val home = shadowOf(splash).nextStartedActivity
        assertEquals(HomeScreen::class.java.name, home.component!!.className)
        assertTrue(home.getBooleanExtra("SansPub", false))
        assertTrue(splash.isFinishing)
        // HomeScreen is built from the captured intent to check that it starts with these extras.
        Robolectric.buildActivity(HomeScreen::class.java, home).setup()
    }
}
