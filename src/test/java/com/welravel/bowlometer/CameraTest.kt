/*
 * Robolectric tests of CameraXScene and Orientation. They cover the capture when there is no
 * rotation sensor and the run of level readings that takes the picture when there is one. They
 * also cover the listener coming back after the screen returns and the roll and sensitivity
 * checks. The screen picks up state through static fields on CameraXScene, ScreenshotScene and
 * SplashScreen and through the system property naming the test picture. setUp calls Pictures.reset
 * before each test and tearDown clears that property after it. Readings are sent only after the
 * camera helper has waited out the screen's first second.
 */
package com.welravel.bowlometer

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import com.welravel.bowlometer.cameraAll.CameraXScene
import com.welravel.bowlometer.cameraAll.Orientation
import com.welravel.bowlometer.cameraAll.ScreenshotScene
import com.welravel.bowlometer.menu.HomeScreen
import com.welravel.bowlometer.menu.SplashScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import kotlin.math.sin

/** The camera screen: the level, the capture through the camera stand-in, and the orientation readings. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest {
    /**
     * Gives each test a fresh folder for the picture file, deleted after the test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Looked up on each use from the application, so the shadow calls and the screen under test
     * work on the same sensor manager.
     */
    private val sensorManager
        get() = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager

    @Before
    fun setUp() = Pictures.reset()

    @After
    fun tearDown() {
        // Without this, a later test's camera would still load the picture file named by the first
        // test.
        System.clearProperty("bowlometer.camera.picture")
    }

    private fun addRotationSensor(): Sensor {
        // Registers a rotation-vector sensor with the shadow sensor manager so getDefaultSensor
        // finds one; the !! fails the test if it is still absent.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        return sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!
    }

    private fun camera(): CameraXScene {
        // setup takes the activity through create, start and resume.
        val camera = Robolectric.buildActivity(CameraXScene::class.java).setup().get()
        Pictures.idle(0)
        Thread.sleep(1100) // the screen takes no reading in its first second
        return camera
    }

    /** A rotation vector reading for a tilt of [degrees] about the phone's x axis. */
    private fun send(sensor: Sensor, degrees: Double) = shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(floatArrayOf(sin(Math.toRadians(degrees / 2)).toFloat(), 0f, 0f)).build()
    )

    /**
     * The visible progress bar is the sign, used throughout these tests, that the screen took a
     * picture.
     */
    private fun pictureTaken(camera: CameraXScene) = camera.findViewById<View>(R.id.progressBar)!!.visibility == View.VISIBLE

    @Test
    fun withoutARotationSensorATapTakesThePictureRotatedBrightenedAndUsesTheLastReward() {
        val shot = folder.newFile("shot.jpg")
        // A 3280 × 2460 landscape JPEG with a blue disc of radius 100 centred at (300, 300).
        shot.writeBytes(Pictures.jpeg(3280, 2460, Pictures.Disc(300, 300, 100, java.awt.Color.BLUE)))
        System.setProperty("bowlometer.camera.picture", shot.path)
        // One reward left, so the tap below should use it up.
        SplashScreen.rewardNb = 1
        val camera = camera()
        // With no rotation sensor a dialog is showing and the sensitivity box is hidden.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.INVISIBLE, camera.findViewById<View>(R.id.sensiSwitch)!!.visibility)

        // Without the sensor, a tap on this view takes the picture.
        camera.findViewById<View>(R.id.viewRotation)!!.performClick()
        Pictures.idle(0)
        val next = shadowOf(camera).nextStartedActivity
        assertEquals(ScreenshotScene::class.java.name, next.component!!.className)
        // ScreenshotScene is started with lastPicture true, and the reward count drops from 1 to 0
        // in memory and in the saved preferences.
        assertTrue(next.getBooleanExtra("lastPicture", false))
        assertEquals(0, SplashScreen.rewardNb)
        assertEquals(0, camera.getSharedPreferences("MyPrefsFile", 0).getInt("intReward", -1))

        val origin = CameraXScene.bitmapOrigin!!
        // Width and height are swapped: the 3280 × 2460 landscape becomes 2460 × 3280.
        assertEquals(2460, origin.width)
        assertEquals(3280, origin.height)
        // turned a quarter clockwise: the disc near the landscape's top left is now near the top right
        assertTrue(Color.blue(origin.getPixel(2460 - 300, 300)) > 200)
        assertTrue(Color.blue(origin.getPixel(300, 300)) < 160)
        // The bright copy's red channel is about 50 higher at the same point, within 8.
        assertEquals(Color.red(origin.getPixel(1200, 1600)) + 50f, Color.red(CameraXScene.bitmapBright!!.getPixel(1200, 1600)).toFloat(), 8f)
    }

    @Test
    fun withARotationSensorFortyLevelReadingsTakeThePictureAndATiltStartsTheCountAgain() {
        val sensor = addRotationSensor()
        val camera = camera()
        val orientation = shadowOf(sensorManager).listeners.single()
        // Orientation ignores readings until a reliable accuracy is reported (see the last test),
        // so this comes first.
        orientation.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH)

        // A level reading sends (0, 0, 0); the 20° one sends sin(10°) ≈ 0.174 as x, the rotation
        // vector of a 20° turn about x. After the tilt 39 level readings are not enough, so the
        // count restarted.
        repeat(39) { send(sensor, 0.0) }
        send(sensor, 20.0)
        repeat(39) { send(sensor, 0.0) }
        assertFalse(pictureTaken(camera))
        // The fortieth level reading in a row takes the picture and removes the listener.
        send(sensor, 0.0)
        assertTrue(pictureTaken(camera))
        assertFalse(shadowOf(sensorManager).hasListener(orientation))
    }

    @Test
    fun theLevelListensAgainWhenTheScreenComesBack() {
        val sensor = addRotationSensor()
        val controller = Robolectric.buildActivity(CameraXScene::class.java).setup()
        // Pausing and stopping leaves no sensor listener registered.
        controller.pause().stop()
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
        // On resume a listener is registered again, and the wait covers the new first second
        // before readings count.
        controller.restart().resume()
        Thread.sleep(1100)
        shadowOf(sensorManager).listeners.single().onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
        repeat(40) { send(sensor, 0.0) }
        assertTrue(pictureTaken(controller.get()))
    }

    @Test
    fun levelReadingsWrapTheRollPastHundredAndFollowTheSensitivityBox() {
        addRotationSensor()
        val wrapped = camera()
        // A pitch of 3 passes the default level check here.
        repeat(40) { wrapped.onOrientationChanged(3f, -172f) } // roll -172 is 2 off level
        assertTrue(pictureTaken(wrapped))

        val sensitive = camera()
        // Checking the box saves boolSensi as true in MyPrefsFile.
        sensitive.findViewById<View>(R.id.sensiSwitch)!!.performClick()
        assertTrue(sensitive.getSharedPreferences("MyPrefsFile", 0).getBoolean("boolSensi", false))
        // With the stricter check a pitch of 2 never takes the picture, while a pitch of 1 does
        // after 40 readings.
        repeat(40) { sensitive.onOrientationChanged(2f, 0f) }
        assertFalse(pictureTaken(sensitive))
        repeat(40) { sensitive.onOrientationChanged(1f, 0f) }
        assertTrue(pictureTaken(sensitive))
    }

    @Test
    fun orientationGivesPitchAndRollOnlyFromReliableReadingsWhileListening() {
        val sensor = addRotationSensor()
        val readings = mutableListOf<Pair<Float, Float>>()
        // Orientation is built on a HomeScreen activity, and readings reach the test only through
        // its listener.
        val orientation = Orientation(Robolectric.buildActivity(HomeScreen::class.java).setup().get())
        orientation.startListening(object : Orientation.Listener {
            override fun onOrientationChanged(pitch: Float, roll: Float) {
                readings.add(pitch to roll)
            }
        })
        send(sensor, 20.0)
        // Before any accuracy report the reading is dropped.
        assertTrue(readings.isEmpty())

        orientation.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
        send(sensor, 20.0)
        // A 20° tilt about x gives a pitch of about 19.9 (within 0.1) and a roll of 0.
        assertEquals(19.9f, readings.single().first, 0.1f)
        assertEquals(0f, readings.single().second, 0.01f)

        orientation.stopListening()
        // After stopListening, even a direct call to onSensorChanged adds no reading.
        orientation.onSensorChanged(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(0f, 0f, 0f)).build()
        )
        assertEquals(1, readings.size)
    }
}
