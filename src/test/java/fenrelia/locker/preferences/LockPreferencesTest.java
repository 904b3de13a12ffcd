/*
 * Exercises the settings activity LockPreferences under Robolectric the way a user does. It is
 * opened through the launcher entry StandaloneActivity or by an explicit intent, rows are clicked
 * through the ListView, and dialogs are answered through Robolectric's dialog shadows. Results are
 * checked in Pref, in summaries, in toasts and in started intents. AsyncTasks run inline and the
 * main looper is idled after each tap, so background and posted work finish before assertions.
 * Rows stands in for a system content provider and HomeWallpaper for the home wallpaper; ctl and a
 * always refer to the most recently opened activity.
 */
package fenrelia.locker.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import fenrelia.locker.LockscreenContext;
import fenrelia.locker.R;
import fenrelia.locker.standalone.StandaloneActivity;
import fenrelia.smartlauncher.notifier.NotificationListener;
import fenrelia.smartlauncher.notifier.NotificationSettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockPreferencesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    /**
     * Controller of the latest opened activity, used to pause, resume or destroy it around other
     * screens.
     */
    private ActivityController<LockPreferences> ctl;
    /**
     * The latest opened activity; p, tap, rows, started and checked all read from it.
     */
    private LockPreferences a;

    @Before
    public void setUp() {
        // Work that LockPreferences hands to AsyncTask then runs on the calling thread, so it
        // completes within the tap or idle instead of staying queued.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Opens the settings the way the launcher entry does. */
    private LockPreferences open() {
        // The launcher entry is expected to start the settings screen; that started intent is what
        // opens LockPreferences here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(pkg);
        ShadowActivity entry = shadowOf(Robolectric.buildActivity(StandaloneActivity.class, launch).setup().get());
        Intent i = entry.getNextStartedActivity();
        // Drops any other intents the entry started, so none can later be mistaken for ones the
        // settings screen started.
        entry.clearNextStartedActivities();
        return open(i);
    }

    private LockPreferences open(Intent i) {
        // setup() runs create, start, resume and makes the activity visible, so the preference
        // list is built and laid out before assertions.
        ctl = Robolectric.buildActivity(LockPreferences.class, i).setup();
        return a = ctl.get();
    }

    private Preference p(String key) {
        // Returns null for entries the screen has removed, which several tests assert.
        return a.findPreference(key);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the list row of key, as a user does. */
    private void tap(String key) {
        ListView l = a.getListView();
        ListAdapter ad = l.getAdapter();
        // The adapter lists categories and entries in display order; the first row with a matching
        // key is clicked, and the test fails if there is none.
        for (int i = 0; i < ad.getCount(); i++)
            if (key.equals(((Preference) ad.getItem(i)).getKey())) {
                l.performItemClick(null, i, ad.getItemId(i));
                idle();
                return;
            }
        fail("no row " + key);
    }

    /**
     * Counts rows whose title matches, used to show an entry appears exactly once.
     */
    private int rows(String title) {
        ListAdapter ad = a.getListView().getAdapter();
        int n = 0;
        for (int i = 0; i < ad.getCount(); i++)
            if (title.equals(String.valueOf(((Preference) ad.getItem(i)).getTitle()))) n++;
        return n;
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(int row) {
        // Chooses the list item at row in the newest alert, then idles so its handler's posted
        // work runs.
        shadowOf(alert()).clickOnItem(row);
        idle();
    }

    private static void button(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    private Intent started() {
        // Pops the next intent started from a, or null when there is none, which the knockOff test
        // relies on.
        return shadowOf(a).getNextStartedActivity();
    }

    private boolean checked(String key) {
        return ((CheckBoxPreference) p(key)).isChecked();
    }

    /**
     * Image bytes, served as the picked picture through the content resolver and as the home
     * wallpaper through BitmapFactory.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAYAAACp8Z5+AAAAD0lEQVR4nGP4jwYYSBcAAHg8P8FY7imoAAAAAElFTkSuQmCC");

    /** The system's media or calendar provider: answers every query with the same rows. */
    public static class Rows extends ContentProvider {
        /**
         * Column names of the MatrixCursor every query returns.
         */
        final String[] cols;
        final Object[][] rows;

        /**
         * Each vararg array is one row, with values in column order.
         */
        Rows(String[] cols, Object[]... rows) {
            this.cols = cols;
            this.rows = rows;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores uri, projection, selection and sort order, returning a fresh cursor with all
         * rows on every call.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(cols);
            for (Object[] r : rows) c.addRow(r);
            return c;
        }
        /**
         * Writes are not supported: insert gives null, delete and update report zero rows.
         */
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The home wallpaper a user has set (Robolectric's WallpaperManager.getDrawable gives none). */
    @Implements(WallpaperManager.class)
    public static class HomeWallpaper extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            // Builds the drawable from the FLAG_SYSTEM bitmap, so it only has content after
            // setBitmap, as the test does first.
            return new BitmapDrawable(getBitmap(WallpaperManager.FLAG_SYSTEM));
        }
    }

    /**
     * Opened from the launcher entry, the screen shows a title bar, an inert launcher icon, a
     * tinted info icon and getSL, but hides musicWidget, developerCategory and pluginNotification.
     */
    @Test
    public void screenShowsTitleBarColouredIconsAndOnlyFlaggedEntries() {
        open();
        View decor = a.getWindow().getDecorView(), bar = decor.findViewById(R.id.actionBar);
        assertEquals(a.getString(R.string.app_name), ((TextView) decor.findViewById(R.id.title)).getText().toString());
        // The list's parent is padded by at least the bar height, so no row sits under the bar.
        assertTrue(bar.getHeight() > 0 && ((View) a.getListView().getParent()).getPaddingTop() >= bar.getHeight());
        ImageView icon = decor.findViewById(R.id.back);
        assertEquals(R.drawable.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // performClick returns false when no click listener is set, so in standalone mode the back
        // arrow does nothing.
        assertFalse(icon.performClick());
        assertNotNull(p("info").getIcon().getColorFilter());
        assertNotNull(p("getSL"));
        for (String k : new String[]{"musicWidget", "developerCategory", "pluginNotification"})
            assertNull(k, p(k));
        // opened by the host launcher: no standalone entries, the back arrow closes
        open(new Intent("fenrelia.smartlauncher.lockscreenpreferences").setClass(app, LockPreferences.class));
        assertNull(p("getSL"));
        assertNull(p("key_standalone_enabled"));
        // Opened by the host launcher, the arrow now has a listener, and clicking it finishes the
        // screen.
        assertTrue(a.getWindow().getDecorView().findViewById(R.id.back).performClick());
        assertTrue(a.isFinishing());
    }

    /**
     * Dialog rows are not stored codes: row 2 (Transparent) stores 3 and row 0 stores 0, while a
     * picked picture or the home image, once confirmed, stores 1 and shows a Done toast.
     */
    @Test
    @Config(shadows = HomeWallpaper.class)
    public void backgroundDialogStoresModesAndPreparesPickedOrHomeImage() throws Exception {
        open();
        tap("LockscreenBackground");
        assertArrayEquals(new CharSequence[]{"Default", "Pick a picture", "Transparent", "Same as home screen"},
                shadowOf(alert()).getItems());
        choose(2);
        assertEquals(3, Pref.getInt(a, "LockscreenBackground", -1));
        tap("LockscreenBackground");
        choose(0);
        assertEquals(0, Pref.getInt(a, "LockscreenBackground", -1));
        tap("LockscreenBackground");
        choose(1);
        // Choosing to pick a picture starts the system image picker on external media images.
        Intent pick = started();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        Uri img = Uri.parse("content://media/external/images/media/7");
        // Backs the picked uri with the image bytes, so reading the result succeeds.
        shadowOf(a.getContentResolver()).registerInputStream(img, new ByteArrayInputStream(PNG));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(img));
        // Confirming the follow-up dialog with its positive button stores mode 1.
        button(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, Pref.getInt(a, "LockscreenBackground", -1));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        // as home screen: the home wallpaper, readability "No"
        WallpaperManager.getInstance(a).setBitmap(BitmapFactory.decodeByteArray(PNG, 0, PNG.length));
        // Reset to 0 so the next check shows that the home-screen choice is what stores 1.
        Pref.setInt(a, "LockscreenBackground", 0);
        ShadowToast.reset();
        tap("LockscreenBackground");
        choose(3);
        button(alert(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, Pref.getInt(a, "LockscreenBackground", -1));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The set-wallpaper action with a media uri needs no user step: the image is prepared, mode 1
     * is stored, Done is shown and the screen finishes.
     */
    @Test
    public void setWallpaperActionPreparesTheImageAndCloses() throws Exception {
        File f = new File(app.getFilesDir(), "pic.png");
        Files.write(f.toPath(), PNG);
        ShadowContentResolver.registerProviderInternal("media", new Rows(new String[]{"_data"}, new Object[]{f.getPath()}));
        open(new Intent(LockPreferences.INTENT_SETWALLPAPER).setClass(app, LockPreferences.class)
                .setDataAndType(Uri.parse("content://media/external/images/media/7"), "image/*"));
        idle();
        assertEquals(1, Pref.getInt(a, "LockscreenBackground", -1));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void hapticAndTorchBoxesStoreAndShowTheirValueAgain() {
        // The device reports a camera flash before the screen opens, and torchShortcut is then
        // looked up as a checkbox.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        String[] keys = {"hapticFeedback", "torchShortcut"};
        open();
        for (String k : keys) {
            // Both boxes start checked, a tap stores false, and a new instance after destroy shows
            // false again.
            assertTrue(checked(k));
            tap(k);
            assertFalse(Pref.getBoolean(a, k, true));
        }
        ctl.pause().stop().destroy();
        open();
        for (String k : keys)
            assertFalse(checked(k));
    }

    @Test
    public void knockOffOpensStorePageWithoutPluginAndStoresWithIt() {
        open();
        tap("knockOff");
        assertEquals("market://details?id=" + LockPreferences.PLUGIN_EXTRA, started().getDataString());
        assertFalse(Pref.getBoolean(a, "knockOff", false));
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = LockPreferences.PLUGIN_EXTRA;
        shadowOf(app.getPackageManager()).installPackage(plugin);
        open();
        assertFalse(checked("knockOff"));
        tap("knockOff");
        assertTrue(Pref.getBoolean(a, "knockOff", false));
        assertTrue(checked("knockOff"));
        assertNull(started());
    }

    /** What a dialog stores as text is read back with Pref.getInt, as the lock screen reads it. */
    @Test
    public void choiceDialogsStoreCodesShowThemInSummaryAndPreselectThem() {
        open();
        String[] keys = {"screenOrientation", "ClockFormat", "statusBarVisibility", "DelayOnStart"};
        // rows[k] is the dialog row chosen and codes[k] what Pref.getInt then reads; for example,
        // screenOrientation row 2 gives 0 and DelayOnStart row 2 gives 15.
        int[] rows = {2, 2, 1, 2}, codes = {0, 2, 1, 15};
        for (int k = 0; k < keys.length; k++) {
            tap(keys[k]);
            CharSequence item = shadowOf(alert()).getItems()[rows[k]];
            choose(rows[k]);
            assertEquals(keys[k], codes[k], Pref.getInt(a, keys[k], -1));
            assertEquals(item, p(keys[k]).getSummary());
            // Reopening the dialog must preselect the row of the stored code.
            tap(keys[k]);
            assertEquals(rows[k], alert().getListView().getCheckedItemPosition());
        }
        // The Calendars category must appear exactly once in the list.
        assertEquals(1, rows("Calendars"));
    }

    @Test
    public void securitySetsAndRemovesPinAndSummaryFollows() {
        open();
        tap("SecurityPanel");
        Intent i = started();
        assertEquals(SecurityPreferences.class.getName(), i.getComponent().getClassName());
        // The settings screen is paused while SecurityPreferences is on top; its summary follows
        // the PIN state once it resumes.
        ctl.pause();
        SecurityPreferences s = Robolectric.buildActivity(SecurityPreferences.class, i).setup().get();
        ((EditText) s.findViewById(R.id.security_pin)).setText("1234");
        s.findViewById(R.id.security_set_pin).performClick();
        ctl.resume();
        assertEquals("Enabled", p("SecurityPanel").getSummary());
        ctl.pause();
        s.findViewById(R.id.security_remove_pin).performClick();
        ctl.resume();
        assertEquals("Disabled", p("SecurityPanel").getSummary());
    }

    @Test
    public void secureSystemKeyguardGreysStatusBarAndSecurityOpensSystemLockSettings() {
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        open();
        // With a secure system keyguard, statusBarVisibility is greyed and SecurityPanel leads to
        // the system lock chooser instead.
        assertFalse(p("statusBarVisibility").isEnabled());
        tap("SecurityPanel");
        assertEquals("com.android.settings.ChooseLockGeneric", started().getComponent().getClassName());
    }

    @Test
    public void notificationsBoxShowsListenerAccessAndOpensSystemSettings() {
        open();
        // The box mirrors whether NotificationListener is granted listener access, and a tap opens
        // the system listener settings.
        assertFalse(checked("notifications"));
        tap("notifications");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().getAction());
        // Records the grant as the system does; the pause and resume below make the screen read it
        // again.
        Settings.Secure.putString(a.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(a, NotificationListener.class).flattenToString());
        ctl.pause().resume();
        assertTrue(checked("notifications"));
        tap("NotificationSettings");
        assertEquals(NotificationSettings.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void calendarEntryPicksCalendarsAndFollowsShowCalendar() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        ShadowContentResolver.registerProviderInternal(CalendarContract.AUTHORITY,
                new Rows(new String[]{"_id", "name"}, new Object[]{3L, "Home"}, new Object[]{5L, "Work"}));
        open();
        assertEquals("0 of 2 calendars", p("pref_calendar_selected").getSummary());
        tap("pref_calendar_selected");
        choose(1);
        button(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("5", Pref.getString(a, "pref_calendar_selected", null));
        assertEquals("1 of 2 calendars", p("pref_calendar_selected").getSummary());
        // Turning off show_calendar and next_alarm stores both as false, and with events hidden
        // the calendar picker is disabled.
        tap("show_calendar");
        tap("next_alarm");
        assertFalse(Pref.getBoolean(a, Pref.KEY_SHOW_EVENTS, true));
        assertFalse(Pref.getBoolean(a, Pref.KEY_NEXT_ALARM, true));
        assertFalse(p("pref_calendar_selected").isEnabled());
    }

    @Test
    public void disableSystemLockOpensLockChooserWithToastOrSettingsOnFailure() {
        open();
        tap("disableSystemLockScreen");
        assertEquals("com.android.settings.ChooseLockGeneric", started().getComponent().getClassName());
        // The hint toast only appears about a second after the lock chooser starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(a.getString(R.string.disableLockscreenToast), ShadowToast.getTextOfLatestToast());
        // Activity starts that cannot be resolved now fail, so the second tap ends with the
        // failure toast.
        shadowOf(app).checkActivities(true);
        tap("disableSystemLockScreen");
        assertEquals(a.getString(R.string.disableLockscreenToastFailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launcherAdChoicesAndRemoveAdsStartTheirPages() {
        open();
        // utm_source%3D is the url-encoded form of utm_source=, naming this package as referrer.
        String ref = "&referrer=utm_source%3D" + pkg;
        String[][] pages = {{"getSL", "market://details?id=fenrelia.flowerfree" + ref},
                {"removeAds", "market://details?id=" + a.getString(R.string.fullVersionPackageName) + ref + "%26utm_campaign%3Dpreferences"}};
        for (String[] k : pages) {
            tap(k[0]);
            assertEquals(k[1], started().getDataString());
        }
        tap("adchoices");
        assertEquals("ad_choices", started().getData().getLastPathSegment());
    }

    @Test
    public void infoShowsVersionCreditsAndLicences() throws Exception {
        open();
        // The info dialog shows the version line and creator; its positive button opens a message
        // naming the app and its neutral button opens the licences.
        tap("info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Version: 1.0\n" + a.getString(R.string.creator), text(info, R.id.infoversion));
        assertNotNull(((ImageView) info.findViewById(R.id.icon)).getDrawable());
        info.findViewById(R.id.dialog_positive).performClick();
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.dialog_message).contains(a.getString(R.string.app_name)));
        info.findViewById(R.id.dialog_neutral).performClick();
        // Read from the source tree relative to the test run's working directory and compared as
        // rendered Html text.
        String html = new String(Files.readAllBytes(new File("src/main/assets/licenses.xml").toPath()));
        assertEquals(Html.fromHtml(html).toString(), text(ShadowDialog.getLatestDialog(), R.id.dialog_message));
    }

    private static String text(Dialog d, int id) {
        // Text of the TextView with that id inside a dialog.
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void longPressOnLastRowCopiesTheLogFile() throws Exception {
        open();
        File dst = new File(Environment.getExternalStorageDirectory(), ".smartlauncher/" + pkg + ".log");
        ListView l = a.getListView();
        // The listener is called directly with a null view and id 0; row 0 must copy nothing.
        l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
        assertFalse(dst.exists());
        l.getOnItemLongClickListener().onItemLongClick(l, null, l.getAdapter().getCount() - 1, 0);
        assertArrayEquals(Files.readAllBytes(((LockscreenContext) app).getLogFile().toPath()), Files.readAllBytes(dst.toPath()));
        assertEquals("Please go to " + dst.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }
}
