/*
 * MainApplication's React Native host asks this package for the app's native modules and registers
 * them with the bridge.
 */
package com.teltarix.tv

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.teltarix.tv.modules.PlayNextSyncModule

/**
 * Creates the app's native modules for React Native.
 */
class TeltarixPackage : ReactPackage {
    /**
     * Each call builds a new PlayNextSyncModule and a new IAPModule, both bound to the React
     * context that was passed in.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(PlayNextSyncModule(reactContext), IAPModule(reactContext))
}
