// Stand-in for React Native's bridge: a WritableArray kept in order; toString() gives its JSON.
package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    final List<Object> values = new ArrayList<>();

    static ReadableType typeOf(Object value) {
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Number) return ReadableType.Number;
        if (value instanceof String) return ReadableType.String;
        if (value instanceof ReadableMap) return ReadableType.Map;
        return ReadableType.Array;
    }

    static Object toJsonValue(Object value) {
        if (value == null) return JSONObject.NULL;
        if (value instanceof WritableNativeMap) return ((WritableNativeMap) value).toJson();
        if (value instanceof WritableNativeArray) return ((WritableNativeArray) value).toJson();
        return value;
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public ReadableType getType(int index) {
        return typeOf(values.get(index));
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) values.get(index);
    }

    @Override
    public double getDouble(int index) {
        return ((Number) values.get(index)).doubleValue();
    }

    @Override
    public String getString(int index) {
        return (String) values.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) values.get(index);
    }

    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) values.get(index);
    }

    @Override
    public void pushNull() {
        values.add(null);
    }

    @Override
    public void pushMap(ReadableMap value) {
        // Any ReadableMap is stored here by reference, while React Native's WritableNativeArray
        // accepts only its own native map type or null.
        values.add(value);
    }

    @Override
    public void pushArray(ReadableArray value) {
        // Any ReadableArray is stored here by reference, while React Native's accepts only its own
        // native array type or null.
        values.add(value);
    }

    @Override
    public void pushBoolean(boolean value) {
        values.add(value);
    }

    @Override
    public void pushInt(int value) {
        values.add(value);
    }

    @Override
    public void pushDouble(double value) {
        values.add(value);
    }

    @Override
    public void pushString(String value) {
        values.add(value);
    }

    public JSONArray toJson() {
        JSONArray json = new JSONArray();
        for (Object value : values) {
            json.put(toJsonValue(value));
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
