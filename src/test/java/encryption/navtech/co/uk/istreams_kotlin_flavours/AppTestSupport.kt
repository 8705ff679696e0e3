package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

const val MINUTE = 60_000L
const val HOUR = 60 * MINUTE
const val DAY = 24 * HOUR

/** Milliseconds of a "yyyy-MM-dd HH:mm:ss" GMT instant. */
fun gmt(text: String): Long {
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
    format.timeZone = TimeZone.getTimeZone("GMT")
    return format.parse(text)!!.time
}

/** [instant] as [pattern] in the default time zone, or in [zone]. */
fun format(pattern: String, instant: Long, zone: String? = null): String {
    val format = SimpleDateFormat(pattern, Locale.ENGLISH)
    if (zone != null) format.timeZone = TimeZone.getTimeZone(zone)
    return format.format(Date(instant))
}

/** The calendar year the test runs in, after which Utils names the tide tables. */
val thisYear get() = Calendar.getInstance().get(Calendar.YEAR)

/** The rows of the table that Utils names for this year: this year's while [paid], last year's otherwise. */
fun tideTable(paid: Boolean): List<Map<String, String>> {
    val name = if (paid) Utils.getCurrentYearDatabaseName("Dover") else Utils.getBaseDatabaseName("Dover")
    val lines = RuntimeEnvironment.getApplication().assets.open("$name.csv").bufferedReader().readLines()
    val keys = lines.first().split(",")
    return lines.drop(1).map { keys.zip(it.split(",")).toMap() }
}

/** The instants of the high waters (the tides above the row's mean height) in the row of the GMT day holding [instant]. */
fun List<Map<String, String>>.highWaters(instant: Long): List<Long> {
    val midnight = instant - Math.floorMod(instant, DAY)
    val row = first { it["date"] == format("d-MMM", midnight, "GMT") }
    val tides = (1..4).map { row["tm$it"]!! to row["ht$it"]!! }.filter { it.first.isNotEmpty() }
    val mean = tides.map { it.second.toDouble() }.average()
    return tides.filter { it.second.toDouble() > mean }
        .map { (time, _) -> midnight + time.take(2).toLong() * HOUR + time.drop(2).toLong() * MINUTE }
}

/** The high water nearest to [instant], from its GMT day and the days either side. */
fun List<Map<String, String>>.nearestHighWater(instant: Long) =
    listOf(-DAY, 0, DAY).flatMap { highWaters(instant + it) }.minBy { abs(it - instant) }

/** The first high water from 0400 GMT on 10 Mar this year: it lies from 0400 to 1700. */
fun List<Map<String, String>>.marchTenthHighWater(): Long {
    val fourAm = gmt("$thisYear-03-10 04:00:00")
    return highWaters(fourAm).first { it >= fourAm }
}

/** The main screen's HW prefix: "HW:" for a high water on the GMT day of [instant], "HW*" for one on the day either side. */
fun hwPrefix(highWater: Long, instant: Long) = if (highWater / DAY == instant / DAY) "HW:" else "HW*"

/** Sets the default time zone of both java.util and ICU, which Utils.getSecondsDiffFromUTC reads. */
fun setTimeZone(id: String) {
    TimeZone.setDefault(TimeZone.getTimeZone(id))
    android.icu.util.TimeZone.setDefault(android.icu.util.TimeZone.getTimeZone(id))
}

/** Starts MainActivity as the launcher does, its clock reading [now]. */
fun startMain(now: () -> Long): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    controller.get().clock = now
    return controller.setup()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs [check] until it passes, for work that Billing does on the IO dispatcher. */
fun waitFor(check: () -> Unit) {
    repeat(200) {
        idle()
        if (runCatching(check).isSuccess) return
        Thread.sleep(25)
    }
    check()
}

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun MainActivity.tap(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

/** The drawable resource that the image view was last given. */
fun ImageView.shownResource() = shadowOf(drawable).createdFromResId

/** Opens the popup menu from its button and taps the entry with [label]. */
fun MainActivity.chooseFromMenu(label: String) {
    tap(R.id.menuButton)
    val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ViewGroup
    val entry = (0 until list.childCount).map { list.getChildAt(it) }.first { it.hasLabel(label) }
    entry.performClick()
    idle()
}

private fun View.hasLabel(label: String): Boolean = when (this) {
    is TextView -> text.toString() == label
    is ViewGroup -> (0 until childCount).any { getChildAt(it).hasLabel(label) }
    else -> false
}
