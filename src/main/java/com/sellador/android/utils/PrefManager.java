/*
 * Typed get and save wrappers over a single private SharedPreferences file, opened by name on
 * every call, so all callers' keys share one namespace.
 */
package com.sellador.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file: session, token, first-run and version flags.
 */
public class PrefManager {

    private static final String PREF_NAME = "sellador_prefs";

    private PrefManager() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The default comes back only when the key is absent; a key stored under another type makes
     * the getter throw ClassCastException.
     */
    public static boolean getBool(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void saveBool(Context context, String key, boolean value) {
        // apply() writes to disk asynchronously, but a get on the same file in this process sees
        // the new value right away.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void saveString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void saveInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}
