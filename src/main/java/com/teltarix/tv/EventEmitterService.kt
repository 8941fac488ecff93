/*
 * Supplies shared helpers for native-to-JavaScript messaging: sendEvent hands an event name and
 * map to React Native's device event emitter, while the other two convert objects to JSON strings
 * and JSON strings to Gson JsonObject trees.
 */
package com.teltarix.tv

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.gson.Gson
import com.google.gson.JsonObject

open class EventEmitterService {

    fun sendEvent(reactContext: ReactContext, eventName: String, params: WritableMap?) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    fun objToJson(obj: Any): String {
        return Gson().toJson(obj)
    }

    fun strToJson(obj: String):JsonObject{
        return Gson().fromJson<JsonObject>(obj.toString(), JsonObject::class.java)
    }
}
