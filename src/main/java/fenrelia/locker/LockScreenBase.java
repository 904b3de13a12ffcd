/*
 * Common superclass of the lock screen activities, with a static lookup that finds which declared
 * activity is one of them. findLaunchActivity walks the package's declared activities in order and
 * returns the first whose class is a subclass; classes that cannot be found are logged and
 * skipped.
 */
package fenrelia.locker;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import fenrelia.logger.Log;

/**
 * Root of the lock screen activities.
 */
public class LockScreenBase extends Activity {

    /**
     * The class name of the first activity this package declares that is a LockScreenBase, or
     * null when there is none.
     */
    public static String findLaunchActivity(Context context) {
        try {
            ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            if (activities != null)
                for (ActivityInfo info : activities) {
                    try {
                        // With initialize set to false, the class is loaded without running its
                        // static initialisers, which is enough for isAssignableFrom.
                        if (LockScreenBase.class.isAssignableFrom(Class.forName(info.name, false, context.getClassLoader())))
                            return info.name;
                    } catch (ClassNotFoundException e) {
                        Log.w("LockScreenBase", "no class " + info.name);
                    }
                }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("LockScreenBase", "own package not found", e);
        }
        return null;
    }
}
