// Stand-in for React Native's ReactNativeHost and its instance manager: creates the React context
// once, with the native modules of the app's packages registered under their JavaScript names.
// No JavaScript engine runs; whoever plays the JavaScript side uses ReactContext's hooks.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactApplicationContext reactContext;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    public synchronized ReactApplicationContext getReactContext() {
        // Built synchronously here; React Native builds the context in the background.
        if (reactContext == null) {
            reactContext = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : getPackages()) {
                reactContext.registerNativeModules(reactPackage.createNativeModules(reactContext));
            }
        }
        return reactContext;
    }
}
