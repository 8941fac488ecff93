// Stand-in for React Native's Arguments: creates the maps that native code hands to JavaScript.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        // React Native returns a native-backed WritableNativeMap here.
        return new JavaOnlyMap();
    }
}
