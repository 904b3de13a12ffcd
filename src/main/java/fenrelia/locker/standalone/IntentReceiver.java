/*
 * Starts the notification-free host service when a broadcast arrives, but only if the stored lock
 * screen intent names a component in this app's package; otherwise it does nothing. The started
 * host then decides for itself whether to hand over to the notifying one.
 */
package fenrelia.locker.standalone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fenrelia.logger.Log;

/**
 * After boot, starts the standalone lock screen host again while the stored lock screen intent
 * targets this package.
 */
public class IntentReceiver extends BroadcastReceiver {

    private static final String TAG = "IntentReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent lockscreen = LockscreenHostService.getLockScreenIntent(context);
        if (lockscreen == null || !lockscreen.getComponent().getPackageName().equals(context.getPackageName()))
            return;
        Log.d(TAG, "restarting the lock screen host");
        context.startService(new Intent(context, LockscreenHostFakeService.class));
    }
}
