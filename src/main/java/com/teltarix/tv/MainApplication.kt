/*
 * Hosts React Native for the app process. The framework gets the host built here, and the only
 * package that host loads is TeltarixPackage.
 */
package com.teltarix.tv

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {

    private val mReactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(TeltarixPackage())
    }

    override fun getReactNativeHost(): ReactNativeHost = mReactNativeHost
}
