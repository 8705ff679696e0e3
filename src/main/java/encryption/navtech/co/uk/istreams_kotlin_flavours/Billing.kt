/*
 * Wraps the Android billing client for one-time in-app products. On construction it connects,
 * loads product details for a fixed list of product IDs into a shared list, and broadcasts
 * "SkuDetailsReady". It then replays purchase history to restore tool flags and a tide-data expiry
 * date. purchaseProduct only finds products once that list has been filled by the setup coroutine.
 * New purchases flow from onPurchasesUpdated to handlePurchase, which acknowledges tool products
 * and hands the rest to consumePurchase; consumePurchase extends the expiry date and broadcasts
 * "SubscriptionPurchased". All of this work runs in GlobalScope coroutines on Dispatchers.IO, off
 * the main thread.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.app.Activity
import android.content.Intent
import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResult
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryPurchaseHistory
import com.android.billingclient.api.querySkuDetails

import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Implements the purchase-update listener because the client built in launchBillingCycle registers
 * this object, so every purchase result comes back to onPurchasesUpdated.
 */
class Billing(activity: FragmentActivity, view: View): PurchasesUpdatedListener, PurchaseHistoryResponseListener {
    lateinit var billingClient: BillingClient
    var view : View = view
    /**
     * Filled once, by the coroutine started after a successful connection; purchaseProduct
     * searches it, so it stays empty if setup fails or has not finished.
     */
    var skuDetailsArrayList : ArrayList<SkuDetails> =   ArrayList<SkuDetails>()
    var activity: Activity = activity

    /**
     * Constructing a Billing immediately opens the billing connection and starts the product and
     * history queries.
     */
    init {
        launchBillingCycle()
        }

