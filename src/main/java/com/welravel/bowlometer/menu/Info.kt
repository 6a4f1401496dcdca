package com.welravel.bowlometer.menu

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.welravel.bowlometer.R
import com.welravel.bowlometer.addMob.App
import kotlin.math.floor

/**
 * Info screen: it sizes its title, banner and home button from the real display size, shows the
 * earned reward icon, loads a banner ad, shows the app version and offers contact, store, social
 * and consent actions.
 */
class Info : AppCompatActivity() {
    /**
     * Assigned in onCreate, before any button handler can run, and read by runConsentRGPD.
     */
    private lateinit var consentInformation: ConsentInformation
    /**
     * Set only when loadForm's load callback succeeds.
     */
    private lateinit var consentForm: ConsentForm
    private lateinit var app : App
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.hide()
        setContentView(R.layout.activity_info)

        // SplashScreen.rewardNb indexes rewardIcons, so it must stay within that array's bounds.
        findViewById<ImageView>(R.id.rewardIcon).setImageResource(SplashScreen.rewardIcons[SplashScreen.rewardNb])

        val size = Point()
        val wm = this.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getRealSize(size)
        // Scale factor is horizontal pixels per inch over 160. For example, an xdpi of 480 gives
        // 3.0, so booButtonHeight becomes floor(150)+1 = 151 px.
        val dpi: Float = resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT
        val booButtonHeight : Int = floor(50f * dpi).toInt() + 1
        findViewById<ImageButton>(R.id.returnHomeButton).layoutParams.height = booButtonHeight
        // Banner heights of 90 and 50 dp, converted with the display density.
        val bannerMaxHeight : Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90F, resources.displayMetrics).toInt()
        val bannerMinHeight : Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50F, resources.displayMetrics).toInt()
        val returnHomeButtonHeight : Int = floor(56f * dpi).toInt() + 1
        findViewById<ImageButton>(R.id.returnHomeButton).layoutParams.height = returnHomeButtonHeight

        // Screens whose height is less than twice their width
        if((size.y / size.x) < 2){
            // Integer division decides the branch. A 1080x1920 screen gives 1 and lands here,
            // while 1080x2340 gives 2 and takes the else branch.
            findViewById<ConstraintLayout>(R.id.constrainTitle).layoutParams.height = bannerMinHeight
            findViewById<TextView>(R.id.titleBooble).layoutParams.height = booButtonHeight
            findViewById<LinearLayout>(R.id.bannerView).layoutParams.height = bannerMinHeight

            // The banner is anchored to the top of the title instead of below it, and
            // requestLayout makes the changed constraints take effect.
            val params = findViewById<LinearLayout>(R.id.bannerView).layoutParams as ConstraintLayout.LayoutParams
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET
            params.topToTop = findViewById<TextView>(R.id.titleBooble).id
            findViewById<LinearLayout>(R.id.bannerView).requestLayout()
            // On short screens, when a reward exists, the banner keeps its space but is hidden.
            if(SplashScreen.rewardNb>0) findViewById<LinearLayout>(R.id.bannerView).visibility = View.INVISIBLE
        }
        else {
            findViewById<TextView>(R.id.titleBooble).layoutParams.height = booButtonHeight

            // Estimated content height: two booButtonHeight rows, a 4:3 block based on screen
            // width, a 52-unit row and the home button. With width 1080 and scale 3 this is
            // 302+1440+157+169 = 2068 px.
            val infoScreenContentHeight : Int = 2*booButtonHeight + (size.x*4)/3 + floor(52f * dpi).toInt() + 1 + returnHomeButtonHeight

            // Use the large banner only if there is enough room left below the content
            if(size.y-infoScreenContentHeight > bannerMaxHeight) findViewById<LinearLayout>(R.id.bannerView).layoutParams.height = bannerMaxHeight
            else findViewById<LinearLayout>(R.id.bannerView).layoutParams.height = bannerMinHeight

            // The home button is detached from the parent bottom and placed below
            // constraintLayoutInfo, with a gap of booButtonHeight.
            var params = findViewById<ImageButton>(R.id.returnHomeButton).layoutParams as ConstraintLayout.LayoutParams
            params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            params.topToBottom = findViewById<ConstraintLayout>(R.id.constraintLayoutInfo).id
            params.topMargin = booButtonHeight
            findViewById<ImageButton>(R.id.returnHomeButton).requestLayout()
        }

        // Both update listeners are empty, so isConsentFormAvailable in runConsentRGPD reflects
        // whatever state the consent library holds when the button is pressed.
        val params = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build()
        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        consentInformation.requestConsentInfoUpdate(this, params, ConsentInformation.OnConsentInfoUpdateSuccessListener {
        },
            {
            })

        // The reward icon is hidden when no reward has been earned.
        if(SplashScreen.rewardNb==0){
            findViewById<ImageView>(R.id.rewardIcon).visibility = View.INVISIBLE
        }

        app = (application as App)
        // The banner container is handed to App.loadAd here and again in onResume, so a fresh
        // launch calls it twice.
        app.loadAd(findViewById<LinearLayout>(R.id.bannerView))

        // Version label text comes from the installed package's versionName.
        val info: PackageInfo = packageManager.getPackageInfo(
            packageName, PackageManager.GET_ACTIVITIES)
        findViewById<TextView>(R.id.versionTextView).text =  "Version "+info.versionName
    }

    override fun onResume() {
        // Runs on every return to the screen, including the first resume after onCreate.
        app.loadAd(findViewById<LinearLayout>(R.id.bannerView))
        super.onResume()
    }

    override fun onStart() {
        super.onStart()

    }

    /**
     * The View parameter is unused here and in the other handlers. A send intent with one
     * recipient is opened through a chooser with an empty title.
     */
    fun runMailIntent(view: View){
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "plain/text"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("contact@appmaker.example"))
        startActivity(Intent.createChooser(emailIntent, ""))
    }

    fun runPlayStore(view: View){
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
    }

    fun runFaceBook(view: View){
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://m.facebook.com/samplepage")))
    }

    fun runHomeScreen(view: View){
        val nextScreen = Intent(this, HomeScreen::class.java)
        // Sets the boolean extra "SansPub" to true on the HomeScreen intent.
        nextScreen.putExtra("SansPub", true)
        startActivity(nextScreen)
        // Replaces the default transition with the from_middle and to_middle animations.
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
    }

    fun runConsentRGPD(view: View){
        // If a form is available, it is loaded and shown. Otherwise a dialog with a title and a
        // single OK item appears, whose click handler does nothing.
        if(consentInformation.isConsentFormAvailable) loadForm()
        else{
          val builder = AlertDialog.Builder(ContextThemeWrapper(this, R.style.AppTheme_AlertDialogTheme))

          builder.setTitle(getString(R.string.titleConsent))
          builder.setItems(arrayOf<CharSequence>(getString(R.string.ok))) { _, _ ->
          }
          builder.show()
        }
    }

    fun  loadForm() {
        UserMessagingPlatform.loadConsentForm(this,
            object : UserMessagingPlatform.OnConsentFormLoadSuccessListener {
                override fun onConsentFormLoadSuccess(consentForm: ConsentForm) {
                    // The loaded form is stored, then shown. The dismiss and load-failure
                    // listeners are empty.
                    this@Info.consentForm = consentForm
                    this@Info.consentForm.show( this@Info, ConsentForm.OnConsentFormDismissedListener {})
                }
            },
            UserMessagingPlatform.OnConsentFormLoadFailureListener {})
    }

    override fun onBackPressed() {
        // Back goes to HomeScreen with the same extra and animation as the home button, instead of
        // finishing the activity.
        runHomeScreen(window.decorView)
    }
}
