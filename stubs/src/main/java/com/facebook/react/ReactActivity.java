// Stand-in for React Native's ReactActivity (React Native needs native libraries and a JavaScript
// engine that the JVM here cannot load): starts the app's React context and tells it which
// activity is in front; it renders nothing.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import com.facebook.react.bridge.ReactContext;

public abstract class ReactActivity extends Activity {

    /** The JavaScript component to render; the stand-in renders none. */
    protected String getMainComponentName() {
        return null;
    }

    private ReactContext reactContext() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reactContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        reactContext().onHostResume(this);
    }

    @Override
    protected void onDestroy() {
        // Clears unconditionally; React Native clears only when this activity is current.
        reactContext().onHostDestroy();
        super.onDestroy();
    }
}
