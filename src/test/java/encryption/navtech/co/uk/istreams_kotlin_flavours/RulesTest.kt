/*
 * Checks the app's expiry arithmetic, tide tables and purchase handling under Robolectric. It
 * calls Utils directly and, for purchases, calls Billing on a started MainActivity. Utils keeps
 * its values in the application's stored state, so each expectation depends on what earlier calls
 * in the same test saved.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Milliseconds in one day, used to build expiry dates relative to now.
     */
    private val day = 86_400_000L

    @Test
    fun expiryExtendsFromTheLaterOfNowAndTheOldExpiry() {
        // A fresh install counts as expired a week ago.
        assertEquals(-7, Utils.daysRemaininOnSubscription(context))
        // A month is 28 to 31 days; the whole days left may fall one short.
        Utils.increaseRandomExpirationDate(context, 1)
        assertTrue(Utils.daysRemaininOnSubscription(context) in 27..31)

        // Ten days and an hour ahead is later than now, so the 12 months are added to it. That
        // gives 10 plus 365 or 366 days, so 375 or 376 whole days; the extra hour stops the few
        // milliseconds that pass from dropping the count to 374.
        Utils.setExpirationDate(context, Date(System.currentTimeMillis() + 10 * day + 3_600_000))
        Utils.increaseRandomExpirationDate(context, 12)
        assertTrue(Utils.daysRemaininOnSubscription(context) in 375..376)
    }

    @Test
    fun meanRangeAndSpringsNeapsPositionForFourAndThreeTideDays() {
        // Builds one table row; a day with three tides gets an empty string for ht4.
        fun row(date: String, vararg heights: String) = JSONObject().put("date", date)
            .put("ht1", heights[0]).put("ht2", heights[1]).put("ht3", heights[2]).put("ht4", heights.getOrElse(3) { "" })
        val table = JSONArray().put(row("1-Jan", "5.9", "1.1", "5.7", "1.3")).put(row("2-Jan", "6.0", "1.0", "5.8"))

        // Successive ranges 5.9−1.1, 5.7−1.1 and 5.7−1.3 are 4.8, 4.6 and 4.4, averaging 4.6 m;
        // the three-tide day's ranges 5.0 and 4.8 average 4.9 m.
        assertEquals("4.6m", Utils.getTideRangeForDate("1 Jan", table, "DoverTides2026"))
        // Both positions fit a linear scale on which a 3.2 m mean range is 0 and 6.0 m is 1:
        // (4.6−3.2)/2.8 = 0.5 and (4.9−3.2)/2.8 = 1.7/2.8.
        assertEquals(0.5, Utils.getSpringsNeapsRangePercentageForDate("1 Jan", table, "DoverTides2026", "Dover"), 1e-9)
        assertEquals("4.9m", Utils.getTideRangeForDate("2 Jan", table, "DoverTides2026"))
        assertEquals(1.7 / 2.8, Utils.getSpringsNeapsRangePercentageForDate("2 Jan", table, "DoverTides2026", "Dover"), 1e-9)
    }

    @Test
    fun purchasesTheStoreReportsExtendTheSubscriptionAndUnlockTools() {
        val activity = startMain { System.currentTimeMillis() }.get()
        val billing = Billing(activity, activity.findViewById(android.R.id.content))
        // Each purchase is PURCHASED and not yet acknowledged, with its product id under the app's
        // prefix.
        fun bought(product: String) = Purchase(listOf("uk.co.navsoft.istreams.np233.$product"), "token-$product", Purchase.PurchaseState.PURCHASED, false)
        billing.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), listOf(bought("6month.tidedata"), bought("cts.tool")))

        waitFor {
            // The install starts out expired, so six months run from now: 181 to 184 days, and the
            // whole-day count may fall short of that.
            assertTrue(Utils.daysRemaininOnSubscription(context) in 179..184)
            assertTrue(Utils.decToolIsPurchased(context, Utils.ctsToolPrefName))
        }
        // Only the tool that was bought unlocks; the set tool stays locked.
        assertTrue(!Utils.decToolIsPurchased(context, Utils.setToolPrefName))
    }
}
