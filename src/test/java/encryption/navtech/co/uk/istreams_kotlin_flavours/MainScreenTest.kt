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
import kotlin.math.ceil
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Before
    fun setUp() = setTimeZone("GMT")

    /**
     * Asserts the chart for [hours] after the high water [hw] (before it when negative), its
     * one-hour period and the HW time, both shown in the default time zone or in [zone].
     */
    private fun MainActivity.assertChart(hw: Long, hours: Int, current: Boolean, prefix: String = "HW:", zone: String? = null) {
        val chart = when { hours > 0 -> "np233plus$hours"; hours < 0 -> "np233minus${-hours}"; else -> "np233hw" }
        val start = hw + hours * HOUR - 30 * MINUTE
        val chartView = findViewById<ImageView>(R.id.chartView)
        assertEquals(resources.getIdentifier(chart, "drawable", packageName), chartView.shownResource())
        assertEquals(format("HHmm", start, zone) + " - " + format("HHmm", start + HOUR, zone), text(R.id.validityLabel))
        assertEquals("$prefix ${format("HHmm", hw, zone)}", text(R.id.hwLabel))
        assertEquals("Dover", text(R.id.portLabel))
        val colour = if (current) Utils.GreenColour else Utils.BlueColour
        assertEquals(Color.parseColor(colour), findViewById<TextView>(R.id.validityLabel).currentTextColor)
        if (current) assertNull(chartView.colorFilter) else assertNotNull(chartView.colorFilter)
    }

    // Unpaid, so last year's table, read at 10 Mar of this year.
    @Test
    fun showsTheChartValidNowAndStepsAnHourEachWay() {
        val hw = tideTable(paid = false).marchTenthHighWater()
        var now = hw + 5 * HOUR
        val activity = startMain { now }.get()
        assertEquals("10 Mar", activity.text(R.id.dateHeader))
        activity.assertChart(hw, 5, current = true)

        activity.tap(R.id.nextButton)
        activity.assertChart(hw, 6, current = false)
        activity.tap(R.id.previousButton)
        activity.tap(R.id.previousButton)
        activity.assertChart(hw, 4, current = false)

        activity.tap(R.id.resetButton)
        activity.assertChart(hw, 5, current = true)

        // Auto-update moves on once the period has passed.
        now = hw + 5 * HOUR + 35 * MINUTE
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        activity.assertChart(hw, 6, current = true)
    }

    @Test
    fun choosesTheBandAtItsEdgesAndAcrossMidnight() {
        val table = tideTable(paid = false)
        val hw = table.marchTenthHighWater()
        // Half an hour before HW is the lower edge of "minus1", a second later "hw".
        startMain { hw - 30 * MINUTE }.get().assertChart(hw, -1, current = true)
        startMain { hw - 30 * MINUTE + 1000 }.get().assertChart(hw, 0, current = true)
        // Six hours after a day's last HW from 1800 to 1830, past midnight, the nearest HW is still
        // that one, on the previous day, and the period spans midnight.
        val lastHw = generateSequence(hw) { it + DAY }.map { table.highWaters(it).last() }
            .first { Math.floorMod(it, DAY) in 18 * HOUR until 18 * HOUR + 30 * MINUTE }
        val activity = startMain { lastHw + 6 * HOUR }.get()
        activity.assertChart(lastHw, 6, current = true, prefix = "HW*")
        assertEquals(format("d MMM", lastHw + DAY), activity.text(R.id.dateHeader))
    }

    @Test
    fun usesThisYearsTableOnlyWhileTheSubscriptionRuns() {
        val context = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis()
        // Less than a day past expiry still counts as paid.
        Utils.setExpirationDate(context, Date(now - HOUR))
        val paidHw = tideTable(paid = true).marchTenthHighWater()
        startMain { paidHw - 3 * HOUR }.get().assertChart(paidHw, -3, current = true)
        assertEquals("DoverTides$thisYear", Utils.readFromFileEnc(context, Utils.currentDbNameAlias))

        Utils.setExpirationDate(context, Date(now - 2 * DAY))
        val hw = tideTable(paid = false).marchTenthHighWater()
        startMain { hw + 5 * HOUR }.get().assertChart(hw, 5, current = true)
        assertEquals("DoverTides${thisYear - 1}", Utils.readFromFileEnc(context, Utils.currentDbNameAlias))
    }

    @Test
    fun showsAChosenDateAndSwitchesToUtcFromSettings() {
        setTimeZone("Asia/Dubai")
        val table = tideTable(paid = false)
        val hw = table.marchTenthHighWater()
        val now = hw + 2 * HOUR
        val activity = startMain { now }.get()
        activity.assertChart(hw, 2, current = true)

        activity.tap(R.id.dateHeader)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(thisYear, 2, 11)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("11 Mar", activity.text(R.id.dateHeader))
        // The same clock time a day later, in the band of hours from the HW nearest to it.
        val chosen = now + DAY
        val chosenHw = table.nearestHighWater(chosen)
        val hours = ceil((chosen - chosenHw).toDouble() / HOUR - 0.5).toInt()
        activity.assertChart(chosenHw, hours, current = false, prefix = hwPrefix(chosenHw, chosen))

        activity.chooseFromMenu("Settings")
        val settings = activity.supportFragmentManager.findFragmentByTag("settings") as SettingsFragment
        settings.requireView().findViewById<ImageButton>(R.id.utc_time).performClick()
        settings.dismiss()
        idle()
        activity.assertChart(chosenHw, hours, current = false, prefix = hwPrefix(chosenHw, chosen), zone = "GMT")
    }
}
