// Stand-in for React Native's ReadableMap: a map that JavaScript receives as an object.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    HashMap<String, Object> toHashMap();
}
