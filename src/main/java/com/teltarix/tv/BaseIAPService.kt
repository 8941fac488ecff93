/*
 * Declares the in-app purchase operations a store provider implements, on top of inherited event
 * helpers; all but getProviderName return nothing, so results must arrive another way.
 */
package com.teltarix.tv

abstract class BaseIAPService: EventEmitterService() {
    abstract fun getProviderName(): String

    abstract fun getUserData()

    abstract fun getProductData(skus: MutableSet<String>)

    abstract fun getPurchasingUpdates(reset: Boolean = false)

    abstract fun queryPurchases(isOnResume: Boolean)

    abstract fun performPurchase(sku: String)

    abstract fun notifyFulfillment(receipt: String, result: String)
}
