// Stand-in for React Native's bridge: the app context that modules get. JavaScript is played by the
// host runner (com.facebook.react.HostRunner): what goes to JavaScript is printed, one line each,
// and kept in lines.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactApplicationContext extends ContextWrapper {
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Always true in this stub; React Native answers whether a live bridge instance exists.
     */
    public boolean hasActiveCatalystInstance() {
        return true;
    }

    /** A JavaScript module: each call of emit(channel, data) prints "channel data". */
    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> module) {
        // In this stub every method except emit returns null and does nothing, while React
        // Native's proxy passes calls to JavaScript.
        return (T) Proxy.newProxyInstance(module.getClassLoader(), new Class<?>[]{module},
                (proxy, method, args) -> {
                    if (method.getName().equals("emit")) {
                        output(args[0] + " " + toJson(args[1]));
                    }
                    return null;
                });
    }

    public void output(String line) {
        lines.add(line);
        System.out.println(line);
    }

    public static String toJson(Object value) {
        if (value == null) return "null";
        if (value instanceof String) return JSONObject.quote((String) value);
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : (Object[]) value) {
                array.put(WritableNativeArray.toJsonValue(item));
            }
            return array.toString();
        }
        return value.toString();
    }
}
