/*
 * Wraps the default SharedPreferences with static getters and setters keyed by plain strings. The
 * setters use apply(), so a value is visible in memory at once and reaches disk in the background.
 * getInt also reads integers that were stored as text.
 */
package fenrelia.locker.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the lock screen settings in the default SharedPreferences.
 */
public class Pref {
    public static final String KEY_AVERAGECOLOR = "averageColor";
    public static final String KEY_NEXT_ALARM = "next_alarm";
    public static final String KEY_SHOW_EVENTS = "show_calendar";
    public static final String KEY_SECURITYSYSTEM = "securitySystem";

    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return getSharedPreferences(context).getBoolean(key, def);
    }

    /**
     * Reads an int, or an int stored as text (e.g. "2"); def when missing or unreadable.
     */
    public static int getInt(Context context, String key, int def) {
        SharedPreferences sp = getSharedPreferences(context);
        try {
            // A value stored as a String makes getInt throw ClassCastException, which switches to
            // parsing the text.
            return sp.getInt(key, def);
        } catch (ClassCastException e) {
            try {
                // A missing key gives null and a NullPointerException, and unreadable text gives a
                // NumberFormatException; both are RuntimeExceptions and return def. For example, "
                // 2 " is trimmed and read as 2.
                return Integer.parseInt(sp.getString(key, null).trim());
            } catch (RuntimeException e2) {
                return def;
            }
        }
    }

    public static String getString(Context context, String key, String def) {
        return getSharedPreferences(context).getString(key, def);
    }

    public static void set(Context context, String key, boolean value) {
        getSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void set(Context context, String key, String value) {
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void setInt(Context context, String key, int value) {
        getSharedPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * True when the lock screen's own PIN is on.
     */
    public static boolean isSecured(Context context) {
        return getBoolean(context, KEY_SECURITYSYSTEM, false);
    }
}