    private fun launchBillingCycle() {

        billingClient = BillingClient.newBuilder(view.context)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only an OK setup result loads products and restores history; any other result
                // leaves the product list empty and sends no broadcast.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK   ) {
                    println("BILLING | startConnection | RESULT OK")
                    GlobalScope.launch(Dispatchers.IO){
                        val skuDetailsResult = queryInAppSkuDetails()
                        skuDetailsResult.skuDetailsList!!.forEach {
                            skuDetailsArrayList.add(it)
                        }
                        val intent = Intent("SkuDetailsReady")
                        intent.putExtra("message", "Success")
                        LocalBroadcastManager.getInstance(view.context).sendBroadcast(intent)
                        // Runs after the broadcast, so receivers of "SkuDetailsReady" may act
                        // before the restored flags and expiry date are written.
                        checkExpiryDateAndPurchaseHistoryAgree()
                    }
                }
            }
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    suspend fun queryInAppSkuDetails(): SkuDetailsResult {
        val skuList = ArrayList<String>()
        // The part after the last hyphen of a fixed version string is inserted into every product
        // ID below, so all five IDs share that segment.
        val shortVersionName = "1.93-np233".substringAfterLast("-")
        skuList.add(String.format("uk.co.navsoft.istreams.%s.cts.tool", shortVersionName))
        skuList.add(String.format("uk.co.navsoft.istreams.%s.set.tool", shortVersionName))
        skuList.add(String.format("uk.co.navsoft.istreams.%s.1month.tidedata", shortVersionName))
        skuList.add(String.format("uk.co.navsoft.istreams.%s.6month.tidedata", shortVersionName))
        skuList.add(String.format("uk.co.navsoft.istreams.%s.1year.tidedata", shortVersionName))
        val params = SkuDetailsParams.newBuilder()
        // All five products, including the tide-data periods, are queried as one-time in-app items
        // rather than subscriptions.
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

        // leverage querySkuDetails Kotlin extension function
        return billingClient.querySkuDetails(params.build())
    }

    fun purchaseProduct(sku: String) {
        val skuDetailList = ArrayList<SkuDetails>()
        skuDetailsArrayList.forEach {
            // Compares each stored product ID, with its first 29 characters dropped, against the
            // argument, so callers pass a short name such as "set.tool" or "1month.tidedata", the
            // same forms handlePurchase and consumePurchase test.
            if (it.sku.drop(29) == sku)
                skuDetailList.add(it)
        }

        // If several details match, the first one is the product that gets bought.
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetailList[0])
            .build()
        billingClient.launchBillingFlow(activity, flowParams)
    }

    override  fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Each purchase is handled in its own coroutine; cancelled flows and other error codes
        // change nothing.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                GlobalScope.launch(Dispatchers.IO){
                    handlePurchase(purchase)
                }            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A cancelled purchase flow is ignored.
        } else {
            // Other error codes are ignored.
        }
    }

    suspend fun handlePurchase(purchase: Purchase) {
        // Only purchases in the PURCHASED state are processed; a pending purchase is left
        // untouched here.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            GlobalScope.launch(Dispatchers.IO){
                // Tool products are acknowledged so they stay owned, while every other product is
                // consumed so it can be bought again and its period added to the expiry date.
                if (purchase.skus[0].drop(29).contains(".tool")) {
                    // Acknowledge the purchase if it hasn't already been acknowledged.
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                        launch(Dispatchers.IO){

                            val ackPurchaseResult = billingClient.acknowledgePurchase(acknowledgePurchaseParams.build())
                        }
                    }
                } else {
                    consumePurchase(purchase)
                }

                // The tool flag is written straight away, without waiting for the acknowledgement
                // coroutine, so it is set even if the acknowledgement later fails.
                if (purchase.skus[0].drop(29)  == "set.tool")
                    Utils.encToolIsPurchased(true, view.context,Utils.setToolPrefName)
                else if (purchase.skus[0].drop(29)  == "cts.tool")
                    Utils.encToolIsPurchased(true, view.context,Utils.ctsToolPrefName)

            }
        }
    }

    /**
     * The expiry date is extended only when consumption returns OK: by 1, 6 or 12 months for the
     * three tide-data names. A failed consume changes nothing and sends no broadcast.
     */
    internal fun consumePurchase(purchase: Purchase) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        GlobalScope.launch(Dispatchers.IO) {
            val consumeResult = billingClient.consumePurchase(consumeParams)
            if (consumeResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Handle the success of the consume operation.
                when (purchase.skus[0].drop(29)) {
                    "1month.tidedata" -> Utils.increaseRandomExpirationDate(view.context, 1)
                    "6month.tidedata" -> Utils.increaseRandomExpirationDate(view.context, 6)
                    "1year.tidedata" -> Utils.increaseRandomExpirationDate(view.context, 12)
                }
                val intent = Intent("SubscriptionPurchased")
                intent.putExtra("message", "Success")
                LocalBroadcastManager.getInstance(view.context).sendBroadcast(intent)

            }
        }
    }

    override fun onPurchaseHistoryResponse(billingResult: BillingResult, purchaseHistoryRecords: MutableList<PurchaseHistoryRecord>?) {
       TODO("Not yet implemented")
    }

    /**
     * Rebuilds the expiry date from history by adding up the time each tide-data purchase still
     * has left after now. For example, if a 1-month purchase ends 20 days from now and a 1-year
     * purchase ends 300 days from now, the result is now plus 320 days. Purchases that have
     * already ended add nothing. Tool flags are only ever set to true here.
     */
    suspend fun checkExpiryDateAndPurchaseHistoryAgree() {
        // 1. Get the list of purchases.
        // 2. Check if any of the purchases is valid.
        // 3. If a purchase is valid do accordingly:
        //      a) If it is cts.tool or set.tool purchase save it
        //      b) If it is a .tideData then add the length to the expiry date
        // 4. Set preferences
        // 5. Broadcast a success message

        val purchaseHistoryResult = billingClient.queryPurchaseHistory( BillingClient.SkuType.INAPP)
        val nowDate = Calendar.getInstance().time
        var newExpiryDate = nowDate.time

        purchaseHistoryResult.purchaseHistoryRecordList?.forEach {purchase ->
            val purchaseDate = Date(purchase.purchaseTime)

            when (purchase.skus[0].drop(29)){
                "cts.tool" -> Utils.encToolIsPurchased(true, view.context,Utils.ctsToolPrefName)
                "set.tool" -> Utils.encToolIsPurchased(true, view.context,Utils.setToolPrefName)
                "1month.tidedata" -> {
                    // The purchase time is moved forward by the product's period; only the part of
                    // that end date lying after now is counted.
                    val newPurchaseDate = purchaseDate.addMonths(1)
                    if (newPurchaseDate.after(nowDate)) {
                        val difference = newPurchaseDate.time - nowDate.time
                        newExpiryDate += difference
                    }
                }
                "6month.tidedata" -> {
                    val newPurchaseDate = purchaseDate.addMonths(6)
                    if (newPurchaseDate.after(nowDate)) {
                        val difference = newPurchaseDate.time - nowDate.time
                        newExpiryDate += difference
                    }
                }
                "1year.tidedata" -> {
                    val newPurchaseDate = purchaseDate.addYears(1)
                    if (newPurchaseDate.after(nowDate)) {
                        val difference = newPurchaseDate.time - nowDate.time
                        newExpiryDate += difference
                    }
                }
            }
        }
        // The expiry date is written only when at least one tide-data purchase is still running,
        // so an earlier stored date is not cleared by an empty or expired history.
        if (newExpiryDate > nowDate.time)
            Utils.setExpirationDate(view.context, Date(newExpiryDate))

        // Sent whether or not anything changed, so listeners refresh after every history check.
        val intent = Intent("SubscriptionPurchased")
        intent.putExtra("message", "Success")
        LocalBroadcastManager.getInstance(view.context).sendBroadcast(intent)
    }

}
