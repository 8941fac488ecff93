// Stand-in for React Native's JavaOnlyMap: a WritableMap held in Java; prints as {key=value, ...}.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Holds only strings and booleans; React Native's map also takes numbers.
 */
public class JavaOnlyMap implements WritableMap {
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
