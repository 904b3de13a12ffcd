/*
 * Groups static helpers for the lock screen notification list. A resource flag turns the feature
 * on, and generatePendingIntent builds an intent that launches this app. WakeUpHelper holds a
 * timed screen wake lock when a notification arrives and tells which senders must not trigger it.
 */
package fenrelia.locker.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import fenrelia.library.tool;
import fenrelia.locker.R;

/**
 * Notification helpers of the lock screen's list.
 */
public class Notification {

    /**
     * @return true when this build has the notifications feature (R.bool.notifications)
     */
    public static boolean isNotificationEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.notifications);
    }

    /**
     * @return a PendingIntent that opens this app's launcher activity (used by test notifications)
     */
    public static PendingIntent generatePendingIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            // Fallback for a package without a launcher activity: a MAIN intent limited to this
            // package.
            intent = new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
        }
        return PendingIntent.getActivity(context, 0, intent,
                tool.atLeast(Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    /**
     * Turns the screen on for a short time when a new notification arrives.
     */
    public static class WakeUpHelper {
        private static final long WAKE_TIME = 5000;
        private final Context context;
        private final PowerManager.WakeLock wakeLock;

        @SuppressWarnings("deprecation")
        public WakeUpHelper(Context context) {
            this.context = context;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP makes acquiring turn the screen on instead of only keeping an
            // already lit screen on.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "fenrelia:notificationWakeUp");
            // Without reference counting, one release in clear() frees the lock however many times
            // wakeUp ran, and a later wakeUp restarts the timeout.
            wakeLock.setReferenceCounted(false);
        }

        /**
         * Turns the screen on; the lock is released by clear() or after WAKE_TIME ms.
         */
        public void wakeUp() {
            wakeLock.acquire(WAKE_TIME);
        }

        /**
         * Releases the wake lock, if held.
         */
        public void clear() {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        /**
         * @return true if the sender must not wake the screen
         */
        public boolean isInBlacklist(String sender) {
            // Only this app's own posts (access check, "enable" item); the user's blacklist never reaches the list.
            return context.getPackageName().equals(sender);
        }
    }
}
