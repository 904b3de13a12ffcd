/*
 * Drives the standalone lock-screen host under Robolectric the way the launcher, the user and the
 * system would. It starts the launcher entry, ticks checkboxes in the settings screen, starts the
 * host services by hand and fires screen and boot broadcasts. launch() feeds settings(), which
 * feeds enable(), so nearly every test begins by passing through the launcher entry. Results are
 * read from ShadowApplication's queues of started and stopped activities and services. Each
 * get-next call removes the entry it returns, so the assertions depend on the exact order in which
 * the code under test starts and stops things.
 */
package fenrelia.locker.standalone;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.TimeUnit;

import fenrelia.library.tool;
import fenrelia.locker.bottombar.BottomSlider;
import fenrelia.locker.preferences.CryptoPreferences;
import fenrelia.locker.preferences.LockPreferences;
import fenrelia.locker.preferences.Pref;

import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Standalone host: from the launcher entry through the settings to the lock screen on screen-off. */
@RunWith(RobolectricTestRunner.class)
public class StandaloneTest {
    /**
     * LOCK, FAKE and HOST are compared with component class names, and ON and PERSIST are both
     * checkbox keys and stored preference keys (PERSIST is written directly with Pref.set further
     * down).
     */
    private static final String LOCK = BottomSlider.class.getName(), FAKE = LockscreenHostFakeService.class.getName(),
            HOST = LockscreenHostService.class.getName(), ON = "key_standalone_enabled",
            PERSIST = "key_standalone_notification_persistent";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication sa = shadowOf(app);

    /**
     * Null-safe because the shadow's next-started queries give null when nothing was started,
     * which tests check with assertNull.
     */
    private static String cls(Intent i) {
        return i == null ? null : i.getComponent().getClassName();
    }

    /** The launcher entry, as a launcher starts it; returns what it started. */
    private Intent launch() {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The entry must have finished itself during create, so it only hands on to another
        // screen, or hands on to nothing when a host package is installed.
        assertTrue(Robolectric.buildActivity(StandaloneActivity.class, i).create().get().isFinishing());
        return sa.getNextStartedActivity();
    }

    private LockPreferences settings() {
        // setup() runs the whole create-start-resume cycle so the preference screen is built
        // before findPreference is called.
        return Robolectric.buildActivity(LockPreferences.class, launch()).setup().get();
    }

    private boolean click(PreferenceActivity a, String key) {
        CheckBoxPreference p = (CheckBoxPreference) a.findPreference(key);
        // performClick toggles the box as a tap would and runs its change listener, so the
        // settings react before the new state is returned.
        p.performClick(a.getPreferenceScreen());
        return p.isChecked();
    }

    /**
     * Reads a freshly built settings screen, so the result reflects what was stored rather than
     * the state of an instance clicked earlier.
     */
    private boolean switchOn() {
        return ((CheckBoxPreference) settings().findPreference(ON)).isChecked();
    }

    private ServiceController<? extends LockscreenHostService> host(Class<? extends LockscreenHostService> c) {
        // Robolectric does not run services from startService, so the test creates the one that
        // was asked for and delivers a first command with flags 0 and startId 1.
        return Robolectric.buildService(c).create().startCommand(0, 1);
    }

    /** Sends a screen broadcast (if any), waits; returns the class of the activity started by then. */
    private String screen(String action, int seconds) {
        if (action != null) app.sendBroadcast(new Intent(action));
        // Posted tasks run first, then the clock advances by the given seconds and runs whatever
        // falls due. For example, with DelayOnStart 5, screen(OFF, 4) starts nothing, and
        // screen(null, 1) reaches the 5-second mark and starts LOCK.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        return cls(sa.getNextStartedActivity());
    }

    /** Turns the switch on in the settings and starts the host it asks for. */
    private void enable() throws Exception {
        assertTrue(click(settings(), ON));
        // Enabling stores a lock-screen intent aimed at BottomSlider; the settings then start the
        // fake host, which is created here by hand.
        assertEquals(LOCK, cls(new CryptoPreferences(app).getLockScreenIntent()));
        assertEquals(FAKE, cls(sa.getNextStartedService()));
        host(LockscreenHostFakeService.class);
    }

    @Test
    public void launcherEntryOpensStandaloneSettings() {
        LockPreferences p = settings();
        for (String key : new String[]{ON, PERSIST, "getSL"})
            assertNotNull(key, p.findPreference(key));
    }

