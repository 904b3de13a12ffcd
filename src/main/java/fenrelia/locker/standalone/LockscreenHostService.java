/*
 * Runs as a started service that listens for the screen-on and screen-off broadcasts it registers
 * in onCreate. On screen off it posts startLockscreen after the configured delay, or runs it at
 * once when there is no delay. Any screen event first removes a pending post, so turning the
 * screen back on within the delay cancels the start. onStartCommand settles which of this
 * notifying host and the notification-free subclass keeps running, and stops the service when no
 * lock screen intent is stored.
 */
package fenrelia.locker.standalone;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.net.URISyntaxException;

import fenrelia.library.tool;
import fenrelia.locker.R;
import fenrelia.locker.preferences.CryptoPreferences;
import fenrelia.locker.preferences.Pref;
import fenrelia.logger.Log;

/**
 * Hosts the standalone lock screen: each screen-off starts the stored lock screen intent after
 * "DelayOnStart" seconds, unless the screen comes back on first. Shows a persistent notification
 * while "key_standalone_notification_persistent" is on.
 */
public class LockscreenHostService extends Service {

    private static final String TAG = "LockscreenHostService";
    private static final String CHANNEL_ID = "standalone";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Created while the service is constructed on the main thread, so delayed starts also run
     * there.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mStartLockscreen = new Runnable() {
        @Override
        public void run() {
            startLockscreen();
        }
    };

    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for both actions, so a new screen-off restarts the delay and a screen-on drops
            // it.
            mHandler.removeCallbacks(mStartLockscreen);
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // The delay is in seconds and may be stored as text; e.g. 5 posts the start 5000
                // ms later, while 0 or a negative value starts at once.
                int delay = Pref.getInt(context, "DelayOnStart", 0);
                Log.d(TAG, "screen off, lock screen in " + delay + " s");
                if (delay > 0)
                    mHandler.postDelayed(mStartLockscreen, delay * 1000L);
                else
                    startLockscreen();
            }
        }
    };

    /**
     * The stored lock screen intent, or null when none is stored.
     */
    static Intent getLockScreenIntent(Context context) {
        try {
            return new CryptoPreferences(context).getLockScreenIntent();
        } catch (URISyntaxException e) {
            // An unparsable stored URI is logged and treated like no stored intent.
            Log.e(TAG, "bad lock screen intent", e);
            return null;
        }
    }

    /**
     * False for the host without the notification.
     */
    protected boolean showsNotification() {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Registered in code, because screen on and off broadcasts reach only receivers registered
        // at runtime.
        registerReceiver(mScreenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (getLockScreenIntent(this) == null) {
            Log.d(TAG, "no lock screen stored, stopping");
            // With nothing to show, the service stops, and onDestroy unregisters its receiver.
            stopSelf();
            return START_STICKY;
        }
        boolean persistent = Pref.getBoolean(this, "key_standalone_notification_persistent", false);
        if (showsNotification()) {
            // One host at a time, so a screen-off starts the lock screen once.
            stopService(new Intent(this, LockscreenHostFakeService.class));
            if (persistent) {
                startForeground(NOTIFICATION_ID, buildNotification());
                return START_STICKY;
            }
        } else if (persistent) {
            // The notifying host takes over (and stops this one).
            startService(new Intent(this, LockscreenHostService.class));
        }
        // Reached by the notification-free host and by the notifying host when the setting is off;
        // true also removes any notification left from an earlier persistent run.
        stopForeground(true);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mScreenReceiver);
        mHandler.removeCallbacks(mStartLockscreen);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startLockscreen() {
        Intent i = getLockScreenIntent(this);
        if (i == null) {
            // The stored intent may have been removed since the screen went off; the host then
            // stops instead.
            stopSelf();
            return;
        }
        // NEW_TASK is needed to start an activity from a service context.
        startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Notification buildNotification() {
        Notification.Builder builder;
        if (tool.atLeast(Build.VERSION_CODES.O)) {
            // Creating a channel that already exists does not change it, so this runs on every
            // build; low importance keeps the notification silent.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.standalone_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            // Before notification channels existed, minimum priority keeps the ongoing
            // notification out of the way.
            builder = new Notification.Builder(this).setPriority(Notification.PRIORITY_MIN);
        }
        return builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.standalone_notification_text))
                .setOngoing(true)
                .build();
    }
}
