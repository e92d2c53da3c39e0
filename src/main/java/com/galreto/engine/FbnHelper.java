/*
 * Reads and writes string values in a private SharedPreferences file of the running game activity,
 * and tests whether a class can be loaded by name. Every preference call reaches the activity
 * through FbnNativeActivity.getActivity(), so that activity must already be set.
 */
package com.galreto.engine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galreto.engine.google.FbnNativeActivity;

/**
 * Small helpers for the game activity: its private shared preferences and a class lookup.
 */
public class FbnHelper {

    private static final String LOG_TAG = "five-bn:java";
    private static final String PREFS_NAME = "FbnHelper";

    private static SharedPreferences getPrefs() {
        Activity activity = FbnNativeActivity.getActivity();
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when the key was never set.
     */
    public static String getSharedPrefValue(String key) {
        return getPrefs().getString(key, "");
    }

    public static void setSharedPrefValue(String key, String value) {
        // apply writes to disk asynchronously, but the new value can be read back at once.
        getPrefs().edit().putString(key, value).apply();
    }

    public static boolean checkClassExistence(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            Log.v(LOG_TAG, "checkClassExistence - no class " + className);
            return false;
        }
    }
}
