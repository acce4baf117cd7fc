// Stand-in for React Native's bridge: a JavaScript object as native code reads it.
package com.facebook.react.bridge;

public interface ReadableMap {
    ReadableMapKeySetIterator keySetIterator();

    ReadableType getType(String key);

    boolean getBoolean(String key);

    double getDouble(String key);

    String getString(String key);

    ReadableMap getMap(String key);

    ReadableArray getArray(String key);
}
