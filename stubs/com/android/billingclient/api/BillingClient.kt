// Stand-in for the Play Billing 4 client library, which no registry reached here serves, and for
// the store behind it, which can't be had. It connects on the main looper's next turn, answers a product query with one
// product per asked id priced as the stand-in's, never takes a payment (every purchase flow ends
// as cancelled by the user: unpaid), holds no purchase history unless a test's own call records
// one, and acknowledges or consumes the purchase tokens it is handed.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int)

class SkuDetails(val sku: String, val price: String)

class Purchase(val skus: List<String>, val purchaseToken: String, val purchaseState: Int, val isAcknowledged: Boolean) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

class PurchaseHistoryRecord(val skus: List<String>, val purchaseTime: Long)

class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

class PurchaseHistoryResult(val billingResult: BillingResult, val purchaseHistoryRecordList: List<PurchaseHistoryRecord>?)

class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, purchaseHistoryRecords: MutableList<PurchaseHistoryRecord>?)
}

class SkuDetailsParams(val skusList: List<String>, val type: String) {
    class Builder {
        private var skus: List<String> = emptyList()
        private var type = BillingClient.SkuType.INAPP
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private lateinit var skuDetails: SkuDetails
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class PurchaseTokenParamsBuilder<T>(private val make: (String) -> T) {
    private var token = ""
    fun setPurchaseToken(token: String) = apply { this.token = token }
    fun build() = make(token)
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    companion object {
        @JvmStatic
        fun newBuilder() = PurchaseTokenParamsBuilder(::AcknowledgePurchaseParams)
    }
}

class ConsumeParams(val purchaseToken: String) {
    companion object {
        @JvmStatic
        fun newBuilder() = PurchaseTokenParamsBuilder(::ConsumeParams)
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    private var connected = false

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_DISCONNECTED = -1
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    fun startConnection(stateListener: BillingClientStateListener) {
        connected = true
        Handler(Looper.getMainLooper()).post { stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        connected = false
    }

    /** No store takes the payment: the flow always ends as cancelled, and nothing is bought. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = BillingResult(BillingResponseCode.USER_CANCELED)
        listener?.onPurchasesUpdated(result, null)
        return result
    }

    internal fun result() = BillingResult(if (connected) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED)

    companion object {
        /** The store's record of past purchases: empty unless a test's own call adds to it. */
        val purchaseHistory = mutableListOf<PurchaseHistoryRecord>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult =
    SkuDetailsResult(result(), params.skusList.map { SkuDetails(it, "n/a (stand-in)") })

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult = result()

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult = ConsumeResult(result(), params.purchaseToken)

suspend fun BillingClient.queryPurchaseHistory(skuType: String): PurchaseHistoryResult =
    PurchaseHistoryResult(result(), BillingClient.purchaseHistory.toList())
