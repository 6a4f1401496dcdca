/*
 * Robolectric tests of the menu screens. They check HomeScreen's navigation and back button and
 * how the banner chooses between an AdView and a Lottie animation by screen shape and reward
 * count. They also check the Option check boxes saved to MyPrefsFile and SplashScreen, and the
 * Info screen's intents and consent dialog. Navigation is checked through the intents the shadow
 * activity records, not by opening the screens.
 */
package com.welravel.bowlometer

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.AdView
import com.welravel.bowlometer.addMob.App
import com.welravel.bowlometer.cameraAll.CameraXScene
import com.welravel.bowlometer.menu.HomeScreen
import com.welravel.bowlometer.menu.Info
import com.welravel.bowlometer.menu.Option
import com.welravel.bowlometer.menu.SplashScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** The home menu, the banner, the options and the info screen. */
@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @Before
    fun setUp() = Pictures.reset()

    /**
     * Builds HomeScreen through create, start and resume and returns the activity.
     */
    private fun home() = Robolectric.buildActivity(HomeScreen::class.java).setup().get()

    @Test
    fun homeOpensTheCameraTheOptionsAndInfoAndBackLeaves() {
        val home = home()
        // nextStartedActivity removes the intent it returns, so each assertion sees only the one
        // started by its own click.
        for ((button, screen) in listOf(
            R.id.cameraButton to CameraXScene::class.java, R.id.optionButton to Option::class.java, R.id.infoButton to Info::class.java
        )) {
            home.findViewById<View>(button)!!.performClick()
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
        // Back on the home screen finishes it.
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun bannerIsTheAdOnAScreenLessThanTwiceAsTallAsWide() {
        // Under Robolectric's default screen size the banner holds an AdView, and with no rewards
        // set the reward icon stays hidden.
        val home = home()
        assertTrue(home.findViewById<LinearLayout>(R.id.bannerView)!!.getChildAt(0) is AdView)
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.rewardIcon)!!.visibility)
    }

    @Test
    @Config(qualifiers = "w320dp-h700dp")
    fun bannerIsTheLottieAnimationOnATallScreenAndStaysSoWhenRewardsComeAfterAnAd() {
        val banner = home().findViewById<LinearLayout>(R.id.bannerView)!!
        assertEquals(1, banner.childCount)
        assertTrue(banner.getChildAt(0) is LottieAnimationView)

        // an ad loads while the animation is still shown, then a screen opens with rewards left
        val adView = App::class.java.getDeclaredField("adView").apply { isAccessible = true }.get(RuntimeEnvironment.getApplication())
        (adView as AdView).adListener.onAdLoaded()
        // Three rewards left before Option opens, after the ad listener reported a loaded ad.
        SplashScreen.rewardNb = 3
        val optionBanner = Robolectric.buildActivity(Option::class.java).setup().get().findViewById<LinearLayout>(R.id.bannerView)!!
        // Option also shows the animation, and the home screen's banner ends up with no child.
        assertTrue(optionBanner.getChildAt(0) is LottieAnimationView)
        assertEquals(0, banner.childCount)
    }

    @Test
    fun noAdWhileRewardsAreLeftButTheRewardIcon() {
        // With rewards left the banner is empty and invisible and only the reward icon is shown.
        SplashScreen.rewardNb = 3
        val option = Robolectric.buildActivity(Option::class.java).setup().get()
        val banner = option.findViewById<LinearLayout>(R.id.bannerView)!!
        assertEquals(0, banner.childCount)
        assertEquals(View.INVISIBLE, banner.visibility)
        assertEquals(View.VISIBLE, option.findViewById<View>(R.id.rewardIcon)!!.visibility)
    }

    @Test
    fun optionsSaveEachCheckBoxAtOnceAndOpenThePrivacyPage() {
        val option = Robolectric.buildActivity(Option::class.java).setup().get()
        val prefs = option.getSharedPreferences("MyPrefsFile", 0)
        // The centimetre box starts hidden, but performClick still toggles it.
        assertEquals(View.GONE, option.findViewById<View>(R.id.cmsMesureSwitch)!!.visibility)
        for ((box, key) in listOf(
            R.id.maxBrightSwitch to "boolMaxBright", R.id.positionSwitch to "boolPosition",
            R.id.higherSensSwitch to "boolSensi", R.id.cmsMesureSwitch to "boolCms"
        )) {
            val checkBox = option.findViewById<CheckBox>(box)!!
            // The expected value is the box flipped; reading with the opposite default makes a
            // missing key fail the check.
            val checked = !checkBox.isChecked
            checkBox.performClick()
            // The key is the assertion message, so a failure names the box.
            assertEquals(key, checked, prefs.getBoolean(key, !checked))
        }
        // After one toggle each, maxBright ends false and the other three true, so the first
        // started checked and the rest unchecked.
        assertFalse(SplashScreen.boolMaxBright)
        assertTrue(SplashScreen.boolPosition && SplashScreen.boolSensi && SplashScreen.boolCms)
        // With centimetres on, the distance label shows the long centimetre text.
        assertEquals(option.getString(R.string.distances_cms_text_long), option.findViewById<TextView>(R.id.textView8)!!.text)

        option.findViewById<View>(R.id.privacyButton)!!.performClick()
        val privacy = shadowOf(option).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        // The privacy button opens the privacy page in a view intent.
        assertEquals(Uri.parse("http://privacy.example/bowlometer/"), privacy.data)
        option.onBackPressed()
        // Back on Option starts HomeScreen rather than only finishing.
        assertEquals(HomeScreen::class.java.name, shadowOf(option).nextStartedActivity.component!!.className)
    }

    @Test
    fun infoShowsTheVersionTheLinksAndTheConsentDialog() {
        val info = Robolectric.buildActivity(Info::class.java).setup().get()
        // The version text is read from the Info layout.
        assertEquals("Version 1.0", info.findViewById<TextView>(R.id.versionTextView)!!.text.toString())

        info.findViewById<View>(R.id.mailButton)!!.performClick()
        val chooser = shadowOf(info).nextStartedActivity
        // The mail button opens a chooser wrapping a send intent with a single recipient.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("contact@appmaker.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())

        info.findViewById<View>(R.id.playStoreButton)!!.performClick()
        assertEquals(
            Uri.parse("https://play.google.com/store/apps/details?id=com.welravel.bowlometer"),
            shadowOf(info).nextStartedActivity.data
        )
        info.findViewById<View>(R.id.faceBookButton)!!.performClick()
        // Each link button starts a view intent with its own address.
        assertEquals(Uri.parse("http://m.facebook.com/samplepage"), shadowOf(info).nextStartedActivity.data)

        info.findViewById<View>(R.id.consentButton)!!.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // The consent button shows an alert titled with the titleConsent string.
        assertEquals(info.getString(R.string.titleConsent), shadowOf(dialog).title)

        info.findViewById<View>(R.id.returnHomeButton)!!.performClick()
        val home = shadowOf(info).nextStartedActivity
        assertEquals(HomeScreen::class.java.name, home.component!!.className)
        // Going back home passes SansPub as true.
        assertTrue(home.getBooleanExtra("SansPub", false))
    }
}
