/*
 * Runs the notifier's services as the system would, by calling their callbacks directly:
 * NotificationListener, AccessService, the settings screen and ContentResolversMonitor. A receiver
 * registered in the instance initializer catches their local broadcasts. Forwarded notifications
 * collect in got, and actions ending in "Ok" collect in ok. idle() drains the main looper, which
 * is where delivery and any posted work happen, so each step that posts or broadcasts is followed
 * by it. Helpers build notifications, status-bar entries, accessibility events and fake installed
 * apps, so each test can script a scenario and then count or inspect the captured intents.
 */
package fenrelia.smartlauncher.notifier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The notifier as the system runs it: services called, their broadcasts caught in-process. */
@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
    /**
     * Registered under both the call-log and sms authorities. Every query ignores its arguments
     * and returns rows rows holding only _id, so the row count is all the monitor can report.
     */
    public static class Fake extends ContentProvider {
        /**
         * Static so a test can change it after the provider is created; the query reads it at call
         * time, and it starts at 0.
         */
        static int rows;
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id"});
            for (int i = 0; i < rows; i++) c.addRow(new Object[]{i});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    Application app = RuntimeEnvironment.getApplication();
    List<Intent> got = new ArrayList<>(), ok = new ArrayList<>();
    NotificationListener nl = Robolectric.buildService(NotificationListener.class).create().get();
    AccessService as = Robolectric.buildService(AccessService.class).create().get();

    {
        // Clearing the singleton means the receiver below goes onto a new manager instance, not
        // one built earlier.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null); // a fresh process
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            // Actions ending in "Ok" count as replies to ok; everything else counts as a forwarded
            // notification in got.
            public void onReceive(Context c, Intent i) { (i.getAction().endsWith("Ok") ? ok : got).add(i); }
        }, filter(NotificationListener.ACTION_SEND_NOTIFICATION, "fenrelia.smartlauncher.notificationOk"));
    }

    static IntentFilter filter(String... actions) {
        IntentFilter f = new IntentFilter();
        for (String a : actions) f.addAction(a);
        return f;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    Notification.Builder builder() {
        return new Notification.Builder(app).setSmallIcon(android.R.drawable.ic_dialog_info).setTicker("tick");
    }

    StatusBarNotification sbn(String pkg, Notification n) {
        // Every entry uses id 1, tag null, uid 0 and post time 0, so entries differ only in
        // package and notification.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0);
    }

    /** Posts to both services (the accessibility one only when event is true). */
    void post(String pkg, Notification n, boolean event) {
        nl.onNotificationPosted(sbn(pkg, n));
        if (event) as.onAccessibilityEvent(event(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, pkg, n));
        idle();
    }

    static AccessibilityEvent event(int type, String pkg, Notification n) {
        AccessibilityEvent e = AccessibilityEvent.obtain(type);
        e.setPackageName(pkg);
        e.setParcelableData(n);
        return e;
    }

    /**
     * With a label, the app answers the launcher query and shows that label. With null, it answers
     * a media-button intent aimed at the package, which is how the player is set up.
     */
    void launchable(String pkg, String label) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        ri.activityInfo.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                label == null ? new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(pkg)
                        : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    @Test public void blacklistEditedInSettingsIsReloadedByBothServices() {
        launchable("com.acme", "Acme");
        // The settings content's first child is the list of launcher apps, and row 0 is the only
        // app registered.
        ListView list = (ListView) ((android.view.ViewGroup) Robolectric.buildActivity(NotificationSettings.class)
                .setup().get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Acme", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        // One click adds the package to KEY_BLACKLIST2, so neither service forwards it. A second
        // click lifts the block, and one post then yields two broadcasts, one from each service.
        assertEquals(Collections.singleton("com.acme"),
                PreferenceManager.getDefaultSharedPreferences(app).getStringSet("KEY_BLACKLIST2", null));
        post("com.acme", builder().build(), true);
        assertEquals(0, got.size());
        shadowOf(list).performItemClick(0);
        post("com.acme", builder().build(), true);
        assertEquals(2, got.size());
    }

    @Test public void categoriesAndGroupChildrenAreDropped() {
        // The five categories and the non-summary group child are all dropped. A message category
        // and a group summary each pass, giving 2.
        for (String c : new String[]{Notification.CATEGORY_PROMO, Notification.CATEGORY_RECOMMENDATION,
                Notification.CATEGORY_ERROR, Notification.CATEGORY_SYSTEM, "service"})
            post("com.chat", builder().setCategory(c).build(), false);
        post("com.chat", builder().setGroup("g").build(), false);
        assertEquals(0, got.size());
        post("com.chat", builder().setCategory(Notification.CATEGORY_MESSAGE).build(), false);
        post("com.chat", builder().setGroup("g").setGroupSummary(true).build(), false);
        assertEquals(2, got.size());
    }

    @Test public void ongoingPassesOnlyAsMediaRefreshedForListedClients() {
        launchable("com.player", null);
        // Both notifications are ongoing, but only com.player has a media-button receiver.
        shadowOf(nl).addActiveNotification(sbn("com.player", builder().setOngoing(true).build()));
        shadowOf(nl).addActiveNotification(sbn("com.other", builder().setOngoing(true).build()));
        // Three refresh requests give a single result, addressed to the requesting package: the
        // null and own-package requesters get nothing.
        for (String client : new String[]{null, app.getPackageName(), "fenrelia.smartlocker"}) {
            app.sendBroadcast(new Intent(NotificationListener.ACTION_REFRESH_NOTIFICATIONS).putExtra("requested_by", client));
            idle();
        }
        assertEquals(1, got.size());
        assertEquals("com.player", got.get(0).getStringExtra("sender"));
        assertEquals("fenrelia.smartlocker", got.get(0).getPackage());
    }

    @Test public void ownAndLauncherPostsAreAnsweredNotForwarded() {
        post(app.getPackageName(), builder().build(), true);
        post("fenrelia.flowerpro", builder().build(), true);
        // Two posts, each seen by both services, give 4 replies and nothing forwarded.
        assertEquals(4, ok.size());
        assertEquals(0, got.size());
    }

    @Test public void missedCallsAndUnreadSmsAreSentAndResentOnChange() {
        // The monitor has already been started before the test body does anything.
        assertEquals(ContentResolversMonitor.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildContentProvider(Fake.class).create(CallLog.AUTHORITY);
        Robolectric.buildContentProvider(Fake.class).create("sms");
        Robolectric.buildService(ContentResolversMonitor.class).create();
        // The rows are set after the monitor is created, and the count of exactly 2 shows no send
        // happened at creation. Each notifyChange then gives one ACTION_SET_TO with count 3, call
        // log first and sms second.
        Fake.rows = 3;
        app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        app.getContentResolver().notifyChange(Telephony.Sms.CONTENT_URI, null);
        idle();
        assertEquals(2, got.size());
        for (Intent i : got) {
            assertEquals(NotificationListener.ACTION_SET_TO, i.getIntExtra("action", -1));
            assertEquals(3, i.getIntExtra("count", -1));
        }
        assertEquals("com.android.phone", got.get(0).getStringExtra("sender"));
        assertEquals("com.android.mms", got.get(1).getStringExtra("sender"));
    }

    /** The media key broadcasts sent to the player so far. */
    List<Integer> keys() {
        List<Integer> k = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_BUTTON.equals(i.getAction()) && "com.player".equals(i.getPackage()))
                k.add(((KeyEvent) i.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
        return k;
    }

    void cmd(String action) {
        app.sendBroadcast(new Intent("fenrelia.smartlauncher.music." + action));
        idle();
    }

    @Test public void playerCommandsReachCurrentPlayerUntilItsNotificationGoes() {
        launchable("com.player", null);
        Notification n = builder().setOngoing(true).build();
        post("com.player", n, false);
        cmd("NEXT");
        // KeyEvent codes 87 and 88 are KEYCODE_MEDIA_NEXT and KEYCODE_MEDIA_PREVIOUS, and each
        // command produces two broadcasts.
        assertEquals(Arrays.asList(87, 87), keys());
        nl.onNotificationRemoved(sbn("com.player", n));
        // After the removal, PLAYPAUSE sends nothing. An accessibility notification event makes
        // com.player current again, so PREVIOUS adds 88 twice.
        cmd("PLAYPAUSE");
        as.onAccessibilityEvent(event(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, "com.player", n));
        cmd("PREVIOUS");
        assertEquals(Arrays.asList(87, 87, 88, 88), keys());
        // A window-state event carrying no notification leaves no current player, so the count
        // stays at 4.
        as.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.player", null));
        cmd("PLAYPAUSE");
        assertEquals(4, keys().size());
    }

    @Test public void largeBitmapIsShrunkBeforeForwarding() {
        RemoteViews rv = new RemoteViews(app.getPackageName(), android.R.layout.activity_list_item);
        rv.setImageViewBitmap(android.R.id.icon, Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        Notification n = builder().build();
        n.contentView = rv;
        post("com.chat", n, false);
        // A parcel round trip rebuilds the intent as a receiver in another process would, before
        // its RemoteViews is applied. The 200-pixel icon arrives 100 pixels wide.
        Parcel p = Parcel.obtain();
        got.get(0).writeToParcel(p, 0);
        p.setDataPosition(0);
        RemoteViews sent = Intent.CREATOR.createFromParcel(p).getParcelableExtra("contentView");
        ImageView icon = sent.apply(app, null).findViewById(android.R.id.icon);
        assertEquals(100, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }
}
