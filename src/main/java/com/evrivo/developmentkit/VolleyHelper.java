/*
 * Lazily creates one shared RequestQueue. getInstance is synchronized so concurrent first calls
 * build only one, and the context passed on later calls is ignored.
 */
package com.evrivo.developmentkit;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the application.
 */
final class VolleyHelper {
    private static VolleyHelper instance;
    private final RequestQueue requestQueue;

    private VolleyHelper(Context context) {
        // The application context keeps the long-lived queue from holding an activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    static synchronized VolleyHelper getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyHelper(context);
        }
        return instance;
    }

    RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
