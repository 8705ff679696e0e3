/*
 * Drives the set and CTS tools of MainActivity through its menu and simulated touches on the
 * CompassView. It checks the bearing, rate, course and ground-speed labels, the scale slider and
 * the info fragment, and checks that the tool state survives a rotation. Each test first stores
 * the tool as purchased, then starts the activity on a fixed GMT clock. Every drag starts on a
 * point read from the view or left there by an earlier drag.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.res.Configuration
import android.view.MotionEvent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ToolsTest {

    /**
     * Fixes the default time zone to GMT for every test, matching the gmt(...) clock given to
     * startMain.
     */
    @Before
    fun setUp() = setTimeZone("GMT")

    /**
     * Stores the tool's purchase flag before the activity starts, so it counts as bought from
     * launch; returns the controller so a test can drive configuration changes.
     */
    private fun unlocked(prefName: String): ActivityController<MainActivity> {
        Utils.encToolIsPurchased(true, RuntimeEnvironment.getApplication(), prefName)
        return startMain { gmt("2026-03-10 12:00:00") }
    }

    /**
     * Sends down, move and up events; the move and the up share the end point, so one call is a
     * single drag from one spot to another.
     */
    private fun MainActivity.drag(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val view = findViewById<CompassView>(R.id.compassView)
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, fromX, fromY), Triple(MotionEvent.ACTION_MOVE, toX, toY), Triple(MotionEvent.ACTION_UP, toX, toY))) {
            // downTime, eventTime and metaState are all 0; each event is recycled once dispatched.
            val event = MotionEvent.obtain(0, 0, action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    private val MainActivity.compass get() = findViewById<CompassView>(R.id.compassView)

    @Test
    fun setToolShowsTheSetOfTheDrawnLine() {
        val activity = unlocked(Utils.setToolPrefName).get()
        activity.chooseFromMenu("Set tool")
        assertTrue(activity.isInSetToolMode && activity.compass.isSetTool)
        assertEquals(View.VISIBLE, activity.compass.visibility)

        // Start straight above the end: the stream sets south.
        val (startX, startY) = activity.compass.startX to activity.compass.startY
        // The first drag moves the start to (100, 100); the second moves the end to (100, 300),
        // which is 200 px lower on a screen whose y grows downward.
        activity.drag(startX, startY, 100f, 100f)
        activity.drag(activity.compass.endX, activity.compass.endY, 100f, 300f)
        assertEquals("Set 180°T", activity.text(R.id.setLabel))
        // Due north reads 000, not 360.
        activity.drag(100f, 100f, 100f, 400f)
        assertEquals("Set 000°T", activity.text(R.id.setLabel))

        // Choosing the item a second time leaves the mode and hides the compass.
        activity.chooseFromMenu("Set tool")
        assertFalse(activity.isInSetToolMode || activity.compass.isSetTool)
        assertEquals(View.GONE, activity.compass.visibility)
    }

    @Test
    fun ctsToolSolvesTheTriangleAndKeepsItOnRotation() {
        val controller = unlocked(Utils.ctsToolPrefName)
        val activity = controller.get()
        activity.chooseFromMenu("CTS tool")
        assertTrue(activity.isInCtsToolMode && activity.compass.isCtsTool)
        val view = activity.compass

        // Stream A-B 60 px east (1.0 kn at 60 px a unit), track A-C 200 px north.
        activity.drag(view.startX, view.startY, 100f, 300f)
        activity.drag(view.endX, view.endY, 160f, 300f)
        activity.drag(view.nextX, view.nextY, 100f, 100f)
        assertEquals("Rate 1.0 kn", activity.text(R.id.rateLabel))
        // 343°T is 17° west of north. Steering there at about 3.4 kn cancels the 1.0 kn east
        // stream (3.4 × sin 17° ≈ 1.0) and leaves 3.4 × cos 17° ≈ 3.3 kn northward, the ground
        // speed shown.
        assertEquals("CTS 343°T", activity.text(R.id.ctsLabel))
        assertEquals("G/s 3.3 kn", activity.text(R.id.groundSpeedLabel))
        // The scale slider dims after showing and sets the pixels a unit: 120 at the top.
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        // Advances the main looper 3 s so the slider's delayed dimming runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(0.4f, seekBar.alpha)
        // At 120 px a unit, the 60 px stream reads as half a knot.
        seekBar.progress = 100
        assertEquals("Rate 0.5 kn", activity.text(R.id.rateLabel))
        seekBar.progress = 40
        // The info button adds an InfoFragment tagged ctsInfo, and its WebView is loaded with the
        // CTS help text.
        activity.tap(R.id.ctsInfoButton)
        val info = activity.supportFragmentManager.findFragmentByTag("ctsInfo") as InfoFragment
        assertTrue(shadowOf(info.requireView().findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data.contains("Course to Steer"))

        val landscape = Configuration(activity.resources.configuration)
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE
        controller.configurationChange(landscape)
        // Getting the same instance back shows the activity was not recreated, so the checks below
        // test state kept through the change.
        assertTrue(controller.get() === activity)
        assertTrue(activity.isInCtsToolMode && view.isCtsTool)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ctsPanel).visibility)
        assertEquals(100f to 100f, view.nextX to view.nextY)
        assertEquals("CTS 343°T", activity.text(R.id.ctsLabel))

        // C on B: no boat speed, so no course.
        activity.drag(100f, 100f, 160f, 300f)
        assertFalse(view.isValidAngles)
        assertEquals("CTS N/A", activity.text(R.id.ctsLabel))
        assertEquals("G/s N/A", activity.text(R.id.groundSpeedLabel))
    }
}
