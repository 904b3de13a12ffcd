/*
 * Listens to the system notification stream and rebroadcasts each accepted notification as an
 * ACTION_SEND_NOTIFICATION intent carrying its pending intent, shrunken RemoteViews, ids, count
 * and message text. onNotificationPosted first lets detectSpecialNotifications answer presence
 * probes, then parseNotification filters by clearability, blacklist, category and group membership
 * before filling one reused intent. Clients send ACTION_REFRESH_NOTIFICATIONS to have every active
 * notification re-sent only to them, or ACTION_REMOVE_NOTIFICATION to cancel one; other registered
 * actions go to the music helper. Removals are broadcast as a reset, or as a zero count for
 * com.android.phone. Delivery is local when R.bool.inLibrary is set, otherwise a system broadcast
 * that requires RECEIVER_PERMISSION.
 */
package fenrelia.smartlauncher.notifier;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import fenrelia.smartlauncher.library.pref;
import fenrelia.smartlauncher.library.tool;
import fenrelia.smartlauncher.notifier.library.R;
import fenrelia.smartlauncher.notifier.music.AbsMusicHelper;
import fenrelia.smartlauncher.notifier.music.MusicHelper;
import fenrelia.smartlauncher.notifier.music.MusicHelperLegacy;
import fenrelia.smartlauncher.slVersionCheck.Controls;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationListener
        extends NotificationListenerService
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    /**
     * Longest side, in pixels, that an oversized RemoteViews bitmap is scaled down to.
     */
    static final int MAX_BITMAP_SIZE = 128;
    static final int PARCELABLE_LIMIT = 500000;

    /**
     * Actions accepted by commandsReceiver, plus the action of every outgoing notification
     * broadcast and the permission that both senders and receivers of those broadcasts must hold.
     */
    public static final String ACTION_REMOVE_NOTIFICATION = "fenrelia.smartlauncher.removeNotification";
    public static final String ACTION_REFRESH_NOTIFICATIONS = "fenrelia.smartlauncher.refreshNotifications";
    public static final String ACTION_SEND_NOTIFICATION = "fenrelia.smartlauncher.notification";
    public static final String RECEIVER_PERMISSION = "fenrelia.receiveNotifications";

    /** the broadcast posts a new notification */
    final static int ACTION_INCREASE= 1;
    /** the notification is cancelled */
    final static int ACTION_RESET = 0;
    /** replace the current notification number */
    final static int ACTION_SET_TO = 2;


    private static final String TAG = "NotificationListener";
    /**
     * Gates parseNotification: nothing is forwarded until this becomes true, either from
     * versionCheck or directly when running in library mode.
     */
    boolean isGenuine=false;

    /**
     * Set of package names whose notifications are never forwarded; reloaded when the
     * KEY_BLACKLIST2 preference changes.
     */
    pref.Blacklist blacklist;
    AbsMusicHelper mMusicHelper;

    /**
     * Created lazily on the first forwarded notification and then reused, so every extra must be
     * overwritten on each pass or a value from an earlier notification would leak into the next
     * one.
     */
    Intent notificationIntent;
    
    /**
     * Count of posted notifications per group key; a null group is a valid HashMap key here.
     */
    HashMap<String, Integer> groupedNotifications = new HashMap<>();

    /** ========= CALLBACKS ========= */

    @Override
    public void onCreate() {
        super.onCreate();
        startService(new Intent(this, ContentResolversMonitor.class));

        // The music helper must exist before the filter is built and the receiver registered,
        // because both addActions and the receiver's default branch use it.
        if (tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
            mMusicHelper = new MusicHelper(getApplicationContext());
        } else {
            mMusicHelper = new MusicHelperLegacy(getApplicationContext());
        }

        // Records once that the listener has been enabled; later calls find the flag already true
        // and leave it.
        if (!pref.getBoolean(this, "KEY_FIRSTENABLED", false)) {
            pref.set(this, "KEY_FIRSTENABLED", true);
        }

        blacklist = new pref.Blacklist(getApplicationContext());
        
    	IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ACTION_REMOVE_NOTIFICATION);
        mFilter.addAction(ACTION_REFRESH_NOTIFICATIONS);
        mMusicHelper.addActions(mFilter);

		// Only senders holding RECEIVER_PERMISSION can reach commandsReceiver.
		registerReceiver(commandsReceiver, mFilter, RECEIVER_PERMISSION, null);
        
        SharedPreferences mSp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mSp.registerOnSharedPreferenceChangeListener(this);

        // In library mode the check is skipped and forwarding is enabled at once; otherwise
        // isGenuine stays false until versionCheck succeeds, and the missed-call and unread-SMS
        // checks run once at startup.
        if (!getResources().getBoolean(R.bool.inLibrary)) {
            versionCheck();
            ContentResolversMonitor.checkMissedCalls(this);
            ContentResolversMonitor.checkUnreadSms(this);
        } else {
            isGenuine=true;
        }

    }

    /**
     * Sets isGenuine from Controls.isGenuine; on success it cancels notification 534 and calls
     * Controls.isUpdated, otherwise it re-runs itself every 10 seconds on this thread's Handler
     * until it succeeds.
     */
    private void versionCheck() {
        isGenuine = Controls.isGenuine(this);
        if (isGenuine) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(534);
        }
        if (isGenuine)
            Controls.isUpdated(this);
        else { // check again later
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    versionCheck();
                }
            }, 10000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made in onCreate so the service leaves no receiver or
        // preference listener behind.
        unregisterReceiver(commandsReceiver);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    /** Cancel the notification described by the intent extras **/
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void cancelNotification(Intent intent) {
        // The intent carries both identifiers: from Lollipop the key alone is used, earlier the
        // package, tag and id (id defaults to 0 when absent).
        String packagename = intent.getStringExtra("package");
        int id = intent.getIntExtra("id",0);
        String  tag = intent.getStringExtra("tag");
        String key = intent.getStringExtra("key");
        if (tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
            cancelNotification(key);
        } else {
            cancelNotification(packagename, tag, id);
        }
    }


    /** Fired by the system when it find a notification for us **/
    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        // Presence probes are answered and swallowed; everything else goes through the normal
        // forwarding path with no client, so it is broadcast to all receivers.
        if (!detectSpecialNotifications(sbn))
            parseNotification(sbn, false, null);
    }

    /**
     * Dispatches on the action of commands allowed by the filter built in onCreate; any action not
     * handled here must be one of the music helper's.
     */
    BroadcastReceiver commandsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_REMOVE_NOTIFICATION:
                    cancelNotification(intent);
                    break;

                case ACTION_REFRESH_NOTIFICATIONS:
                    // The requester's package name becomes the only target of the refreshed
                    // broadcasts.
                    String requestedBy = intent.getStringExtra("requested_by");
                    refreshNotification(requestedBy);
                    break;

                default:
                    mMusicHelper.processBrodcasts(intent);
            }
        }
    };

    /**
     * Returns true, and replies with a notificationOk broadcast, when the posting package is one
     * of the three named apps or this app itself; the caller then skips parsing that notification.
     */
    public boolean detectSpecialNotifications(final StatusBarNotification sbn) {
        String packagename = sbn.getPackageName();
        boolean result = false;
        Intent okIntent = new Intent("fenrelia.smartlauncher.notificationOk");

        if (packagename.equals("fenrelia.flowerpro") || packagename.equals("fenrelia.flowerfree")
        || packagename.equals("fenrelia.smartlocker") || packagename.equals(getPackageName())) {
            // Flower/Locker is asking if the notification service is enabled.
            if (getResources().getBoolean(R.bool.inLibrary)) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(okIntent);
            } else {
                sendBroadcast(okIntent, RECEIVER_PERMISSION);
            }
            result=true;
        }
        return result;
    }
    
    /**
     * Filters a notification and, if it survives, fills notificationIntent and broadcasts it.
     * isRefreshing with a non-empty client targets only that package; otherwise the broadcast is
     * untargeted.
     */
    public void parseNotification(final StatusBarNotification sbn, final boolean isRefreshing, final String client) {

        if (isGenuine) {
            String packagename = sbn.getPackageName();
            /* It can be a notification posted by a media player */
            boolean isMusicNotification = false;
            boolean shouldShowMediaPlayer = false;

            // Non-clearable notifications pass only when the music helper recognises the package
            // and the requesting client is one of the three named apps. A live post has a null
            // client, so it is always dropped here; a refresh requested by fenrelia.smartlocker
            // for a media-player notification goes on.
            if (!sbn.isClearable()) {
                isMusicNotification = mMusicHelper.parseNotificationPostedPackagename(packagename);

                if (client != null) {
                    shouldShowMediaPlayer = (client.equals("fenrelia.flowerpro") || client.equals("fenrelia.flowerfree")
                            || client.equals("fenrelia.smartlocker")
                            );
                }
                
                if (!isMusicNotification || !shouldShowMediaPlayer)
                    return;
            }

            if (blacklist.contains(packagename))
                return;

            Notification notification = sbn.getNotification();
            // Music notifications bypass the category filter, so a media player tagged with a
            // discarded category can still be forwarded.
            if (!isMusicNotification && discardFromCategory(notification))
                return;

            // Grouped children are dropped; only group summaries and ungrouped notifications are
            // forwarded.
            if (isSubNotification(notification)) {
                Log.e(TAG, "Message "+packagename+"is part of a group");
                return;
            }
            if (notificationIntent == null) {
                notificationIntent = new Intent();
                notificationIntent.setAction(ACTION_SEND_NOTIFICATION);
            }

            int count = notification.number;

            // A number of 0 tells receivers to add one to their count; any other number replaces
            // it, e.g. number 5 sends ACTION_SET_TO with count 5.
            if (count == 0) {
                notificationIntent.putExtra("action", ACTION_INCREASE);
            } else {
                // the notification carries its own number
                notificationIntent.putExtra("action", ACTION_SET_TO);
            }

            notificationIntent.putExtra("pendingIntent", notification.contentIntent);

            // Bitmaps are shrunk in place before the RemoteViews is put into the intent, keeping
            // the broadcast payload small; a failure only leaves the bitmaps at full size.
            try {
                compressRemoteViewBitmaps(notification.contentView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            notificationIntent.putExtra("contentView", notification.contentView);

            notificationIntent.putExtra("icon_resid", notification.icon);
            notificationIntent.putExtra("tag", sbn.getTag());
            notificationIntent.putExtra("id", sbn.getId());
            notificationIntent.putExtra("count", count);

			if (tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
                notificationIntent.putExtra("userIdCode", sbn.getUser().hashCode());
                notificationIntent.putExtra("key", sbn.getKey());
            }
            
            // -1 tells receivers that the flags were not read on this platform level.
            int flags = -1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                flags = notification.flags;
            }
            
            notificationIntent.putExtra("sound", notification.sound);
            notificationIntent.putExtra("flags", flags);

            if (isRefreshing) {
                if (client == null || client.equals("")) {
                    return;
                }
                // Setting the package to null on live posts is required because the intent is
                // reused: without it a previous refresh's target would keep restricting later
                // broadcasts.
                notificationIntent.setPackage(client);
            }
            else {
                notificationIntent.setPackage(null);
            }

            String tickerText = "";

            // A null tickerText leaves the message as the empty string.
            try {
                tickerText = notification.tickerText.toString();
            } catch (NullPointerException e) {
                Log.e(TAG, "Cannot get message from notification");
            }
            notificationIntent.putExtra("message", tickerText);

            notificationIntent.putExtra("sender", packagename);

            // Inflates the content view and, when it has a TextView with id text2, replaces the
            // ticker message with that text; a missing view or cast failure keeps the ticker text.
            if (notification.contentView != null) {
                try {
                    View resultView = notification.contentView.apply(this, null);

                    TextView latestNotification = (TextView) resultView.findViewById(android.R.id.text2);
                    String text = latestNotification.getText().toString();
                    notificationIntent.putExtra("message", text);
                } catch (Exception e ) {
                    e.fillInStackTrace();
                }
            }


            // The synchronous local send runs receivers before the shared intent can be changed by
            // the next call.
            if (getResources().getBoolean(R.bool.inLibrary)) {
                LocalBroadcastManager.getInstance(this).sendBroadcastSync(notificationIntent);
            } else {
                sendBroadcast(notificationIntent, RECEIVER_PERMISSION);
            }
        }
    }

    /**
     * Walks the private mActions list of the RemoteViews by reflection and, for each action whose
     * value object holds a Bitmap in mObj1, replaces bitmaps above 64 KiB with a scaled copy.
     * Actions without those fields throw and are skipped. Returns 0, or -1 when mActions cannot be
     * read.
     */
    public int compressBitmapsInActions(RemoteViews remoteView) {
        try {
            Field actionsField = ReflectionUtil.getField(remoteView.getClass(), "mActions");
            ReflectionUtil.makeAccessible(actionsField);
            List<Object> actions = (List<Object>) actionsField.get(remoteView);

            for (int i = 0; i < actions.size(); i++) {
                try {
                    Object action = actions.get(i);
                    Field valueField = ReflectionUtil.getField(action.getClass(), "value");
                    ReflectionUtil.makeAccessible(valueField);
                    Object value = valueField.get(action);
                    Field mObj1Field = ReflectionUtil.getField(value.getClass(), "mObj1");
                    ReflectionUtil.makeAccessible(mObj1Field);
                    Bitmap bitmap = (Bitmap) mObj1Field.get(value);


                    if (bitmap.getByteCount()>65536) {
                        // Halves each side and caps it at MAX_BITMAP_SIZE: a 200x100 ARGB_8888
                        // bitmap (80000 bytes) becomes 100x50, a 400x400 one (640000 bytes)
                        // becomes 128x128.
                        mObj1Field.set(value, Bitmap.createScaledBitmap(bitmap, Math.min(MAX_BITMAP_SIZE, bitmap.getWidth() / 2),
                                Math.min(MAX_BITMAP_SIZE, bitmap.getHeight() / 2), true));
                    }

                } catch (Exception e) {
                    continue;
                }
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Shrinks action bitmaps first, then does the same scaling on the shared bitmap cache list.
     * Returns the total byte count before scaling (0 for an empty cache), or Integer.MAX_VALUE
     * when the cache cannot be reached by reflection.
     */
    public int compressRemoteViewBitmaps(RemoteViews remoteView) {
        int resultSize = Integer.MAX_VALUE;
        compressBitmapsInActions(remoteView);
        try {
            Field bitmapsField = ReflectionUtil.getField(remoteView.getClass(), "mBitmapCache");
            ReflectionUtil.makeAccessible(bitmapsField);
            Object mBitmapCache = bitmapsField.get(remoteView);
            Field mBitmapsField = ReflectionUtil.getField(mBitmapCache.getClass(), "mBitmaps");
            ReflectionUtil.makeAccessible(mBitmapsField);

            List<Bitmap> list = (List<Bitmap>) mBitmapsField.get(mBitmapCache);

            int compressedSize = 0;
            resultSize = 0;
            for (int i = 0; i < list.size(); i++) {
                resultSize += list.get(i).getByteCount();

                Bitmap bitmap = list.get(i);
                if (bitmap.getByteCount()>65536) {
                    list.set(i, Bitmap.createScaledBitmap(list.get(i), Math.min(MAX_BITMAP_SIZE, list.get(i).getWidth() /2),
                            Math.min(MAX_BITMAP_SIZE, list.get(i).getHeight() / 2), true));
                }
                compressedSize += list.get(i).getByteCount();
            }
            Log.i(TAG, "Count: " + resultSize + " / Compressed: " + compressedSize);



        } catch (Exception e) {
            e.printStackTrace();
            resultSize = Integer.MAX_VALUE;
        }
        return resultSize;
    }

    /**
     * Logs the id and class of a view and all its descendants, with TextView text at info level;
     * pad grows by one space per tree level.
     */
    void printAllIds(View view, String pad) {
        if (view instanceof TextView) {
            Log.i("printAllIds", "id: " + pad + view.getId() + " (" + view.getClass().getCanonicalName() + ") " + ((TextView)view).getText());
        } else
            Log.v("printAllIds", "id: " + pad + view.getId() + " (" + view.getClass().getCanonicalName() + ")");

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                printAllIds(((ViewGroup)view).getChildAt(i), pad + " ");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private void collectCountForGroupedNotification(Notification notification) {
        if (!tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) return;

        String group = notification.getGroup();
        Integer count = groupedNotifications.get(group);
        if (count == null) {
            count = 1;
            groupedNotifications.put(group, count);
        } else
            groupedNotifications.put(group, ++count);

        notification.getSortKey();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean removeGroupedNotification(Notification notification) {
        if (!tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) return false;
        String group = notification.getGroup();
        if (group != null) {
            Integer count = groupedNotifications.remove(group);
            if (count != null && count > 1)
                groupedNotifications.put(group, --count);
        }
        return false;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    boolean discardFromCategory(Notification notification) {
        boolean result = false;
        boolean useCategory = tool.atLeast(Build.VERSION_CODES.LOLLIPOP);

        if (useCategory && notification.category != null) {
            switch(notification.category) {
                case Notification.CATEGORY_RECOMMENDATION:
                case Notification.CATEGORY_PROMO:
                case Notification.CATEGORY_ERROR:
                case Notification.CATEGORY_SYSTEM:
                case Notification.CATEGORY_SERVICE:
                    result = true;
                    break;
                default:
            }
        }
        return result;
    }

    /** The collection of notifications aggregated by the group and sort key defined by the sender */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isAggregatedNotification(Notification notification) {
        // True only for a group summary that also has a group key.
        if (!tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) return false;

        boolean isGroup = (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
        boolean isAggregation = false;

        if (notification.getGroup() != null && isGroup) isAggregation = true;
        return isAggregation;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isSubNotification(Notification notification) {
        if (!tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) return false;

        boolean isGroup = (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
        return (notification.getGroup() != null && !isGroup); // This notification is part of a group if it has a group and it's not a group
    }

    /**
     * Re-sends every active notification to the requesting package. A SecurityException or null
     * array from getActiveNotifications ends the refresh without sending anything.
     */
    protected void refreshNotification(String requestedBy) {
        StatusBarNotification[] currentStatusBarNotification;
        try {
            currentStatusBarNotification = getActiveNotifications();
        } catch (SecurityException e) {
            Log.e("refreshNotification", "Failed", e.fillInStackTrace());
            return;
        }

        if (currentStatusBarNotification == null) {
            Log.e("refreshNotification", "currentStatusBarNotification is null");
            return;
        }
        for(StatusBarNotification sbnItem : currentStatusBarNotification) {
            parseNotification(sbnItem, true, requestedBy);
        }
    }


    class SerializableRemoteView implements Serializable {
        RemoteViews remoteView;

    }

    public static class ReflectionUtil {
        /**
         * Looks for a declared field on the class and then on each superclass in turn, so private
         * fields inherited from a parent are found; the exception from the root class is rethrown
         * when no class declares it.
         */
        public static Field getField(Class clazz, String fieldName)
            throws NoSuchFieldException {
            try {
                return clazz.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                Class superClass = clazz.getSuperclass();
                if (superClass == null) {
                    throw e;
                } else {
                    return getField(superClass, fieldName);
                }
            }
        }

        /**
         * Only fields that are non-public, or declared in a non-public class, need setAccessible
         * before get or set.
         */
        public static void makeAccessible(Field field) {
            if (!Modifier.isPublic(field.getModifiers()) ||
                !Modifier.isPublic(field.getDeclaringClass().getModifiers())) {
                field.setAccessible(true);
            }
        }
    }
        

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Group bookkeeping and the music helper run first so both see every removal, including
        // ones that produce no broadcast change.
        removeGroupedNotification(sbn.getNotification());
        String packagename = sbn.getPackageName();
        mMusicHelper.checkDismissedPlayer(packagename);

        // The phone app is told its count is now zero; every other package gets a reset with only
        // the sender, so receivers clear all counts for that package at once.
        if (packagename.equals("com.android.phone")) {
            Intent intent = new Intent();
            intent.setAction(ACTION_SEND_NOTIFICATION);
            intent.putExtra("action", ACTION_SET_TO);
            intent.putExtra("count", 0);
            intent.putExtra("sender", "com.android.phone");


            if (getResources().getBoolean(R.bool.inLibrary)) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                sendBroadcast(intent, RECEIVER_PERMISSION);
            }
        } else {

            Intent notificationIntent = new Intent();
            notificationIntent.setAction(ACTION_SEND_NOTIFICATION);
            notificationIntent.putExtra("action", ACTION_RESET);
            notificationIntent.putExtra("sender", packagename);


            if (getResources().getBoolean(R.bool.inLibrary)) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);
            } else {
                sendBroadcast(notificationIntent, RECEIVER_PERMISSION);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
    		String key) {
    	// Only the blacklist key is watched; other preference changes are ignored.
    	if (key.equals("KEY_BLACKLIST2")) {
    		blacklist.reload();
		}
		
	}
}
