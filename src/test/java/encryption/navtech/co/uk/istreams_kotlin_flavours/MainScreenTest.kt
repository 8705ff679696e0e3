package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Date
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Before
    fun setUp() = setTimeZone("GMT")

    private fun MainActivity.assertChart(chart: String, period: String, highWater: String, current: Boolean) {
        val chartView = findViewById<ImageView>(R.id.chartView)
        assertEquals(resources.getIdentifier(chart, "drawable", packageName), chartView.shownResource())
        assertEquals(period, text(R.id.validityLabel))
        assertEquals(highWater, text(R.id.hwLabel))
        assertEquals("Dover", text(R.id.portLabel))
        val colour = if (current) Utils.GreenColour else Utils.BlueColour
        assertEquals(Color.parseColor(colour), findViewById<TextView>(R.id.validityLabel).currentTextColor)
        if (current) assertNull(chartView.colorFilter) else assertNotNull(chartView.colorFilter)
    }

    // Unpaid, so last year's table: 10-Mar HWs 0650 and 1920 GMT.
    @Test
    fun showsTheChartValidNowAndStepsAnHourEachWay() {
        var now = gmt("2026-03-10 12:00:00")
        val activity = startMain { now }.get()
        assertEquals("10 Mar", activity.text(R.id.dateHeader))
        activity.assertChart("np233plus5", "1120 - 1220", "HW* 0650", current = true)

        activity.tap(R.id.nextButton)
        activity.assertChart("np233plus6", "1220 - 1320", "HW* 0650", current = false)
        activity.tap(R.id.previousButton)
        activity.tap(R.id.previousButton)
        activity.assertChart("np233plus4", "1020 - 1120", "HW* 0650", current = false)

        activity.tap(R.id.resetButton)
        activity.assertChart("np233plus5", "1120 - 1220", "HW* 0650", current = true)

        // Auto-update moves on once the period has passed.
        now = gmt("2026-03-10 12:25:00")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        activity.assertChart("np233plus6", "1220 - 1320", "HW* 0650", current = true)
    }

    @Test
    fun choosesTheBandAtItsEdgesAndAcrossMidnight() {
        // 0650 HW: half an hour before it is the lower edge of "minus1", a second later "hw".
        startMain { gmt("2026-03-10 06:20:00") }.get().assertChart("np233minus1", "0520 - 0620", "HW* 0650", current = true)
        startMain { gmt("2026-03-10 06:20:01") }.get().assertChart("np233hw", "0620 - 0720", "HW* 0650", current = true)
        // After midnight the nearest HW is the previous day's 1817.
        val activity = startMain { gmt("2026-03-10 00:30:00") }.get()
        activity.assertChart("np233plus6", "2347 - 0047", "HW: 1817", current = true)
        assertEquals("10 Mar", activity.text(R.id.dateHeader))
    }

    @Test
    fun usesThisYearsTableOnlyWhileTheSubscriptionRuns() {
        val context = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis()
        // Less than a day past expiry still counts as paid: this year's 10-Mar HW is 1440.
        Utils.setExpirationDate(context, Date(now - 3_600_000))
        startMain { gmt("2026-03-10 12:00:00") }.get().assertChart("np233minus3", "1110 - 1210", "HW* 1440", current = true)
        assertEquals("DoverTides2026", Utils.readFromFileEnc(context, Utils.currentDbNameAlias))

        Utils.setExpirationDate(context, Date(now - 2 * 86_400_000))
        startMain { gmt("2026-03-10 12:00:00") }.get().assertChart("np233plus5", "1120 - 1220", "HW* 0650", current = true)
        assertEquals("DoverTides2025", Utils.readFromFileEnc(context, Utils.currentDbNameAlias))
    }

    @Test
    fun showsAChosenDateAndSwitchesToUtcFromSettings() {
        setTimeZone("Asia/Dubai")
        val activity = startMain { gmt("2026-03-10 12:00:00") }.get()
        activity.assertChart("np233plus5", "1520 - 1620", "HW* 1050", current = true)

        activity.tap(R.id.dateHeader)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2026, 2, 11)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("11 Mar", activity.text(R.id.dateHeader))
        activity.assertChart("np233plus4", "1517 - 1617", "HW* 1147", current = false)

        activity.chooseFromMenu("Settings")
        val settings = activity.supportFragmentManager.findFragmentByTag("settings") as SettingsFragment
        settings.requireView().findViewById<ImageButton>(R.id.utc_time).performClick()
        settings.dismiss()
        idle()
        activity.assertChart("np233plus4", "1117 - 1217", "HW* 0747", current = false)
    }
}
