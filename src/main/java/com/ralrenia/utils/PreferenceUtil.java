/*
 * Wraps two private SharedPreferences files opened by name, so every PreferenceUtil instance in
 * the process reads what another instance saved. Each write goes through apply(), which updates
 * the in-memory copy at once and saves to disk in the background. Every session method has a
 * Finger form that touches only the other file.
 */
package com.ralrenia.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Two preference stores: the session's, cleared at sign-out, and the fingerprint lock's, which
 * outlives a sign-out. Missing text reads as "" and a missing flag as false.
 */
public class PreferenceUtil {

    private final SharedPreferences preferences;
    private final SharedPreferences fingerPreferences;

    public PreferenceUtil(Context context) {
        preferences = context.getSharedPreferences("ralrenia_prefs", Context.MODE_PRIVATE);
        fingerPreferences = context.getSharedPreferences("ralrenia_finger_prefs", Context.MODE_PRIVATE);
    }

    public void SavePreferences(String key, String value) {
        // apply() returns before the disk write finishes, but a Get that follows already sees the
        // new value.
        preferences.edit().putString(key, value).apply();
    }

    public String GetPreferences(String key) {
        // Returns "" for a missing key. A key that was saved as a boolean throws
        // ClassCastException here.
        return preferences.getString(key, "");
    }

    public void SavePrefBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean GetPrefBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void removeAllPreferences() {
        // Clears only the session file; fingerprint entries stay.
        preferences.edit().clear().apply();
    }

    public void SavePreferencesFinger(String key, String value) {
        fingerPreferences.edit().putString(key, value).apply();
    }

    public String GetPreferencesFinger(String key) {
        return fingerPreferences.getString(key, "");
    }

    public void SavePrefBooleanFinger(String key, boolean value) {
        fingerPreferences.edit().putBoolean(key, value).apply();
    }

    public boolean GetPrefBooleanFinger(String key) {
        return fingerPreferences.getBoolean(key, false);
    }

    public void removeAllPreferencesFinger() {
        // Clears only the fingerprint file, leaving the session untouched.
        fingerPreferences.edit().clear().apply();
    }
}
