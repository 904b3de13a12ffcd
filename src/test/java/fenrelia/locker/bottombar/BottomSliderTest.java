package fenrelia.locker.bottombar;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.hardware.camera2.*;
import android.net.Uri;
import android.os.*;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import fenrelia.library.tool;
import fenrelia.locker.LockScreenBase;
import fenrelia.locker.WallpaperHelper;
import fenrelia.locker.preferences.Pref;
import fenrelia.locker.preferences.SecurityPreferences;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;
import java.util.*;

import static android.view.MotionEvent.*;
import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The lock screen, each test on the one opened from the intent the app stores for it. */
@RunWith(RobolectricTestRunner.class)
public class BottomSliderTest {
    final Application app = RuntimeEnvironment.getApplication();
    final long DAY = 86400000L, at = System.currentTimeMillis() + DAY;
    BottomSlider a;
    ScrollingLayout f;
    long down, t;

    @Before
    public void sync() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    void open() throws Exception {
        Intent i = tool.makeLockscreenIntent(app.getPackageName(), LockScreenBase.findLaunchActivity(app));
        a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(BottomSlider.class), i).setup().get();
        idle();
        f = a.findViewById(R.id.frame);
    }

    static void idle() {
        ShadowLooper.idleMainLooper(2, SECONDS);
    }

    /** Touches the window at (x, y) with n fingers, dt ms after the last touch; the looper does not run. */
    void touch(int action, float x, float y, int n, int dt) {
        PointerProperties[] pp = new PointerProperties[n];
        PointerCoords[] pc = new PointerCoords[n];
        for (int k = 0; k < n; k++) {
            pp[k] = new PointerProperties();
            pp[k].id = k;
            pc[k] = new PointerCoords();
            pc[k].x = x - 60 * k;
            pc[k].y = y;
        }
        t = action == ACTION_DOWN ? (down = Math.max(t + dt, SystemClock.uptimeMillis())) : t + dt;
        a.dispatchTouchEvent(MotionEvent.obtain(down, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** One finger from y0 to y1, a move and the lift dt ms apart; idles when done. */
    void drag(float y0, float y1, int dt) {
        touch(ACTION_DOWN, 100, y0, 1, 9);
        touch(ACTION_MOVE, 100, (y0 + y1) / 2, 1, dt);
        touch(ACTION_UP, 100, y1, 1, dt);
        idle();
    }

    void tap(View v) {
        int[] l = new int[2];
        v.getLocationInWindow(l);
        touch(ACTION_DOWN, l[0] + 9, l[1] + 9, 1, 500);
        touch(ACTION_UP, l[0] + 9, l[1] + 9, 1, 50);
        ShadowLooper.idleMainLooper();
    }

    void type(String pin) {
        ViewGroup pad = a.findViewById(R.id.pin_pad);
        for (char c : pin.toCharArray())
            tap(pad.getChildAt(c == '0' ? 10 : c - '1'));
    }

    String text(int id) {
        TextView v = a.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    int res(int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    String time(String pattern, long ms) {
        return new SimpleDateFormat(pattern).format(new Date(ms));
    }

    void alarm() {
        app.getSystemService(AlarmManager.class).setAlarmClock(new AlarmManager.AlarmClockInfo(at, null),
                PendingIntent.getBroadcast(app, 0, new Intent("x"), PendingIntent.FLAG_IMMUTABLE));
    }

    void set(String key, Object v) {
        SharedPreferences.Editor e = Pref.getSharedPreferences(app).edit();
        (v instanceof Boolean ? e.putBoolean(key, (Boolean) v) : e.putString(key, (String) v)).commit();
    }

    void setPin(String pin) {
        SecurityPreferences s = Robolectric.setupActivity(SecurityPreferences.class);
        ((EditText) s.findViewById(R.id.security_pin)).setText(pin);
        s.findViewById(R.id.security_set_pin).performClick();
    }

    /** A calendar provider: calendar 7 holds a timed event, 8 an all-day one. */
    public static class Cal extends ContentProvider {
        static long begin;

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] args, String o) {
            MatrixCursor c = new MatrixCursor(p);
            for (String id : args)
                if (id.equals("7") || id.equals("8"))
                    c.addRow(new Object[]{begin, "Dentist", id.equals("8") ? 1 : 0});
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    void battery(int level, int status) {
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
        idle();
    }

    @Test
    @Config(qualifiers = "fr")
    public void openShowsDateBatteryAlarmAndEvent() throws Exception {
        alarm();
        Cal.begin = at + DAY;
        Robolectric.setupContentProvider(Cal.class, CalendarContract.AUTHORITY);
        set("pref_calendar_selected", "3,7");
        set("ClockFormat", "2");
        open();
        String d = text(R.id.date);
        assertTrue(Character.isUpperCase(d.charAt(0)));
        assertEquals(time("EEEE d MMMM", System.currentTimeMillis()), d.toLowerCase().replace(",", ""));
        battery(42, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("42%", text(R.id.battery));
        assertEquals(R.drawable.battery_charging, res(R.id.battery_icon));
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(R.drawable.battery_normal, res(R.id.battery_icon));
        assertEquals(time("EEE HH:mm", at), text(R.id.alarm));
        assertEquals(time("HH:mm", Cal.begin) + " - Dentist", text(R.id.nextevent));
    }

    @Test
    public void rowsHideOrSayNoEventOrAllDay() throws Exception {
        Robolectric.setupContentProvider(Cal.class, CalendarContract.AUTHORITY);
        set("pref_calendar_selected", "9");
        open();
        assertNull(text(R.id.alarm));
        assertEquals(a.getString(R.string.noNewEvent), text(R.id.nextevent));
        set("pref_calendar_selected", "8");
        open();
        assertEquals(a.getString(R.string.calendar_all_day) + " - Dentist", text(R.id.nextevent));
        alarm();
        set(Pref.KEY_NEXT_ALARM, false);
        set("pref_calendar_selected", "");
        open();
        assertNull(text(R.id.alarm));
        assertNull(text(R.id.nextevent));
        assertEquals(0, a.findViewById(R.id.notificationList).getPaddingTop());
        set("pref_calendar_selected", "8");
        set(Pref.KEY_SHOW_EVENTS, false);
        open();
        assertNull(text(R.id.nextevent));
    }

    @Test
    public void backgroundFollowsLockscreenBackground() throws Exception {
        open();
        assertEquals(R.drawable.default_wallpaper, shadowOf(a.findViewById(R.id.background).getBackground()).getCreatedFromResId());
        assertEquals(Color.rgb(51, 51, 51), ((ColorDrawable) a.findViewById(R.id.backpanel).getBackground()).getColor());
        Bitmap b = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        assertTrue(WallpaperHelper.prepareWallpaper(app, b, 0));
        Pref.setInt(app, Pref.KEY_AVERAGECOLOR, Color.BLUE);
        open();
        assertTrue(a.findViewById(R.id.background).getBackground() instanceof BitmapDrawable);
        assertEquals(Color.BLUE, ((ColorDrawable) a.findViewById(R.id.backpanel).getBackground()).getColor());
        Pref.setInt(app, "LockscreenBackground", 3);
        open();
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) a.findViewById(R.id.background).getBackground()).getColor());
    }

    @Test
    public void dragOpensPastAThirdElseFallsBack() throws Exception {
        open();
        int h = f.getHeight();
        touch(ACTION_DOWN, 100, 400, 1, 9);
        touch(ACTION_MOVE, 100, 300, 1, 500);
        assertEquals(100, f.getScrollY());
        touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 100, 300, 2, 500);
        touch(ACTION_MOVE, 100, 100, 2, 500);
        touch(ACTION_UP, 100, 100, 1, 500);
        idle();
        assertEquals(0, f.getScrollY());
        drag(400, 400 - h / 3 + 9, 500);
        assertEquals(0, f.getScrollY());
        assertFalse(a.isFinishing());
        drag(400, 400 - h / 3 - 9, 500);
        assertEquals(h, f.getScrollY());
        assertTrue(a.isFinishing());
    }

    @Test
    public void flingUpOpensFlingDownCloses() throws Exception {
        open();
        f.setY(300);
        touch(ACTION_DOWN, 100, 100, 1, 9);
        touch(ACTION_MOVE, 100, 80, 1, 500);
        touch(ACTION_MOVE, 100, 118, 1, 10);
        touch(ACTION_UP, 100, 118, 1, 0);
        idle();
        assertEquals(0, f.getScrollY());
        assertFalse(a.isFinishing());
        drag(400, 320, 10);
        assertTrue(a.isFinishing());
    }

    void doubleTap() {
        for (int i = 0; i < 2; i++) {
            touch(ACTION_DOWN, 100, 400, 1, 100);
            touch(ACTION_UP, 100, 400, 1, 50);
        }
        idle();
    }

    @Test
    public void doubleTapAsksPluginToTurnScreenOff() throws Exception {
        PackageInfo p = new PackageInfo();
        p.packageName = "fenrelia.smartlauncher.extratool";
        shadowOf(app.getPackageManager()).installPackage(p);
        open();
        doubleTap();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        set("knockOff", true);
        doubleTap();
        assertEquals(p.packageName, shadowOf(app).getBroadcastIntents().get(0).getPackage());
    }

    @Test
    public void torchTogglesLightAndRotation() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cm = app.getSystemService(CameraManager.class);
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cm).addCamera("0", c);
        open();
        assertEquals(R.drawable.act_torch, res(R.id.torch));
        View torch = a.findViewById(R.id.torch);
        tap(torch);
        assertTrue(shadowOf(cm).getTorchMode("0"));
        assertEquals(R.drawable.act_torch_on, res(R.id.torch));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, a.getRequestedOrientation());
        tap(torch);
        assertFalse(shadowOf(cm).getTorchMode("0"));
        assertEquals(R.drawable.act_torch, res(R.id.torch));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        tap(torch);
        f.slideUp(100);
        idle();
        assertTrue(a.isFinishing());
        assertFalse(shadowOf(cm).getTorchMode("0"));
    }

    @Test
    public void torchHiddenWithoutFlashOrShortcut() throws Exception {
        open();
        assertEquals(View.GONE, a.findViewById(R.id.torch).getVisibility());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        set("torchShortcut", false);
        open();
        assertEquals(View.GONE, a.findViewById(R.id.torch).getVisibility());
    }

    @Test
    public void pinStopsShortAndUnlocksOnlyWhenRight() throws Exception {
        setPin("1234");
        set("hapticFeedback", false);
        open();
        assertFalse(Pref.getSharedPreferences(app).getAll().containsValue("1234"));
        assertEquals(View.VISIBLE, ((View) a.findViewById(R.id.pin_pad).getParent()).getVisibility());
        drag(400, 100, 500);
        assertEquals(f.getHeight() - a.getResources().getDimensionPixelSize(R.dimen.maxSlide), f.getScrollY());
        type("12");
        assertEquals("\u2022\u2022", text(R.id.pin_digits));
        type("39");
        idle();
        assertEquals(0, f.getScrollY());
        assertEquals("", text(R.id.pin_digits));
        ShadowVibrator vib = shadowOf(app.getSystemService(Vibrator.class));
        assertEquals(0, vib.getMilliseconds());
        set("hapticFeedback", true);
        for (int i = 0; i < 4; i++) {
            assertNull(text(R.id.recoverPin));
            drag(400, 100, 500);
            type("5678");
        }
        assertEquals(100, vib.getMilliseconds());
        idle();
        assertTrue(a.findViewById(R.id.recoverPin).getHeight() > 0);
        drag(400, 100, 500);
        type("1234");
        idle();
        assertTrue(a.isFinishing());
        assertEquals(0, ((View) f.getParent()).getAlpha(), 0);
    }

    @Test
    public void screenOffSlidesDownAndClearsPin() throws Exception {
        setPin("1234");
        open();
        drag(400, 100, 500);
        type("12");
        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(0, f.getScrollY());
        assertEquals("", text(R.id.pin_digits));
    }

    @Test
    public void settingsApplyOnNextOpening() throws Exception {
        alarm();
        String[][] v = {{"1", "4", "1", "EEE h:mm a"}, {"0", "0", "2", "EEE HH:mm"}, {"0", "1", "0", "EEE HH:mm"}};
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        for (String[] s : v) {
            set("statusBarVisibility", s[0]);
            set("screenOrientation", s[1]);
            set("ClockFormat", s[2]);
            open();
            assertEquals(s[0].equals("0"), (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
            assertEquals(Integer.parseInt(s[1]), a.getRequestedOrientation());
            assertEquals(time(s[3], at), text(R.id.alarm));
        }
    }

    @Test
    public void upperContainerTakesOnlyARightwardDrag() throws Exception {
        open();
        assertTrue(a.getResources().getBoolean(R.bool.AudienceNetwork));
        View date = a.findViewById(R.id.date);
        List<Integer> got = new ArrayList<>();
        date.setOnTouchListener((v, e) -> got.add(e.getActionMasked()));
        int[] l = new int[2];
        date.getLocationInWindow(l);
        for (int dx : new int[]{-40, 20, 30}) {
            touch(ACTION_DOWN, l[0] + 5, l[1] + 5, 1, 9);
            touch(ACTION_MOVE, l[0] + 5 + dx, l[1] + 5, 1, 9);
            touch(ACTION_UP, l[0] + 5 + dx, l[1] + 5, 1, 9);
        }
        assertEquals(Arrays.asList(0, 2, 1, 0, 2, 1, 0, 3), got);
    }

    @Test
    public void backStaysUnlockSendsPendingIntent() throws Exception {
        open();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        a.requestUnlock(PendingIntent.getActivity(app, 0, new Intent("x.OPEN"), PendingIntent.FLAG_IMMUTABLE));
        idle();
        assertTrue(a.isFinishing());
        assertEquals("x.OPEN", shadowOf(app).getNextStartedActivity().getAction());
    }
}
