// Stand-in for the maker's licence and update check, which is not available: the licence check
// always refuses and no update is ever reported.
package fenrelia.smartlauncher.slVersionCheck;

import android.content.Context;

public class Controls {

    /** Always false: the licence cannot be verified here. */
    public static boolean isGenuine(Context context) {
        return false;
    }

    /** Always false: no update check is made. */
    public static boolean isUpdated(Context context) {
        return false;
    }
}
