/*
 * Bridges Google Play Billing subscriptions to React Native: each public method starts an
 * asynchronous billing call whose callback fills a map with a requestStatus string and a
 * Gson-serialized jsons field, then emits it as a device event. getProductData caches SkuDetails
 * that performPurchase needs, so products must load before any purchase. performPurchase records
 * the chosen sku so purchasesUpdatedListener can pick the matching purchase. Completed,
 * unacknowledged purchases are acknowledged from the purchase and update paths.
 */
package com.teltarix.tv

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.google.gson.JsonArray

class IAPService(reactContext: ReactContext) : BaseIAPService() {

    private var context: ReactContext
    /**
     * Filled only by a successful getProductData; performPurchase looks skus up here.
     */
    private var skuDetails: MutableList<SkuDetails> = mutableListOf()
    /**
     * Set by performPurchase and read by purchasesUpdatedListener to choose which returned
     * purchase to report.
     */
    private var performPurchaseSku = ""

    init {
        context = reactContext
    }

    private val billingClientStateListener = object : BillingClientStateListener {
        override fun onBillingServiceDisconnected() {
        }

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            billingResult.responseCode
        }
    }

    /**
     * Receives every billing flow outcome. A non-OK code first becomes ALREADY_PURCHASED,
     * PAYMENT_DECLINED or FAILED, but a returned purchase for performPurchaseSku overwrites it
     * with SUCCESSFUL; with code OK and no matching purchase the event carries no requestStatus.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            var map = Arguments.createMap()
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> map.putString(
                        "requestStatus",
                        "ALREADY_PURCHASED"
                    )
                    BillingClient.BillingResponseCode.ERROR -> map.putString(
                        "requestStatus",
                        "PAYMENT_DECLINED"
                    )
                    else -> map.putString("requestStatus", "FAILED")
                }
            }
            // Only the first purchase whose skus include the requested one is acknowledged and
            // reported, giving jsons like {"purchase":{...originalJson fields...}}.
            purchases?.firstOrNull { it.skus.contains(performPurchaseSku) }?.let {
                val jsonDataMap = mutableMapOf<String, Any>()
                acknowledgePurchase(it)
                map.putString("requestStatus", "SUCCESSFUL")
                jsonDataMap["purchase"] = strToJson(it.originalJson)
                map.putString("jsons", objToJson(jsonDataMap))
            }
            sendEvent(context, "onPurchaseResponse", map)
        }

    /**
     * Declared after purchasesUpdatedListener because property initializers run in declaration
     * order and the listener must already exist here.
     */
    private val billingClient = BillingClient.newBuilder(reactContext)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases().build()

    init {
        billingClient.startConnection(billingClientStateListener)
    }

    override fun getProviderName(): String {
        return "GoogleIAP"
    }

    override fun getUserData() {
    }

    /**
     * Queries subscription details only; on success the reply caches the list for performPurchase
     * and sends jsons as {"productData":[...]}.
     */
    override fun getProductData(skus: MutableSet<String>) {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skus.toList())
            .setType(BillingClient.SkuType.SUBS)

        billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            var map = Arguments.createMap()
            // Process the result.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // An OK reply with a null or empty list is still reported as FAILED and leaves the
                // cached skuDetails unchanged.
                if (skuDetailsList == null || skuDetailsList?.isEmpty() == true) {
                    map.putString("requestStatus", "FAILED")
                } else {
                    val resp = JsonArray()
                    skuDetailsList?.forEach {
                        resp.add(strToJson(it.originalJson))
                    }
                    map.putString("requestStatus", "SUCCESSFUL")
                    val jsonDataMap = mutableMapOf<String, Any>()
                    jsonDataMap["productData"] = resp
                    map.putString("jsons", objToJson(jsonDataMap))
                    skuDetails = skuDetailsList!!
                }
            } else {
                map.putString("requestStatus", "FAILED")
            }
            sendEvent(context, "onProductDataResponse", map)
        }
    }

    /**
     * Emits onPurchaseUpdatesResponse only when the query succeeds with at least one subscription;
     * otherwise nothing is sent. Receipts hold only unacknowledged purchases, so two acknowledged
     * subscriptions yield an empty array marked SUCCESSFUL.
     */
    override fun getPurchasingUpdates(reset: Boolean) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, purchases ->
            if (!purchases.isEmpty() && billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                var map = Arguments.createMap()
                val jsonDataMap = mutableMapOf<String, Any>()
                val purchaseData = JsonArray()

                purchases.forEach {
                    if (!it.isAcknowledged) {
                        purchaseData.add(strToJson(it.originalJson))

                        // acknowledge newly purchased item
                        acknowledgePurchase(it)
                    }
                }
                map.putString("requestStatus", "SUCCESSFUL")
                jsonDataMap["receipts"] = purchaseData
                map.putString("jsons", objToJson(jsonDataMap))
                sendEvent(context, "onPurchaseUpdatesResponse", map)
            }
        }
    }

    /**
     * Always emits onQueryPurchasesResponse, echoing isOnResume whatever the result code.
     */
    override fun queryPurchases(isOnResume: Boolean) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, purchases ->
            val isSuccess = (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
            var map = Arguments.createMap()
            val jsonDataMap = mutableMapOf<String, Any>()
            map.putString("requestStatus", if (isSuccess) "SUCCESSFUL" else "FAILED")
            map.putBoolean("isOnResume", isOnResume)
            // With no purchases jsons is just {}; otherwise receipts keeps only PURCHASED ones, so
            // pending purchases are left out.
            if (!purchases.isEmpty()) {
                val purchList = JsonArray()
                purchases.forEach {
                    val isPurchased = it.purchaseState == Purchase.PurchaseState.PURCHASED
                    it.isAcknowledged
                    if (isPurchased) {
                        purchList.add(strToJson(it.originalJson))
                    }
                }
                jsonDataMap["receipts"] = purchList
            }
            map.putString("jsons", objToJson(jsonDataMap))
            sendEvent(context, "onQueryPurchasesResponse", map)
        }
    }

    /**
     * Needs a prior successful getProductData for this sku, since first throws
     * NoSuchElementException when the cache lacks it. With no current activity no flow is
     * launched, though performPurchaseSku is already updated.
     */
    override fun performPurchase(sku: String) {
        performPurchaseSku = sku
        val skuDetail = skuDetails.first { it.sku == sku }
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetail)
            .build()
        val activity = context.currentActivity
        activity?.let {
            billingClient.launchBillingFlow(it, flowParams)
        }
    }

    override fun notifyFulfillment(receipt: String, result: String) {
    }

    /**
     * Acts only on completed, not yet acknowledged purchases, so pending or repeated ones send no
     * request.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return
        }
        if (purchase.isAcknowledged) {
            return
        }
        val params =
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()

        billingClient.acknowledgePurchase(
            params,
            acknowledgePurchaseResponseListener
        )
    }

    /**
     * Each acknowledgement reply emits onPurchaseAcknowledgedResponse with requestStatus
     * SUCCESSFUL.
     */
    private val acknowledgePurchaseResponseListener =
        AcknowledgePurchaseResponseListener { billingResult ->
            var map = Arguments.createMap()
            map.putString("requestStatus", "SUCCESSFUL")
            sendEvent(context, "onPurchaseAcknowledgedResponse", map)
        }
}
