/*
 * Holds screen figures computed once in the constructor from the context's resources: the
 * navigation bar height, looked up by name in the android package.
 */
package fenrelia.locker;

import android.content.Context;
import android.content.res.Resources;

/**
 * Screen figures the lock screen lays out with.
 */
public class SimpleDisplayMetrics {
    /** Height in pixels of the soft navigation bar in portrait, 0 when the system names none. */
    public int softBarHeightPortrait;

    public SimpleDisplayMetrics(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        softBarHeightPortrait = id == 0 ? 0 : res.getDimensionPixelSize(id);
    }
}
