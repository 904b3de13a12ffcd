/*
 * Offers a static check of whether the system keyguard is secured, read from
 * KeyguardManager.isKeyguardSecure; the activity adds no other behaviour.
 */
package fenrelia.locker;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;

/**
 * Holds the check of the system lock screen's security.
 */
public class LaunchActivity extends Activity {

    /** True when the system keyguard is secured (PIN, pattern or password). */
    public static boolean isSecuredLockscreenEnabled(Context context) {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
    }
}
