/*
 * Stores one JSON object as a string under a single key of a private preferences file, and parses
 * it back.
 */
package com.mt.platform.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPrefManager {
    private static final String PREF_NAME = "mt_platform";
    private static final String KEY_DATA = "data";
    private String TAG = "SharedPrefManager";
    private SharedPreferences preferences;

    public SharedPrefManager(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public JSONObject read() {
        String data = preferences.getString(KEY_DATA, null);
        if (data == null) {
            // Nothing stored yet gives null, and so does stored text that is not valid JSON.
            return null;
        }
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    public void write(JSONObject json) {
        // Replaces the whole stored object. commit writes before it returns, so a read right after
        // sees the new value.
        preferences.edit().putString(KEY_DATA, json.toString()).commit();
    }
}
