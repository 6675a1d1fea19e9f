package com.garnevik.fdophase1.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept between the app's screens in its SharedPreferences.
 */
public class SharedData {
    /** The path of the last pass snapshot, which the pass print screen prints. */
    public static final String KEY_IMG_PATH = "KEY_IMG_PATH";

    private final SharedPreferences prefs;

    public SharedData(Context context) {
        prefs = context.getSharedPreferences("fdophase1", Context.MODE_PRIVATE);
    }

    public void addStringSharedPrefs(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** null when nothing was kept under the key. */
    public String getStringSharedPrefs(String key) {
        return prefs.getString(key, null);
    }
}
