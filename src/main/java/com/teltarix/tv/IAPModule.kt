/*
 * IAPModule exposes an IAPService to JavaScript under the name "IAPModule", forwarding each call.
 * Results reach JavaScript as the service's events, except for the provider name.
 */
package com.teltarix.tv

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

/**
 * Exposes IAPService to JavaScript; results arrive as the service's events.
 */
class IAPModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    private val iapService: BaseIAPService = IAPService(context)

    override fun getName(): String = "IAPModule"

    /**
     * This is a blocking synchronous method, so JavaScript gets the provider name back directly as
     * a value.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getProviderName(): String = iapService.getProviderName()

    @ReactMethod
    fun getUserData() = iapService.getUserData()

    @ReactMethod
    fun getProductData(skus: ReadableArray) =
        iapService.getProductData(skus.toArrayList().map { it as String }.toMutableSet())

    @ReactMethod
    fun getPurchasingUpdates(reset: Boolean) = iapService.getPurchasingUpdates(reset)

    @ReactMethod
    fun queryPurchases(isOnResume: Boolean) = iapService.queryPurchases(isOnResume)

    @ReactMethod
    fun performPurchase(sku: String) = iapService.performPurchase(sku)

    @ReactMethod
    fun notifyFulfillment(receipt: String, result: String) = iapService.notifyFulfillment(receipt, result)
}
