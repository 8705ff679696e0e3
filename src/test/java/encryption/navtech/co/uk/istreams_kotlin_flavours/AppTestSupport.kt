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
import java.util.Locale
import java.util.TimeZone

/** Milliseconds of a "yyyy-MM-dd HH:mm:ss" GMT instant. */
fun gmt(text: String): Long {
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
    format.timeZone = TimeZone.getTimeZone("GMT")
    return format.parse(text)!!.time
}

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
