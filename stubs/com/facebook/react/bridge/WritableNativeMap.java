// Stand-in for React Native's bridge: a WritableMap kept in order; toString() gives its JSON.
package com.facebook.react.bridge;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
    final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        Iterator<String> keys = values.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public ReadableType getType(String key) {
        return WritableNativeArray.typeOf(values.get(key));
    }

    @Override
    public boolean getBoolean(String key) {
        return (Boolean) values.get(key);
    }

    @Override
    public double getDouble(String key) {
        return ((Number) values.get(key)).doubleValue();
    }

    @Override
    public String getString(String key) {
        return (String) values.get(key);
    }

    @Override
    public ReadableMap getMap(String key) {
        return (ReadableMap) values.get(key);
    }

    @Override
    public ReadableArray getArray(String key) {
        return (ReadableArray) values.get(key);
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        // Any ReadableMap is stored here by reference, while React Native's WritableNativeMap
        // accepts only its own native map type or null.
        values.put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        // Any ReadableArray is stored here by reference, while React Native's accepts only its own
        // native array type or null.
        values.put(key, value);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                json.put(e.getKey(), WritableNativeArray.toJsonValue(e.getValue()));
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
