/*
 * Lets JavaScript forward playback progress for an item to a PlayNextSyncService that this module
 * creates and keeps, passing the app's React context along with each call.
 */
package com.teltarix.tv.modules

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.teltarix.tv.services.PlayNextSyncService

class PlayNextSyncModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    
    private val playNextSyncService = PlayNextSyncService()
    
    @ReactMethod
    fun syncPlayNext(id: String, currentTime: String, completed: Boolean) {
        playNextSyncService.syncPlayNext(reactApplicationContext, id, currentTime, completed)
    }
    
    /**
     * JavaScript looks the module up by this returned name, not by the class name.
     */
    override fun getName(): String {
        return "GooglePlayNextSync"
    }
}
