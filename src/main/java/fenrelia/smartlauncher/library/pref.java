package fenrelia.smartlauncher.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The notifier's settings in the default SharedPreferences.
 */
public class pref {

    public static boolean getBoolean(Context context, String key, boolean def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
    }

    public static void set(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    /** The blacklisted packages, the string set stored under "KEY_BLACKLIST2". */
    public static class Blacklist {
        private final SharedPreferences mSp;
        private Set<String> mPackages;

        public Blacklist(Context context) {
            mSp = PreferenceManager.getDefaultSharedPreferences(context);
            reload();
        }

        public boolean contains(String pkg) {
            return mPackages.contains(pkg);
        }

        /** Reads the stored set again. */
        public void reload() {
            mPackages = new HashSet<>(mSp.getStringSet("KEY_BLACKLIST2", Collections.<String>emptySet()));
        }
    }
}
