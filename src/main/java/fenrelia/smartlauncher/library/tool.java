package fenrelia.smartlauncher.library;

import android.os.Build;

public class tool {

    /** True when the device runs at least the given API level. */
    public static boolean atLeast(int api) {
        return Build.VERSION.SDK_INT >= api;
    }
}
