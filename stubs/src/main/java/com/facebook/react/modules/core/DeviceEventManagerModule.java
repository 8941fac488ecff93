// Stand-in for React Native's DeviceEventManagerModule: its RCTDeviceEventEmitter JavaScript module,
// through which native code emits events that JavaScript listeners receive.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
