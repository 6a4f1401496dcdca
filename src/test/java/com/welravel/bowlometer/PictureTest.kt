/*
 * Robolectric tests of the screens that work on a taken picture. They cover the jack search by tap
 * in ScreenshotScene, AdjustJack with JackView, the ball list and menus of SelectBall and
 * SelectView, ball distances in AdjustBall and BallView, and ZoomScene. Before each test the
 * picture holds a green jack disc of radius 80 at (1230, 1640) and a yellow ball disc of radius
 * 150 at (1230, 2400), and the bright picture is plain white. Taps are given in source pixels and
 * mapped through sourceToViewCoord, so they hit the same picture point at any zoom. Results pass
 * between screens through static fields on CameraXScene, ScreenshotScene, SelectBall and
 * SplashScreen, and most assertions read those.
 */
package com.welravel.bowlometer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import com.welravel.bowlometer.Pictures.BALL_YELLOW
import com.welravel.bowlometer.Pictures.Disc
import com.welravel.bowlometer.Pictures.JACK_GREEN
import com.welravel.bowlometer.Pictures.draw
import com.welravel.bowlometer.Pictures.idle
import com.welravel.bowlometer.Pictures.tap
import com.welravel.bowlometer.Pictures.touch
import com.welravel.bowlometer.cameraAll.CameraXScene
import com.welravel.bowlometer.cameraAll.ScreenshotScene
import com.welravel.bowlometer.cameraAll.ZoomScene
import com.welravel.bowlometer.cameraAll.adjust.AdjustBall
import com.welravel.bowlometer.cameraAll.adjust.AdjustJack
import com.welravel.bowlometer.cameraAll.adjust.SelectBall
import com.welravel.bowlometer.cameraAll.views.BallView
import com.welravel.bowlometer.cameraAll.views.JackView
import com.welravel.bowlometer.cameraAll.views.ScreenshotView
import com.welravel.bowlometer.cameraAll.views.SelectView
import com.welravel.bowlometer.menu.SplashScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** The picture's screens: finding and adjusting the jack, placing and adjusting the balls, the zoom screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PictureTest {
    /** A canvas that keeps the texts drawn on it. */
    class TextCanvas(width: Int, height: Int) : Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
        /**
         * Texts in the order they were drawn.
         */
        val texts = mutableListOf<String>()

        /**
         * Records the string and draws nothing; other text overloads are not captured.
         */
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts.add(text)
        }
    }

    /**
     * Its radius of 80 is why the tests expect a jack size of about 160.
     */
    private val jack = Disc(1230, 1640, 80, JACK_GREEN)

    @Before
    fun setUp() {
        Pictures.reset()
        CameraXScene.bitmapOrigin = Pictures.picture(jack, Disc(1230, 2400, 150, BALL_YELLOW))
        // An all-white 2460 × 3280 bright picture, so a white pixel in the view shows the bright
        // picture is on screen.
        CameraXScene.bitmapBright = Bitmap.createBitmap(2460, 3280, Bitmap.Config.RGB_565).apply { eraseColor(Color.WHITE) }
    }

    private fun <T : Activity> start(screen: Class<T>, intent: Intent? = null) =
        Robolectric.buildActivity(screen, intent).setup().get()

    /** The picture view [id] of [activity], drawn once as the screen shows it. */
    private fun <V : View> drawn(activity: Activity, id: Int): V = activity.findViewById<V>(id)!!.also { draw(it) }

    /**
     * Removes and returns the next intent started by the activity.
     */
    private fun nextScreen(activity: Activity) = shadowOf(activity).nextStartedActivity

    private fun tapSource(view: com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView, x: Float, y: Float) {
        // Turns a source point into view pixels before tapping, so the tap lands on that picture
        // point at the current scale.
        val v = view.sourceToViewCoord(x, y)!!
        tap(view, v.x, v.y)
    }

    /** Drags with one finger from the view point [from] by [dy] pixels down, in small steps. */
    private fun drag(view: View, from: PointF, dy: Float) {
        touch(view, MotionEvent.ACTION_DOWN, from.x, from.y)
        // The first move at the start point sets JackView's last position, so the five steps of dy
        // / 5 (4 px for dy 20) stay inside its drag box.
        touch(view, MotionEvent.ACTION_MOVE, from.x, from.y)
        for (step in 1..5) touch(view, MotionEvent.ACTION_MOVE, from.x, from.y + dy * step / 5)
        touch(view, MotionEvent.ACTION_UP, from.x, from.y + dy)
    }

    private fun placeBall(x: Float, y: Float) {
        CameraXScene.ballsCenter.add(PointF(x, y))
        // The arrow sits above the ball by jackRadius × 1.87 / 2; for a jack size of 160 that is
        // 149.6 pixels.
        CameraXScene.arrowsCenter.add(PointF(x, y - CameraXScene.jackRadius * 1.87f / 2))
    }

    private fun jackFound(jackRadius: Float) {
        CameraXScene.jackCenter.set(1230f, 1640f)
        // Radius 0 lets the tap's found size decide; 160 matches the green disc.
        CameraXScene.jackRadius = jackRadius
    }

    @Test
    fun aTapOnTheJackOpensAdjustJackWithItsCentreAndSize() {
        val scene = start(ScreenshotScene::class.java)
        val view = drawn<ScreenshotView>(scene, R.id.pictureView)
        tapSource(view, 1230f, 1640f)
        assertEquals(AdjustJack::class.java.name, nextScreen(scene).component!!.className)
        // xEvent is in view pixels plus the view's x, so the jack at source x 1230 is expected at
        // 1230 × scale + x.
        assertEquals(1230 * view.scale + view.x, ScreenshotScene.xEvent, 5 * view.scale)
        assertEquals(1640 * view.scale + view.y, ScreenshotScene.yEvent, 5 * view.scale)
        assertEquals(160f, ScreenshotScene.rEvent, 6f)
    }

    @Test
    fun aTapOnEmptyGroundGivesTheTapPointEvenAfterAJackAndBrightnessSwapsThePicture() {
        val scene = start(ScreenshotScene::class.java)
        val view = drawn<ScreenshotView>(scene, R.id.pictureView)
        tapSource(view, 1230f, 1640f)
        // A tap on empty ground gives the raw tap point plus the view offset and a size of 0.
        tap(view, 60f, 60f)
        assertEquals(60f + view.x, ScreenshotScene.xEvent)
        assertEquals(60f + view.y, ScreenshotScene.yEvent)
        assertEquals(0f, ScreenshotScene.rEvent)

        val button = scene.findViewById<View>(R.id.brightButton)!!
        // The button sets boolBright and switches to the dark icon; the picture's centre is then
        // white, and turns dark again after a second click.
        button.performClick()
        assertTrue(SplashScreen.boolBright)
        assertEquals(R.drawable.lightblackround, shadowOf(scene.findViewById<ImageButton>(R.id.brightButton)!!.drawable).createdFromResId)
        val shown = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        draw(view, Canvas(shown))
        assertEquals(Color.WHITE, shown.getPixel(view.width / 2, view.height / 2))
        button.performClick()
        assertFalse(SplashScreen.boolBright)
        draw(view, Canvas(shown))
        assertTrue(Color.red(shown.getPixel(view.width / 2, view.height / 2)) < 150)

        // the screen opened again with the brightness on shows the bright picture
        button.performClick()
        // The screen opened again while brightness is on shows the white bright picture.
        draw(drawn<ScreenshotView>(start(ScreenshotScene::class.java), R.id.pictureView), Canvas(shown))
        assertEquals(Color.WHITE, shown.getPixel(view.width / 2, view.height / 2))
    }

    @Test
    fun aTapOnAZoomedAndPannedPictureLooksWhereItWasTapped() {
        val view = drawn<ScreenshotView>(start(ScreenshotScene::class.java), R.id.pictureView)
        // Zoomed three times and panned; the tap is mapped through the new scale and still finds
        // the jack.
        view.setScaleAndCenter(view.minScale * 3, PointF(1400f, 1800f))
        draw(view)
        val jack = view.sourceToViewCoord(1230f, 1640f)!!
        tap(view, jack.x, jack.y)
        assertEquals(160f, ScreenshotScene.rEvent, 6f)
        assertEquals(jack.x + view.x, ScreenshotScene.xEvent, 5 * view.scale)

        placeBall(1700f, 1900f)
        val selectView = drawn<SelectView>(start(SelectBall::class.java), R.id.pictureBall)
        selectView.setScaleAndCenter(selectView.minScale * 3, PointF(1450f, 2150f))
        draw(selectView)
        // A tap near the yellow disc gives its centre (1230, 2400), within 5, despite the zoom.
        tapSource(selectView, 1290f, 2440f)
        assertEquals(1230f, SelectBall.eventBall.x, 5f)
        assertEquals(2400f, SelectBall.eventBall.y, 5f)
        tapSource(selectView, 1700f, 1900f)
        // A tap on a placed ball opens its menu; item 0 sets eventBall to that ball.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(1700f, SelectBall.eventBall.x, 1f)
        assertEquals(1900f, SelectBall.eventBall.y, 1f)
    }

    @Test
    fun theJackSearchPrefersAColouredJackAndKeepsItsCropInsideThePicture() {
        // near the bottom edge: the crop is moved up to stay in the picture; the white disc is nearer the tap
        CameraXScene.bitmapOrigin = Pictures.picture(Disc(1330, 3030, 80, JACK_GREEN), Disc(1160, 3030, 80, java.awt.Color.WHITE))
        var view = drawn<ScreenshotView>(start(ScreenshotScene::class.java), R.id.pictureView)
        // From (1230, 3150) the white disc is about 139 pixels away and the green one about 156,
        // yet the green one is chosen.
        tapSource(view, 1230f, 3150f)
        assertEquals(1330 * view.scale + view.x, ScreenshotScene.xEvent, 3 * view.scale)
        assertEquals(160f, ScreenshotScene.rEvent, 6f)

        CameraXScene.bitmapOrigin = Pictures.picture(Disc(1160, 3030, 80, java.awt.Color.WHITE))
        view = drawn<ScreenshotView>(start(ScreenshotScene::class.java), R.id.pictureView)
        tapSource(view, 1230f, 3150f)
        // With only the white disc in the picture, the white disc is found.
        assertEquals(1160 * view.scale + view.x, ScreenshotScene.xEvent, 3 * view.scale)
    }

    @Test
    fun adjustTheJackDragItResizeItWithTheBallsAndStoreIt() {
        // A jack size of 0, so the tap's rEvent of 160 sets the size on the first draw.
        jackFound(0f)
        placeBall(1230f, 2400f)
        val adjust = start(AdjustJack::class.java)
        val view = adjust.findViewById<JackView>(R.id.pictureView)!!
        // The picture's 2460-pixel width across the view width, used to place the tap before the
        // view is drawn.
        val scale = view.width / 2460f
        ScreenshotScene.xEvent = 1230 * scale + view.x
        ScreenshotScene.yEvent = 1640 * scale + view.y
        ScreenshotScene.rEvent = 160f
        // The first draw runs initialise, which reads the tap point and size.
        draw(view)
        assertEquals(1230f, view.sFirstCenter.x, 4f)
        assertEquals(1640f, view.sFirstCenter.y, 4f)
        assertEquals(160f, CameraXScene.jackRadius)

        val before = view.sFirstCenter.y
        drag(view, view.sourceToViewCoord(view.sFirstCenter)!!, 20f)
        // A 20 px drag moves the centre by 20 / (2 × scale) source pixels.
        assertEquals(before + 20f / (2 * view.scale), view.sFirstCenter.y, 0.5f)

        val seekBar = adjust.findViewById<SeekBar>(R.id.seekBar)!!
        // From a size of 160, moving the bar to 60 then 80 gives 175, and the placed ball's arrow
        // is moved to 175 × 1.87 / 2 ≈ 163.6 above the ball.
        seekBar.progress = 60
        seekBar.progress = 80
        assertEquals(175f, CameraXScene.jackRadius)
        val arrow = CameraXScene.arrowsCenter[0]
        val ball = CameraXScene.ballsCenter[0]
        assertEquals(175f * 1.87f / 2, Math.hypot((ball.x - arrow.x).toDouble(), (ball.y - arrow.y).toDouble()).toFloat(), 0.5f)
        assertTrue(ball.y > arrow.y)

        // OK zooms out; 600 ms passes the 500 ms delay, after which the centre is stored,
        // SelectBall starts and this screen finishes.
        adjust.findViewById<View>(R.id.okButton)!!.performClick()
        idle(600)
        assertEquals(view.sFirstCenter, CameraXScene.jackCenter)
        assertEquals(SelectBall::class.java.name, nextScreen(adjust).component!!.className)
        assertTrue(adjust.isFinishing)
    }

    @Test
    fun theJackSliderChangesNothingWhileTheJackHasNoSizeAndNeverGoesBelowZero() {
        val seekBar = start(AdjustJack::class.java).findViewById<SeekBar>(R.id.seekBar)!!
        // With a jack size of 0 the bar leaves it at 0.
        seekBar.progress = 60
        seekBar.progress = 80
        assertEquals(0f, CameraXScene.jackRadius)

        CameraXScene.jackRadius = 10f
        // Moving the bar to 70 then to 0 leaves a size of 10.
        seekBar.progress = 70
        seekBar.progress = 0
        assertEquals(10f, CameraXScene.jackRadius)
    }

    @Test
    fun placeTheBallsNearestFirstFindATappedBallAndUseTheMenus() {
        jackFound(160f)
        placeBall(300f, 300f)
        // From the jack at (1230, 1640), (1800, 1000) is about 857 away and (300, 300) about 1631,
        // so opening SelectBall puts the second first.
        placeBall(1800f, 1000f)
        val far = CameraXScene.ballsCenter[0]
        val near = CameraXScene.ballsCenter[1]
        val select = start(SelectBall::class.java)
        assertEquals(listOf(near, far), CameraXScene.ballsCenter)
        // The arrows are reordered with their balls.
        assertEquals(near.y - 160f * 1.87f / 2, CameraXScene.arrowsCenter[0].y)
        val view = drawn<SelectView>(select, R.id.pictureBall)

        // A tap near the yellow disc, which is not yet placed, opens AdjustBall at the disc's
        // centre.
        tapSource(view, 1290f, 2440f)
        assertEquals(AdjustBall::class.java.name, nextScreen(select).component!!.className)
        assertEquals(1230f, SelectBall.eventBall.x, 5f)
        assertEquals(2400f, SelectBall.eventBall.y, 5f)

        tapSource(view, near.x, near.y)
        val ballMenu = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Ball 1 touched", shadowOf(ballMenu).title.toString())
        // On the "Ball 1 touched" menu, item 2 removes the nearest ball and its arrow.
        shadowOf(ballMenu).clickOnItem(2)
        assertEquals(listOf(far), CameraXScene.ballsCenter)
        assertEquals(1, CameraXScene.arrowsCenter.size)

        tapSource(view, 1230f, 1640f)
        val jackMenu = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(select.getString(R.string.cochonnetTouch), shadowOf(jackMenu).title.toString())
        // On the jack's menu, item 1 also opens AdjustBall.
        shadowOf(jackMenu).clickOnItem(1)
        assertEquals(AdjustBall::class.java.name, nextScreen(select).component!!.className)
    }

    @Test
    fun adjustABallDragItShowItsRankAndAddItWithItsArrow() {
        jackFound(160f)
        placeBall(1230f, 1800f)
        placeBall(300f, 300f)
        SelectBall.eventBall = PointF(1230f, 2100f)
        val adjust = start(AdjustBall::class.java)
        val view = drawn<BallView>(adjust, R.id.pictureBallAdjust)
        // The new ball is 460 from the jack: farther than (1230, 1800) and nearer than (300, 300),
        // and its position is 1.
        assertEquals(1, view.position)

        drag(view, view.sourceToViewCoord(1230f, 2100f)!!, 20f)
        // A 20 px drag moves the new ball down by 20 / (2 × scale) source pixels.
        val moved = 2100f + 20f / (2 * view.scale)
        adjust.findViewById<View>(R.id.okButton)!!.performClick()
        idle(600)
        // OK appends the moved ball as the third one, with its arrow 160 × 1.87 / 2 above it.
        assertEquals(3, CameraXScene.ballsCenter.size)
        assertEquals(moved, CameraXScene.ballsCenter[2].y, 1f)
        assertEquals(moved - 160f * 1.87f / 2, CameraXScene.arrowsCenter[2].y, 1f)
        assertEquals(SelectBall::class.java.name, nextScreen(adjust).component!!.className)
    }

    private fun ballValue(qualifiers: String, ball: PointF): List<String> {
        // The locale qualifiers are set before the screen starts, so its number format and units
        // follow them.
        RuntimeEnvironment.setQualifiers(qualifiers)
        SelectBall.eventBall = ball
        val view = start(AdjustBall::class.java).findViewById<BallView>(R.id.pictureBallAdjust)!!
        val canvas = TextCanvas(view.width, view.height)
        draw(view, canvas)
        return canvas.texts
    }

    @Test
    fun aBallsDistanceIsInCmInInchesInTheUsOrInThePicturesUnits() {
        CameraXScene.jackCenter.set(1000f, 1000f)
        CameraXScene.jackRadius = 100f
        // Jack size 100 puts the arrow 100 × 1.87 / 2 = 93.5 above the ball, at y 1500.
        val ball = PointF(1000f, 1593.5f) // its arrow stops 500 from the jack's centre
        SplashScreen.boolCms = true
        // With centimetres on, 500 picture pixels show as 15.0 cm in France and 15.0 / 2.54 ≈ 5.91
        // inches in the US.
        assertTrue(ballValue("fr-rFR", ball).contains("15.0 cm"))
        assertTrue(ballValue("en-rUS", ball).contains("5.91 \""))
        SplashScreen.boolCms = false
        // With centimetres off the value is shown in picture units, 50.0 here.
        assertTrue(ballValue("fr-rFR", ball).contains("50.0"))
    }

    @Test
    fun anArrowFromABallOnTheJacksCentreStopsThere() {
        CameraXScene.jackCenter.set(1000f, 1000f)
        CameraXScene.jackRadius = 100f
        // A ball on the jack's centre shows 0.0.
        assertTrue(ballValue("fr-rFR", PointF(1000f, 1000f)).contains("0.0"))

        CameraXScene.ballsCenter.add(PointF(1000f, 1000f))
        CameraXScene.arrowsCenter.add(PointF(1000f, 1000f))
        CameraXScene.ballsCenter.add(PointF(1000f, 1593.5f))
        // On SelectBall, the ball with its arrow on the centre shows 0.0 and the ball with its
        // arrow at y 1500 shows 50.0.
        CameraXScene.arrowsCenter.add(PointF(1000f, 1500f))
        val view = start(SelectBall::class.java).findViewById<SelectView>(R.id.pictureBall)!!
        val canvas = TextCanvas(view.width, view.height)
        draw(view, canvas)
        assertTrue(canvas.texts.containsAll(listOf("0.0", "50.0")))
    }

    @Test
    fun theZoomScreenShowsThePictureWithoutEditingAndGoesBack() {
        jackFound(160f)
        val scene = start(ScreenshotScene::class.java)
        scene.findViewById<View>(R.id.infoButton)!!.performClick()
        // ZoomScene gets the intent the info button started, so it knows which screen opened it.
        val fromScreenshot = start(ZoomScene::class.java, nextScreen(scene))
        val view = fromScreenshot.findViewById<SelectView>(R.id.pictureView)!!
        // Opened from ScreenshotScene it hides the jack and allows no moving, and a tap starts no
        // screen and opens no menu.
        assertFalse(view.showJack)
        assertFalse(view.canMove)
        draw(view)
        tapSource(view, 1230f, 1640f)
        assertNull(shadowOf(fromScreenshot).peekNextStartedActivity())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The rotation button goes back to ScreenshotScene.
        fromScreenshot.findViewById<View>(R.id.rotationButton)!!.performClick()
        assertEquals(ScreenshotScene::class.java.name, nextScreen(fromScreenshot).component!!.className)

        val select = start(SelectBall::class.java)
        select.findViewById<View>(R.id.infoButton)!!.performClick()
        val fromSelect = start(ZoomScene::class.java, nextScreen(select))
        // Opened from SelectBall it shows the jack, and back returns to SelectBall.
        assertTrue(fromSelect.findViewById<SelectView>(R.id.pictureView)!!.showJack)
        fromSelect.onBackPressed()
        assertEquals(SelectBall::class.java.name, nextScreen(fromSelect).component!!.className)
    }
}
