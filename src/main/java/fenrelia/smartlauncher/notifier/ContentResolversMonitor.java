package fenrelia.smartlauncher.notifier;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;

import fenrelia.logger.Log;
import fenrelia.smartlauncher.notifier.library.R;

/**
 * Counts missed calls and unread SMS and sends them as SET_TO notifications, again whenever the
 * call log or the SMS provider changes.
 */
public class ContentResolversMonitor extends Service {
    private static final String TAG = "ContentResolversMonitor";
    static final String PHONE_SENDER = "com.android.phone";

    ContentObserver callsObserver, smsObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        Handler handler = new Handler();
        callsObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                checkMissedCalls(ContentResolversMonitor.this);
            }
        };
        smsObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                checkUnreadSms(ContentResolversMonitor.this);
            }
        };
        observe(CallLog.Calls.CONTENT_URI, callsObserver);
        observe(Telephony.Sms.CONTENT_URI, smsObserver);
    }

    /** Without the read permission the provider refuses the observer: that provider is not watched. */
    private void observe(Uri uri, ContentObserver observer) {
        try {
            getContentResolver().registerContentObserver(uri, true, observer);
        } catch (SecurityException e) {
            Log.w(TAG, "Cannot observe " + uri + ": " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(callsObserver);
        getContentResolver().unregisterContentObserver(smsObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Sends the number of new missed calls as the phone's notification. */
    public static void checkMissedCalls(Context context) {
        int count = count(context, CallLog.Calls.CONTENT_URI,
                CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ?",
                new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE), "1"});
        if (count < 0) return;
        send(context, PHONE_SENDER, count,
                context.getResources().getQuantityString(R.plurals.notifier_missed_calls, count, count));
    }

    /** Sends the number of unread inbox SMS as the default SMS app's notification. */
    public static void checkUnreadSms(Context context) {
        int count = count(context, Telephony.Sms.Inbox.CONTENT_URI, Telephony.Sms.READ + " = ?", new String[]{"0"});
        if (count < 0) return;
        String sender = Telephony.Sms.getDefaultSmsPackage(context);
        if (sender == null) sender = "com.android.mms";
        send(context, sender, count,
                context.getResources().getQuantityString(R.plurals.notifier_unread_sms, count, count));
    }

    /** Rows matching the selection, or -1 when the provider cannot be read. */
    static int count(Context context, Uri uri, String selection, String[] args) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{"_id"}, selection, args, null)) {
            if (c == null) return -1;
            return c.getCount();
        } catch (SecurityException e) {
            Log.w(TAG, "Cannot read " + uri + ": " + e.getMessage());
            return -1;
        }
    }

    /** SET_TO broadcast; a count of 0 makes the receiver drop the sender's item. */
    static void send(Context context, String sender, int count, String message) {
        Intent intent = new Intent(NotificationListener.ACTION_SEND_NOTIFICATION)
                .putExtra("action", NotificationListener.ACTION_SET_TO)
                .putExtra("count", count)
                .putExtra("sender", sender)
                .putExtra("message", message);
        if (context.getResources().getBoolean(R.bool.inLibrary)) {
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
        } else {
            context.sendBroadcast(intent, NotificationListener.RECEIVER_PERMISSION);
        }
    }
}
