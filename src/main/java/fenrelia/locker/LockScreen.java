/*
 * Base of the lock screen activities. onCreate builds the window from the saved settings, then
 * registers one receiver that passes battery and screen-off events to setBattery and onScreenOff.
 * A PIN typed on the pad collects in typedPin; at four digits it is checked through
 * CryptoPreferences and either unlocks or clears the pad. requestUnlock(PendingIntent) stores the
 * intent that unlock sends after finish, so it goes out only once the subclass's requestUnlock
 * reaches unlock.
 */
package fenrelia.locker;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import fenrelia.library.tool;
import fenrelia.locker.preferences.CryptoPreferences;
import fenrelia.locker.preferences.LockPreferences;
import fenrelia.locker.preferences.Pref;
import fenrelia.logger.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A lock screen activity: applies the settings, feeds battery and screen-off events to the
 * subclass, handles the PIN pad and unlocks. Back does not leave it.
 */
public abstract class LockScreen extends LockScreenBase {
    private static final String TAG = "LockScreen";
    /**
     * The pad submits exactly this many digits: onClick checks the PIN the moment the typed length
     * reaches it.
     */
    private static final int PIN_LENGTH = 4;

    public enum Pages {main, pin}

    public static boolean testNotification;
    public Typeface notificationFont;
    protected boolean securityProtected;
    protected WallpaperHelper mWallpaperHelper;
    protected WindowManager.LayoutParams currentWindowParams;
    protected SimpleDisplayMetrics mSimpleDisplayMetrics;
    protected View mainView;
    protected Pages currentPage;
    protected int wrongPinCount;
    /**
     * The typed digits, kept only in memory; clearPin empties them on a wrong PIN or when the
     * screen goes off.
     */
    private final StringBuilder typedPin = new StringBuilder();
    /**
     * Set by requestUnlock(PendingIntent) and cleared once unlock has sent it.
     */
    private PendingIntent pendingUnlock;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen-off is the only non-battery action in the filter, so every other intent is
            // read as a battery update.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                onScreenOff();
                return;
            }
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // The level is scaled to a percentage with integer division: level 45 at scale 50
            // gives 45*100/50 = 90. A FULL status counts as charging.
            setBattery(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100),
                    status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is built before the receiver is registered because ACTION_BATTERY_CHANGED is
        // sticky. Its last value is delivered right after registration, and setBattery needs the
        // views by then.
        createLockscreen();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws, so the two calls must stay matched.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Sets the content view and applies the settings: status bar, orientation, torch shortcut,
     * the PIN, the background. Runs over the system keyguard.
     */
    protected void createLockscreen() {
        mainView = getLayoutInflater().inflate(R.layout.lockscreen, null);
        setContentView(mainView);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // Hidden is the default, so an unset value keeps the status bar off.
        if (Pref.getInt(this, "statusBarVisibility", LockPreferences.STATUSBAR_HIDDEN) == LockPreferences.STATUSBAR_HIDDEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // From O_MR1 on, the activity method takes the place of the window flag for showing over
        // the keyguard.
        if (tool.atLeast(Build.VERSION_CODES.O_MR1))
            setShowWhenLocked(true);
        else
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // In transparent mode the window shows the system wallpaper through a clear background;
        // WallpaperHelper returns a transparent drawable for the same mode.
        if (Pref.getInt(this, "LockscreenBackground", LockPreferences.BACKGROUND_MODE_DEFAULT) == LockPreferences.BACKGROUND_MODE_TRANSPARENT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        currentWindowParams = window.getAttributes();
        setRequestedOrientation(Pref.getInt(this, "screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        if (!Pref.getBoolean(this, "torchShortcut", true))
            findViewById(R.id.torch).setVisibility(View.GONE);
        mSimpleDisplayMetrics = new SimpleDisplayMetrics(this);

        CryptoPreferences crypto = new CryptoPreferences(this);
        // Protection needs both the secured setting and a stored PIN. CryptoPreferences is
        // destroyed right after use, as in onClick.
        securityProtected = Pref.isSecured(this) && crypto.isPinSet();
        crypto.destroy();
        currentPage = Pages.main;
        // A background is loaded only if a helper was assigned before this runs; otherwise the
        // window keeps the background set above or by the layout.
        if (mWallpaperHelper != null)
            mWallpaperHelper.loadWallpaper();
    }

    public View getDecorView() {
        return getWindow().getDecorView();
    }

    /**
     * Today's date in the default locale, e.g. "Wednesday, 16 December".
     */
    public String getData() {
        return new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(new Date());
    }

    /**
     * The time of day in the "ClockFormat" setting: 0 as the system, 1 12-hour, 2 24-hour.
     */
    public String parseTime(Date date) {
        int format = Pref.getInt(this, "ClockFormat", 0);
        // Mode 0 follows the system's 12/24-hour setting, and any value other than 0 or 2 gives
        // 12-hour. For example, 14:05 prints "14:05" in 24-hour mode and "2:05 PM" in 12-hour mode
        // with an English locale.
        boolean h24 = format == 0 ? DateFormat.is24HourFormat(this) : format == 2;
        return new SimpleDateFormat(h24 ? "HH:mm" : "h:mm a", Locale.getDefault()).format(date);
    }

    /**
     * With "knockOff" on, asks the extra tools plugin, when installed, to turn the screen off.
     */
    public void turnOffScreen() {
        // The broadcast is only sent when the setting is on and the plugin is installed, and
        // setPackage limits it to the plugin's package; otherwise nothing happens.
        if (Pref.getBoolean(this, "knockOff", false) && tool.isInstalled(this, LockPreferences.PLUGIN_EXTRA))
            sendBroadcast(new Intent(LockPreferences.PLUGIN_EXTRA + ".TURN_OFF_SCREEN").setPackage(LockPreferences.PLUGIN_EXTRA));
    }

    /**
     * Vibrates for ms milliseconds when "hapticFeedback" is on.
     */
    public void vibrate(int ms) {
        if (Pref.getBoolean(this, "hapticFeedback", true))
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(ms);
    }

    public void clearPin() {
        typedPin.setLength(0);
        showPin();
    }

    private void showPin() {
        TextView digits = (TextView) findViewById(R.id.pin_digits);
        if (digits != null)
            digits.setText(new String(new char[typedPin.length()]).replace('\0', '\u2022'));
    }

    public void onWrongPin() {
        clearPin();
    }

    public void onScreenOff() {
        clearPin();
    }

    /**
     * Ends the lock screen, then sends the PendingIntent kept by requestUnlock(PendingIntent).
     */
    public void unlock() {
        // finish() only schedules the end of the activity, so the intent is still sent from here
        // afterwards.
        finish();
        if (pendingUnlock != null) {
            try {
                pendingUnlock.send();
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "pending intent cancelled");
            }
            // Cleared so that a later unlock does not send the same intent again.
            pendingUnlock = null;
        }
    }

    public abstract void requestUnlock();

    /**
     * Unlocks like requestUnlock(), then sends pi.
     */
    public void requestUnlock(PendingIntent pi) {
        // Stored before requestUnlock so that unlock finds it when it is reached.
        pendingUnlock = pi;
        requestUnlock();
    }

    /**
     * PIN pad keys: a digit key adds its digit, the delete key removes the last one. The fourth
     * digit checks the PIN: right unlocks, wrong calls onWrongPin.
     */
    public void onClick(View v) {
        // Delete on an empty PIN changes nothing but redraws the dots.
        if (v.getId() == R.id.pin_delete) {
            if (typedPin.length() > 0)
                typedPin.setLength(typedPin.length() - 1);
        } else if (((View) v.getParent()).getId() == R.id.pin_pad) {
            typedPin.append(((TextView) v).getText());
            if (typedPin.length() == PIN_LENGTH) {
                // The attempt is checked as soon as the fourth digit arrives. Both outcomes return
                // without showPin: unlock finishes the activity, and onWrongPin clears and
                // redraws.
                CryptoPreferences crypto = new CryptoPreferences(this);
                boolean right = crypto.checkPin(typedPin.toString());
                crypto.destroy();
                if (right)
                    unlock();
                else
                    onWrongPin();
                return;
            }
        } else
            return;
        showPin();
    }

    /**
     * Holds the current orientation.
     */
    public void lockRotation() {
        // LOCKED keeps whatever orientation is current until unlockRotation restores the setting.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Back to the "screenOrientation" setting.
     */
    public void unlockRotation() {
        setRequestedOrientation(Pref.getInt(this, "screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
    }

    public abstract void setBattery(int percentage, boolean charging);

    public abstract void setFitSystemWindow();

    public abstract void enableSecurity();

    /**
     * Settings are read when the lock screen opens, so a change shows at the next opening.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public void onBackPressed() {
    }
}
