/*
 * Robolectric tests that open each popup-menu entry on the main screen and check the dialog or
 * activity it leads to. setUp sets the default time zone to GMT and clears
 * BillingClient.purchaseHistory, the records a restore reads. It then starts MainActivity with its
 * clock five hours after 10 March's first high water in last year's table, the table used while
 * unpaid. Each test goes through chooseFromMenu and reads views of the fragment found by its tag.
 * It compares them with values worked out from the tide table asset or with fixed expected
 * strings.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchaseHistoryRecord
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
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class MenuDialogsTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    /**
     * Read by the activity's clock lambda on every call, so the activity sees any later
     * assignment.
     */
    private var now = 0L

    @Before
    fun setUp() {
        setTimeZone("GMT")
        // The history list is shared across tests, so records added by the purchases test must not
        // carry over.
        BillingClient.purchaseHistory.clear()
        // Five hours after 10 Mar's HW in last year's table, the one used while unpaid.
        now = tideTable(paid = false).marchTenthHighWater() + 5 * HOUR
        activity = startMain { now }.get()
    }

    @Test
    fun infoShowsTheAreasHelp() {
        activity.chooseFromMenu("Info")
        val info = activity.supportFragmentManager.findFragmentByTag("info") as InfoFragment
        // The shadow keeps the last HTML loaded into the web view, with its base URL.
        val html = shadowOf(info.requireView().findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL
        assertEquals("file:///android_res/drawable/", html.baseUrl)
        assertTrue(html.data.contains("Dover Strait"))
        // The newline and indentation must match the HTML text exactly.
        assertTrue(html.data.contains("high water at\n         Dover"))
    }

    @Test
    fun settingsShowsTheTableAndSavesTheTimeBase() {
        activity.chooseFromMenu("Settings")
        val view = activity.supportFragmentManager.findFragmentByTag("settings")!!.requireView()
        assertEquals("1.93-np233_16", view.findViewById<TextView>(R.id.versionLabel).text.toString())
        assertTrue(view.findViewById<TextView>(R.id.subscription_label).text.startsWith("\uD83D\uDED2 to enable"))
        // Unpaid, so the label names last year's table.
        assertEquals("DoverTides${thisYear - 1}", view.findViewById<TextView>(R.id.tideTableLabel).text.toString())

        val utc = view.findViewById<ImageButton>(R.id.utc_time)
        val local = view.findViewById<ImageButton>(R.id.local_time)
        // Local time starts selected; each click saves the choice at once, read back through
        // Utils.getIsUtcTime.
        assertTrue(local.isSelected)
        utc.performClick()
        assertTrue(utc.isSelected && !local.isSelected)
        assertTrue(Utils.getIsUtcTime(context))
        assertEquals(R.drawable.utc_label_white, shadowOf(utc.drawable).createdFromResId)
        local.performClick()
        assertFalse(Utils.getIsUtcTime(context))
        assertEquals(R.drawable.local_label_white, shadowOf(local.drawable).createdFromResId)
    }

    @Test
    fun purchasesShowStandInPricesTakeNoPaymentAndRestoreHistory() {
        activity.chooseFromMenu("InApp Purchase")
        val fragment = activity.supportFragmentManager.findFragmentByTag("purchases") as InAppPurchasesFragment
        val view = fragment.requireView()
        val buy1Month = view.findViewById<Button>(R.id.buy1Month)
        // Prices arrive from work on the IO dispatcher, so the test waits until the text is filled
        // in; every product then shows the same text.
        waitFor { check(buy1Month.text.contains("stand-in")) }
        for (id in listOf(R.id.buy6Months, R.id.buy1Year, R.id.buySetTool, R.id.buyCtsTool)) {
            assertEquals(buy1Month.text, view.findViewById<Button>(id).text)
        }

        buy1Month.performClick()
        idle()
        // The buy click takes no payment, so no subscription days are added.
        assertTrue(Utils.daysRemaininOnSubscription(context) < 0)

        // A month's data bought ten days ago and the set tool, as the store's history records them.
        val tenDaysAgo = System.currentTimeMillis() - 10 * 86_400_000L
        // Both records are dated ten days back, as a restore would find them.
        BillingClient.purchaseHistory.add(PurchaseHistoryRecord(listOf("uk.co.navsoft.istreams.np233.1month.tidedata"), tenDaysAgo))
        BillingClient.purchaseHistory.add(PurchaseHistoryRecord(listOf("uk.co.navsoft.istreams.np233.set.tool"), tenDaysAgo))
        view.findViewById<Button>(R.id.restoreButton).performClick()
        // The restore is done once it hides the Set tool entry, the tool just restored.
        waitFor { check(view.findViewById<View>(R.id.menu_set_tool).visibility == View.GONE) }
        // A month bought ten days ago leaves 18 to 21 days depending on month length; the range
        // also accepts 17.
        assertTrue(Utils.daysRemaininOnSubscription(context) in 17..21)
        // The CTS tool was not bought, so its entry stays visible.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.menu_cts_tool).visibility)
        assertTrue(view.findViewById<TextView>(R.id.buy1monthTextView).text.startsWith("Add "))

        // Closing the dialog reloads this year's table.
        fragment.dismiss()
        idle()
        // Dismissing reports value 2, which reloads the paid table. The HW label must then show
        // that table's nearest high water.
        val paidHw = tideTable(paid = true).nearestHighWater(now)
        assertEquals("${hwPrefix(paidHw, now)} ${format("HHmm", paidHw)}", activity.text(R.id.hwLabel))
    }

    @Test
    fun rateToolInterpolatesForTheSelectedDate() {
        activity.chooseFromMenu("Rate tool")
        val view = activity.supportFragmentManager.findFragmentByTag("interpolator")!!.requireView()
        fun label(id: Int) = view.findViewById<TextView>(id).text.toString()
        assertEquals("Dover mean tide ranges:", label(R.id.headerLabel))
        assertEquals("Neaps 3.2m", label(R.id.avgNeapsLabel))
        assertEquals("Springs 6.0m", label(R.id.avgSpringsLabel))
        assertEquals("10 Mar", label(R.id.dateLabel))
        // The mean of the day's rises and falls, placed between neaps (3.2 m) and springs (6.0 m).
        val row = tideTable(paid = false).first { it["date"] == "10-Mar" }
        // mapNotNull drops an empty ht4. Example: heights 1.0, 5.6 and 1.0 give ranges 4.6 and
        // 4.6, mean 4.6.
        val meanRange = (1..4).mapNotNull { row["ht$it"]!!.toDoubleOrNull() }.zipWithNext { a, b -> abs(a - b) }.average()
        // For that example, (4.6 - 3.2) / 2.8 = 0.5.
        val springsNeaps = (meanRange - 3.2) / (6.0 - 3.2)
        assertEquals(String.format("%.1fm", meanRange), label(R.id.rangeLabel))
        // 0.5 * 10 + 0.5 = 5.5 truncates to 5, clamped to the slider's 0 to 10.
        assertEquals((springsNeaps * 10 + 0.5).toInt().coerceIn(0, 10), view.findViewById<SeekBar>(R.id.tideRangeSlider).progress)
        assertEquals("2.9", label(R.id.tvMin))
        assertEquals("5.1", label(R.id.tvMax))
        // For that example, 2.9 + 2.2 * 0.5 = 4.0, shown as "4.0".
        assertEquals(String.format("%.1f", 2.9 + (5.1 - 2.9) * springsNeaps), label(R.id.intpLabel))
    }

    @Test
    fun otherAreasListsTheOtherAtlasesAndOpensTheirStorePages() {
        activity.chooseFromMenu("Other areas")
        val started = shadowOf(activity).nextStartedActivity
        val about = Robolectric.buildActivity(AboutActivity::class.java, started).setup().get()
        val list = about.findViewById<android.widget.LinearLayout>(R.id.linearLayout).getChildAt(0) as ListView
        val titles = (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
        // The list holds the other atlases but not this Dover Strait one.
        assertEquals(16, titles.size)
        assertFalse(titles.contains("iStreams - Dover Strait"))

        // The first entry opens a view intent aimed at the store app, with the atlas's id at the
        // end of the link.
        list.performItemClick(null, 0, 0)
        val store = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("com.android.vending", store.`package`)
        assertTrue(store.dataString!!.endsWith("id=encryption.navtech.co.uk.istreams_kotlin_flavours.np337"))
        // The last of the 16 entries, at position 15.
        list.performItemClick(null, 15, 15)
        assertTrue(shadowOf(about).nextStartedActivity.dataString!!.endsWith("id=uk.co.navsoft.dutchlog"))
    }

    @Test
    fun unpurchasedToolsPlayTheirVideo() {
        // With neither tool bought, each entry starts VideoActivity with the tool's raw video id
        // in the "PAYLOAD" extra.
        activity.chooseFromMenu("Set tool")
        val setVideo = shadowOf(activity).nextStartedActivity
        assertEquals(R.raw.set_tool, setVideo.getIntExtra("PAYLOAD", 0))
        activity.chooseFromMenu("CTS tool")
        assertEquals(R.raw.cts_android, shadowOf(activity).nextStartedActivity.getIntExtra("PAYLOAD", 0))

        val video = Robolectric.buildActivity(VideoActivity::class.java, setVideo).setup().get()
        val videoView = video.findViewById<VideoView>(R.id.videoView)
        // The video activity builds an android.resource URI from its package name and the raw id.
        assertEquals("android.resource://${video.packageName}/${R.raw.set_tool}", shadowOf(videoView).videoURIString)
        // Stopping the video finishes the activity.
        video.stopVideo(videoView)
        assertTrue(video.isFinishing)
    }
}
