/*
 * Drives the lock screen's notification list end to end under Robolectric. A notifier service
 * (NotificationListener or AccessService) receives a notification, the main looper is idled so the
 * posted work reaches the list inside a freshly launched BottomSlider, and the test then reads the
 * row views and their NotificationItem tags. Helpers build notifications with a chosen package, id
 * and number, and simulate touches on the first row. Each test must call open() before reading
 * rows, because bs and list are only set there.
 */
package fenrelia.locker.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.os.PowerManager;
import android.os.Process;
import android.preference.Preference;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import fenrelia.library.tool;
import fenrelia.locker.LockScreenBase;
import fenrelia.locker.R;
import fenrelia.locker.bottombar.BottomSlider;
import fenrelia.locker.preferences.LockPreferences;
import fenrelia.locker.standalone.StandaloneActivity;
import fenrelia.smartlauncher.library.pref;
import fenrelia.smartlauncher.notifier.AccessService;
import fenrelia.smartlauncher.notifier.NotificationListener;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The system posts to the notifier services; the user sees and handles the rows on the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationListTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Created per test instance before open(), so notifications added to its shadow's active list
     * beforehand are already present when the lock screen starts.
     */
    NotificationListener nl = Robolectric.buildService(NotificationListener.class).create().get();
    BottomSlider bs;
    NotificationList list;

    /**
     * Clears notificationPluginEnabledOnce so the list starts without the enable row;
     * enableRowOpensListenerSettingsUntilGrantedOnce sets it to true to see that row.
     */
    @Before public void accessGrantedOnce() {
        pref.set(app, "notificationPluginEnabledOnce", false);
        // A fresh process: no lock screen of an earlier test still listens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Launches BottomSlider with the same lockscreen intent the app builds, then idles so the list
     * is filled before any assertion.
     */
    void open() {
        bs = Robolectric.buildActivity(BottomSlider.class,
                tool.makeLockscreenIntent(app.getPackageName(), LockScreenBase.findLaunchActivity(app))).setup().get();
        list = bs.findViewById(R.id.notificationList);
        idle(0);
    }

    /**
     * Advances the paused main looper by ms and runs every task due by then; idle(0) runs only
     * what is already due, while delayed work such as the hint reset needs 1000.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The ticker "tick " + pkg and the content action "open." + pkg let tests tell rows and opened
     * intents apart; number feeds the row count.
     */
    android.app.Notification note(String pkg, int number) {
        return new android.app.Notification.Builder(app).setSmallIcon(android.R.drawable.ic_dialog_info)
                .setTicker("tick " + pkg).setNumber(number).setContentIntent(PendingIntent.getActivity(app, 0,
                        new Intent("open." + pkg), PendingIntent.FLAG_IMMUTABLE)).build();
    }

    StatusBarNotification sbn(String pkg, int id, int number) {
        // pkg serves as both package and op package, with a null tag, zero uid, pid and post time,
        // and the current user.
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, note(pkg, number), Process.myUserHandle(), null, 0);
    }

    /**
     * Idling after the callback is what lets the listener's posted work reach the list.
     */
    void post(StatusBarNotification s) {
        nl.onNotificationPosted(s);
        idle(0);
    }

    int rows() {
        return list.viewList.getChildCount();
    }

    /** The text of the last row's view id. */
    String text(int id) {
        // Reads the last child; after a second post this is the newest row, so rows are appended
        // at the end.
        return ((TextView) list.viewList.getChildAt(rows() - 1).findViewById(id)).getText().toString();
    }

    NotificationItem item() {
        // Reads the first row only; the tests that call it have a single row.
        return (NotificationItem) list.viewList.getChildAt(0).getTag();
    }

    /** Finger down at x0, then (when x1 differs) moved to x1, up there. */
    void touch(float x0, float x1) {
        // Events go straight to the first row's view at y = 5, bypassing the ListView, and the
        // times 0, 50 and 60 ms form one gesture.
        View v = list.viewList.getChildAt(0);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, 5, 0));
        // With equal x values no move is sent, so the gesture is a tap.
        if (x1 != x0) v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x1, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, x1, 5, 0));
    }

    /**
     * An installed package gives the title its label and the time field the upper-cased label; a
     * content view's text2 beats the ticker, which is shown when no content view exists.
     */
    @Test public void forwardShowsIconLabelAndText2ElseTicker() {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.chat";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = "com.chat";
        p.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(p);
        open();
        StatusBarNotification s = sbn("com.chat", 1, 0);
        s.getNotification().contentView = new RemoteViews(app.getPackageName(), android.R.layout.two_line_list_item);
        s.getNotification().contentView.setTextViewText(android.R.id.text2, "Hi there");
        post(s);
        assertEquals("Chat|Hi there|CHAT", text(R.id.not_title) + "|" + text(R.id.not_message) + "|" + text(R.id.not_time));
        assertNotNull(((ImageView) list.viewList.getChildAt(0).findViewById(R.id.not_icon)).getDrawable());
        // com.mail is not installed and has no content view, so the message falls back to the
        // ticker.
        post(sbn("com.mail", 2, 0));
        assertEquals("tick com.mail", text(R.id.not_message));
    }

    @Test public void countAddsUpIsReplacedAndRemovalLeavesNoCopy() {
        open();
        post(sbn("com.chat", 1, 0));
        // Same package and id with number 0: the second post merges into the row, raising the
        // count from 1 to 2.
        post(sbn("com.chat", 1, 0));
        assertEquals(1, rows());
        assertEquals(2, item().getCount());
        // A non-zero number replaces the count rather than adding to it, giving 5, not 7.
        post(sbn("com.chat", 1, 5));
        assertEquals(5, item().getCount());
        nl.onNotificationRemoved(sbn("com.chat", 1, 0));
        idle(0);
        assertEquals(0, rows());
        // Read by reflection to show the removal left no hidden entry behind the visible rows.
        assertTrue(((List<?>) ReflectionHelpers.getField(list, "notificationArrayList")).isEmpty());
        post(sbn("com.android.phone", 3, 2));
        assertEquals(2, item().getCount());
        nl.onNotificationRemoved(sbn("com.android.phone", 3, 0));
        idle(0);
        assertEquals(0, rows());
    }

    /**
     * With no rows on open, the list asks the listener to resend, so a notification only in the
     * shadow's active list still appears.
     */
    @Test public void emptyListAsksTheListenerToResend() {
        shadowOf(nl).addActiveNotification(sbn("com.chat", 1, 0));
        open();
        assertEquals(1, rows());
        assertEquals("tick com.chat", text(R.id.not_message));
    }

    @Test public void tapShowsHintThenSecondTapUnlocksAndOpens() {
        open();
        post(sbn("com.chat", 1, 0));
        // The first tap swaps the message for the tapAgainToShow hint, which lasts until the 1000
        // ms idle.
        touch(5, 5);
        assertEquals(app.getString(R.string.tapAgainToShow), text(R.id.not_message));
        idle(1000);
        assertEquals("tick com.chat", text(R.id.not_message));
        touch(5, 5);
        // Two taps in a row unlock: after 600 ms the lock screen is finishing and the content
        // intent has been started.
        touch(5, 5);
        idle(600);
        assertTrue(bs.isFinishing());
        assertEquals("open.com.chat", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test public void swipeRightRemovesRowAndCancelsNotification() {
        StatusBarNotification s = sbn("com.chat", 1, 0);
        shadowOf(nl).addActiveNotification(s);
        open();
        // A 15 px drag is too short, so the row stays; the 295 px drag below removes it and
        // cancels it in the listener too.
        touch(5, 20);
        idle(500);
        assertEquals(1, rows());
        touch(5, 300);
        idle(500);
        assertEquals(0, rows());
        assertEquals(0, nl.getActiveNotifications().length);
    }

    /** Taps the settings' wake-up box, the settings opened from the launcher entry. */
    void tapWakeUpBox() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Intent settings = shadowOf(Robolectric.buildActivity(StandaloneActivity.class, launch).setup().get())
                .getNextStartedActivity();
        ListView l = Robolectric.buildActivity(LockPreferences.class, settings).setup().get().getListView();
        // Clicking the notificationsWakeup row flips its box, so two calls restore the earlier
        // state.
        for (int i = 0; i < l.getCount(); i++)
            if ("notificationsWakeup".equals(((Preference) l.getItemAtPosition(i)).getKey()))
                l.performItemClick(null, i, l.getItemIdAtPosition(i));
        idle(0);
    }

    @Test public void wakeUpBoxMakesNewNotificationWakeScreenButRefreshDoesNot() {
        tapWakeUpBox();
        shadowOf(nl).addActiveNotification(sbn("com.chat", 1, 0));
        open();
        assertEquals(1, rows());
        // A notification already present at open does not take the wake lock; only the later fresh
        // post does.
        PowerManager.WakeLock lock = ReflectionHelpers.getField(list.mWakeUpHelper, "wakeLock");
        assertFalse(lock.isHeld());
        idle(1000);
        post(sbn("com.mail", 2, 0));
        assertTrue(lock.isHeld());
        // Released by hand so the final isHeld check reflects only the post made after wake-up was
        // turned off.
        lock.release();
        tapWakeUpBox();
        open();
        post(sbn("com.mail", 3, 0));
        // With the box off again, a reopened list has no wake-up helper and the old lock stays
        // released.
        assertNull(list.mWakeUpHelper);
        assertFalse(lock.isHeld());
    }

    @Test public void enableRowOpensListenerSettingsUntilGrantedOnce() {
        pref.set(app, "notificationPluginEnabledOnce", true);
        open();
        // The enable row appears; a double tap starts the enableNotifications action, which
        // LockPreferences turns into the system listener settings.
        assertEquals(app.getString(R.string.enableNotificationButton), text(R.id.not_message));
        touch(5, 5);
        touch(5, 5);
        idle(600);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("enableNotifications", i.getAction());
        // onCreate finishes at once, so the system goes on to onDestroy
        LockPreferences lp = Robolectric.buildActivity(LockPreferences.class, i).create().destroy().get();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(lp).getNextStartedActivity().getAction());
        open();
        // Once LockPreferences has handled that action, a reopened list no longer shows the enable
        // row.
        assertEquals(0, rows());
    }

    @Test public void accessServiceForwardsTickerAndWindowChangeResets() {
        AccessService as = Robolectric.buildService(AccessService.class).create().get();
        open();
        // A notification-state event forwards its parcelable Notification as a row showing the
        // ticker; a later window-state event from the same package clears it.
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        e.setPackageName("com.chat");
        e.setParcelableData(note("com.chat", 0));
        as.onAccessibilityEvent(e);
        idle(0);
        assertEquals("tick com.chat", text(R.id.not_message));
        e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName("com.chat");
        as.onAccessibilityEvent(e);
        idle(0);
        assertEquals(0, rows());
    }
}
