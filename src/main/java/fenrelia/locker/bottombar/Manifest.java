/*
 * Constant strings naming two permissions: one under this package's name, and the platform
 * flashlight permission.
 */
package fenrelia.locker.bottombar;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "fenrelia.locker.bottombar.permission.C2D_MESSAGE";
        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
    }
}