    @Test
    public void hostInstalledDisablesEntryAndReceiverAndCloses() {
        PackageInfo info = new PackageInfo();
        // Just installing a package with this name makes the entry start nothing and disable both
        // itself and the receiver.
        info.packageName = "fenrelia.flowerfree";
        shadowOf(app.getPackageManager()).installPackage(info);
        assertNull(launch());
        for (Class<?> c : new Class<?>[]{StandaloneActivity.class, IntentReceiver.class})
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, c)));
    }

    @Test
    public void enabledEachScreenOffStartsLockScreenAndSwitchReadsOn() throws Exception {
        enable();
        assertEquals(LOCK, screen(ACTION_SCREEN_OFF, 0));
        // A second screen-off shows the host still reacts after it has locked once.
        assertEquals(LOCK, screen(ACTION_SCREEN_OFF, 0));
        assertTrue(switchOn());
    }

    @Test
    public void delayOnStartWaitsAndScreenOnCancels() throws Exception {
        enable();
        // The delay is stored after the host is already running, so the host must read it when the
        // screen goes off, not when it starts.
        Pref.setInt(app, "DelayOnStart", 5);
        assertNull(screen(ACTION_SCREEN_OFF, 4));
        assertEquals(LOCK, screen(null, 1));
        // Screen-on arrives before the 5-second delay is up, and even 10 seconds later nothing has
        // been started.
        app.sendBroadcast(new Intent(ACTION_SCREEN_OFF));
        assertNull(screen(ACTION_SCREEN_ON, 10));
    }

    @Test
    public void persistentNotificationComesAndGoesHostKeepsWorking() throws Exception {
        enable();
        LockPreferences p = settings();
        // Ticking "persistent" starts the notifying host. Its stop entries are consumed in order:
        // the first is skipped unchecked, and the next must be the fake host.
        assertTrue(click(p, PERSIST));
        assertEquals(HOST, cls(sa.getNextStartedService()));
        ServiceController<? extends LockscreenHostService> c = host(LockscreenHostService.class);
        sa.getNextStoppedService();
        assertEquals(FAKE, cls(sa.getNextStoppedService()));
        // The foreground notification has to be ongoing, and exactly one notification may be
        // posted.
        assertTrue((shadowOf(c.get()).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, nm.size());
        assertFalse(click(p, PERSIST));
        // A second command, with startId 2, is delivered before the notification count is checked
        // to be zero. The lock still works afterwards.
        c.startCommand(0, 2);
        assertEquals(0, nm.size());
        assertEquals(LOCK, screen(ACTION_SCREEN_OFF, 0));
    }

    @Test
    public void reEnabledWhilePersistentIsOnHandsOverToNotifyingHost() throws Exception {
        // With persistent already stored, enable() still sees the fake host start first, and the
        // notifying host is the start after it.
        Pref.set(app, PERSIST, true);
        enable();
        assertEquals(HOST, cls(sa.getNextStartedService()));
    }

    @Test
    public void disableStopsHostsClearsIntentAndSwitchReadsOff() throws Exception {
        enable();
        assertFalse(click(settings(), ON));
        assertNull(new CryptoPreferences(app).getLockScreenIntent());
        // Disabling stops the fake host and then the notifying host, in that order. A fake host
        // created after that stops itself at once.
        assertEquals(FAKE, cls(sa.getNextStoppedService()));
        assertEquals(HOST, cls(sa.getNextStoppedService()));
        assertNull(screen(ACTION_SCREEN_OFF, 0));
        assertFalse(switchOn());
        assertTrue(shadowOf(host(LockscreenHostFakeService.class).get()).isStoppedBySelf());
    }

    @Test
    public void bootRestartsHostOnlyForOwnLockScreen() {
        CryptoPreferences c = new CryptoPreferences(app);
        // The null pass commits no lock URI, the second stores an intent for another package, and
        // the third stores one for this app. Only the third boot makes the fake host start.
        for (String pkg : new String[]{null, "other.host", app.getPackageName()}) {
            if (pkg != null) c.setLockScreenUri(tool.makeLockscreenIntent(pkg, LOCK).toUri(0));
            c.commit();
            app.sendBroadcast(new Intent(ACTION_BOOT_COMPLETED));
            ShadowLooper.idleMainLooper();
            assertEquals(app.getPackageName().equals(pkg) ? FAKE : null, cls(sa.getNextStartedService()));
        }
    }
}
