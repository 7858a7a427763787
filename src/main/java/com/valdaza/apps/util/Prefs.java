/*
 * Wraps one SharedPreferences instance; the Context constructor picks the app's default
 * preferences and delegates to the other constructor. Each getter passes its default through when
 * the key is absent, and each setter opens its own editor and commits one key.
 */
package com.valdaza.apps.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Class that makes it easier to manage SharedPreferences from various
 * modules in an app. It reads and edits the SharedPreferences
 * for you, so there's no need to worry about managing them manually.
 * 
 */
public class Prefs {

    /**
     * Protected, so subclasses read and write the same preferences object that
     * getSharedPreferences returns.
     */
    protected SharedPreferences mSharedPrefs;

    public Prefs(Context context) {
        this(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public Prefs(SharedPreferences sharedPreferences) {
        mSharedPrefs = sharedPreferences;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mSharedPrefs.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return mSharedPrefs.getInt(key, defaultValue);
    }

    public SharedPreferences getSharedPreferences() {
        return mSharedPrefs;
    }

    public String getString(String key, String defaultValue) {
        return mSharedPrefs.getString(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(key, value);
        // commit() writes to storage before returning; its success result is ignored here.
        editor.commit();
    }

    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void toggleBoolean(String key, boolean defaultValue) {
        // A missing key reads as defaultValue, so with default false the first toggle stores true.
        // The read and the write are separate steps.
        boolean currentBoolValue = getBoolean(key, defaultValue);
        setBoolean(key, !currentBoolValue);
    }

}
