/*
 * Builds and runs the lock screen settings screen: onCreate loads the preference XML, removes
 * entries that resource flags, API level or launch mode exclude, then init() wires listeners and
 * fills summaries. Values live in two stores, Pref (shared preferences) and CryptoPreferences
 * (lock screen intent and PIN state), and refreshPreferencesStatus reads them back into summaries
 * and check states, for all keys on resume and for one key on each shared preference change.
 * Clicks go through onPreferenceTreeClick to single-choice dialogs or system settings. Wallpaper
 * changes run from a picker or the home wallpaper through onActivityResult and an overlay dialog
 * into the AsyncSetWallpaper task.
 */
package fenrelia.locker.preferences;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import fenrelia.library.MaterialDialogBuilder;
import fenrelia.library.tool;
import fenrelia.locker.CalendarHelper;
import fenrelia.locker.LaunchActivity;
import fenrelia.locker.LockScreenBase;
import fenrelia.locker.LockscreenContext;
import fenrelia.locker.R;
import fenrelia.locker.Torch;
import fenrelia.locker.WallpaperHelper;
import fenrelia.locker.WizardActivity;
import fenrelia.locker.notification.FrameLayoutPaddingListener;
import fenrelia.locker.standalone.LockscreenHostFakeService;
import fenrelia.locker.standalone.LockscreenHostService;
import fenrelia.logger.Log;
import fenrelia.smartlauncher.library.pref;
import fenrelia.smartlauncher.notifier.NotificationPreferences;
import fenrelia.smartlauncher.notifier.NotificationSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Questa classe gestisce le preferenze del Lockscreen
 */
@SuppressLint("InflateParams")
public class LockPreferences extends PreferenceActivity {
    /**
     * Also serves as the timer name for the Log.Meter laps taken in onCreate.
     */
    protected static final String TAG = "LockPreferences";
    public static final String PLUGIN_NOTIFICATION = "fenrelia.smartlauncher.notifier";
    public static final String PLUGIN_EXTRA = "fenrelia.smartlauncher.extratool";
    /**
     * Launch action for setting a wallpaper from an image Uri; onCreate starts the task for it,
     * and AsyncSetWallpaper finishes the activity when this was the launch action.
     */
    public static final String INTENT_SETWALLPAPER = "fenrelia.smartlauncher.setWallpaper";

    /**
     * Codes stored under "LockscreenBackground"; getScreenModeTitle turns each one into a label,
     * and selectWallpaper lists a subset of them depending on the device.
     */
    public static final int BACKGROUND_MODE_DEFAULT = 0;
    public static final int BACKGROUND_MODE_CUSTOM = 1;
    public static final int BACKGROUND_MODE_AS_HOME = 2;
    public static final int BACKGROUND_MODE_TRANSPARENT = 3;
    /**
     * Holds default, as-home and custom in that order, leaving the transparent mode out.
     */
    public static int[] backgroundModes = new int[]{
            BACKGROUND_MODE_DEFAULT,
            BACKGROUND_MODE_AS_HOME,
            BACKGROUND_MODE_CUSTOM
    };
    public static final int STATUSBAR_HIDDEN = 0;
    public static final int STATUSBAR_VISIBLE = 1;

    /**
     * Created in onCreate and released in onDestroy; refreshPreferencesStatus reads the stored
     * lock screen intent and PIN state from it, and handleStandalone writes the intent URI and
     * commits it.
     */
    CryptoPreferences mCryptoPreferences;
    /**
     * Request codes for image pickers, matched in onActivityResult: 16 expects a Bitmap in the
     * "data" extra, 17 a Uri resolved to a file path, 18 a Uri decoded through the content
     * resolver.
     */
    static final int RETCODE_PICK_CUSTOM_PICTURE = 16;
    static final int SELECT_PICTURE = 17;
    static final int SELECT_PICTURE_KITKAT = 18;
    /**
     * Inflated in addTitleBar and padded again in setFitSystemWindow; it only exists on API 14 and
     * up, the same branch that installs the insets callback.
     */
    private RelativeLayout titlebar;
    /**
     * Chooses between two looks: true gives translucent bars, a dark decor and a white title;
     * false gives the translucent status flag, tinted icons and theme title colours. Its negation
     * is also sent to SecurityPreferences as "fromSmartLocker".
     */
    private boolean translucent = false;
    /**
     * Read from the "standalone" extra; when false the standalone entries are removed, when true
     * the title bar's back icon becomes the launcher icon with no click action.
     */
    private boolean standalone = false;
    /**
     * Frame added to the decor view whose fitSystemWindows callback hands the window insets to
     * setFitSystemWindow.
     */
    FrameLayoutPaddingListener fl;
    /**
     * Receiver created on pre-4.3 devices to learn that the notification listener answered;
     * brRegistered lets checkNotificationState drop the previous receiver before creating a new
     * one.
     */
    BroadcastReceiver br;
    boolean brRegistered = false;


    /**
     * Refreshes only the section tied to the changed key. It is registered in onResume and removed
     * in onPause, so changes made while paused are covered by the full refresh onResume runs
     * first.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener
            = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            refreshPreferencesStatus(key);
        }
    };

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        // Starts a named timer; the getLap calls below log time at the wallpaper, pre init, post
        // init and end steps.
        Log.Meter.start(TAG);
        // Launched only to enable notifications: API 18 and up opens notification listener access,
        // older versions open accessibility settings. finish() only schedules the close, so the
        // rest of onCreate still runs.
        if (getIntent().getAction() != null
                && getIntent().getAction().equals("enableNotifications")) {
            if (tool.atLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                //open the notification listener rather
                //than accessibility if api is at least 18
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            } else {
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            }
            Toast.makeText(this, "Please, enable " + getString(R.string.app_name), Toast.LENGTH_LONG).show();
            // Clears the notification warning flag; checkNotificationState clears it too once
            // access is seen as granted.
            pref.set(this, "notificationPluginEnabledOnce", false);
            finish();
        }
        mCryptoPreferences = new CryptoPreferences(getBaseContext());
        // For the set-wallpaper action the image Uri is turned into a file path from the
        // MediaStore DATA column, rotated by tool.fixRotationBitmap, and handed to the task with
        // two parameters, so the overlay colour falls back to the resource value.
        try {
            //wallpaper
            if (INTENT_SETWALLPAPER.equals(getIntent().getAction())) {
                //on setWallpaper:
                //get wallpaper and start AsyncSetWallpaper to set
                Uri originalUri = getIntent().getData();
                try {
                    // getPath throws if the query fails; the inner catch logs it and the activity
                    // stays open with nothing set.
                    String selectedImagePath = getPath(originalUri);
                    Bitmap bitmap = tool.fixRotationBitmap(selectedImagePath);
                    new AsyncSetWallpaper().execute(this, bitmap);
                } catch (Exception e) {
                    Log.e(TAG, "onActivityResult() error ", e.fillInStackTrace());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate error", e.fillInStackTrace());
        }
        Log.Meter.getLap(TAG, "wallpaper");
        try {
            // Missing extras or a missing key both give false.
            standalone = getIntent().getExtras() != null && getIntent().getExtras().getBoolean("standalone", false);
        } catch (NullPointerException e) {
            standalone = false;
        }
        // The theme has to be set before super.onCreate and the XML inflation, otherwise the views
        // are created with the manifest theme.
        if (tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
            setTheme(android.R.style.Theme_Material_Light_NoActionBar);
        } else if (tool.atLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            this.setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
        } else {
            this.setTheme(android.R.style.Theme_Light_NoTitleBar);
        }

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_lock);

        // On API 14 and up with next events supported, init() later removes any XML entry with
        // this key and adds a fresh CalendarSelectionPreference to calendarsCategory; otherwise
        // the whole category is removed.
        if (tool.atLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            //removes the calendar preferences section if next events are not supported
            if (getResources().getBoolean(R.bool.nextEvent)) {
                // SELECT CALENDAR
                Preference custom = new CalendarSelectionPreference(this, "pref_calendar_selected", getString(R.string.pref_calendar_selected_title));
                custom.setKey("pref_calendar_selected");
            } else {
                removePref("calendarsCategory");
            }
        }
        // Outside standalone mode the on/off switch and the store link for the launcher have no
        // purpose and are removed.
        if (!standalone) {
            removePref("key_standalone_enabled");
            removePref("getSL");
        }

        // biforce main view transparent
        setBackgroundColor(getListView(), Color.TRANSPARENT);

        // The translucent branch paints the decor half-transparent black (alpha 0x88) behind
        // translucent system bars.
        if (translucent) {
            tool.setTranslucentBars(getWindow(), getWindow().getDecorView(), getWindow().getDecorView());
            getWindow().getDecorView().setBackgroundColor(0x88000000);
        } else {
            // !!!! FOR THEME ONLY !!!
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        Log.Meter.getLap(TAG, "pre init");
        // init() runs after addPreferencesFromResource because it looks up and removes preferences
        // by key.
        init();
        Log.Meter.getLap(TAG, "post init");

        // The frame is inserted at childCount - 1, one place below the current last child, e.g. at
        // index 0 when the decor has one child. addTitleBar must follow because it reads the
        // frame's top padding, and it appends the title bar last so it draws on top.
        if (tool.atLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            fl = new FrameLayoutPaddingListener(this);
            fl.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            ((ViewGroup) getWindow().getDecorView()).addView(fl,
                    ((ViewGroup) getWindow().getDecorView()).getChildCount() - 1);
            addTitleBar();

            // Each insets pass from the frame recomputes list and title bar padding through
            // setFitSystemWindow.
            fl.setFitSystemWindowsListener(new FrameLayoutPaddingListener.FitSystemWindowsListener() {
                @Override
                public void onFitSystemWindows(Rect insets) {
                    LockPreferences.this.setFitSystemWindow(insets);
                }
            });
            fl.setFitsSystemWindows(true);
        }

        // SHARE LOG FILE EASTER EGG
        ListView listView = getListView();
        // Long-pressing the last row copies the app log to external storage, e.g. with 12 rows
        // only position 11 matches. Every long press returns true, so it is consumed on any row.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                if (position + 1 == parent.getAdapter().getCount()) {
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/.smartlauncher/" + getPackageName() + ".log";
                    File dst = new File(path);
                    try {
                        // The cast needs the application context to be a LockscreenContext; a
                        // failed cast or copy is logged and nothing is shown.
                        tool.copyFile(((LockscreenContext) getApplicationContext()).getLogFile(), dst);
                    } catch (ClassCastException | IOException e) {
                        Log.e(TAG, "Errore nel copiare il file di log!");
                        e.printStackTrace();
                        return true;
                    }

                    if (tool.atLeast(Build.VERSION_CODES.M)) {
                        Toast.makeText(getBaseContext(), "Please go to " + dst.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + dst.getAbsolutePath()));
                        startActivity(Intent.createChooser(intent, "Share log file..."));
                    }
                }
                return true;
            }

        });

        // Icons are tinted only in the non-translucent look.
        if (!translucent) {
            colorIcons();
        }
        // With the AudienceNetwork flag both ad entries must exist in the XML, since
        // findPreference results are used without a null check; otherwise both are removed.
        if (getResources().getBoolean(R.bool.AudienceNetwork)) {
            Preference adchoices = findPreference("adchoices");

            adchoices.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://m.facebook.com/YOUR_FACEBOOK_PAGE/ad_choices"));
                    startActivity(i);
                    return true;
                }
            });
            // Opens the store page of the full version, tagged with this package as utm_source and
            // "preferences" as campaign through marketIntentBuilder.
            Preference removeAds = findPreference("removeAds");

            removeAds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = marketIntentBuilder(
                            getString(R.string.fullVersionPackageName),
                            getPackageName(),
                            "preferences");
                    startActivity(i);
                    return true;
                }
            });
            // For the package named in this check the remove-ads entry is dropped while the ad
            // choices entry stays.
            if (getPackageName().equals("fenrelia.locker.blackHole")) {
                removePref("removeAds");
            }
        } else {
            removePref("adchoices");
            removePref("removeAds");
        }
        Log.Meter.getLap(TAG, "fine");
    }

    /**
     * Colours the view and, when its parent is a View, the parent too, so the list container
     * behind the list also becomes transparent.
     */
    private void setBackgroundColor(View v, int color) {
        v.setBackgroundColor(color);
        if (v.getParent() != null && v.getParent() instanceof View) {
            ((View) v.getParent()).setBackgroundColor(color);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the up/home item by closing the screen; other items go to the default handling.
        boolean r;
        if (item.getItemId() == android.R.id.home) {
            finish();
            r = true;
        } else {
            r = super.onOptionsItemSelected(item);
        }

        return r;
    }

    public static Intent marketIntentBuilder(String packagename,
                                             String utmSource,
                                             String campaign) {
        String url = "market://details?id=" + packagename +
                "&referrer=utm_source%3D" + utmSource;
        if (campaign != null)
            url += "%26utm_campaign%3D" + campaign;
        // The intent carries only data and no action.
        return new Intent().setData(Uri.parse(url));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // Refreshes every section before registering the listener, so edits made while paused show
        // up without a change event.
        super.onResume();
        refreshPreferencesStatus(null);
        SharedPreferences sp = Pref.getSharedPreferences(this);
        sp.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    @Override
    protected void onPause() {
        // Drops the pre-4.3 receiver and clears the flag so checkNotificationState does not
        // unregister it a second time.
        if (br != null) {
            unregisterReceiver(br);
            brRegistered = false;
        }
        super.onPause();
        SharedPreferences sp = Pref.getSharedPreferences(this);
        sp.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    /**
     * Opens NotificationSettings explicitly; a failure to start it is logged and ignored.
     */
    private void notificationSettings(Context mContext) {
        try {
            mContext.startActivity(
                    new Intent().setClass(mContext,
                            NotificationSettings.class));
        } catch (Exception e) {
            Log.e("notificationSettings", "Error starting notification settings", e.fillInStackTrace());
        }
    }

    /**
     * Opens the store page of the launcher app with this package as utm_source; a device without a
     * store gets a toast instead.
     */
    private void getSL() {
        try {
            startActivity(
                    new Intent().setData(Uri.parse("market://details?id=fenrelia.flowerfree&referrer=utm_source%3D" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Play Store not available");
            Toast.makeText(getBaseContext(), "Play Store not available.",
                    Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onDestroy() {
        // Releases the CryptoPreferences created in onCreate.
        mCryptoPreferences.destroy();
        super.onDestroy();
    }

    void addTitleBar() {
        // Inflated with a null parent, so its layout params are set by hand below.
        titlebar = (RelativeLayout) getLayoutInflater().inflate(R.layout.pref_title, null);
        TextView title = (TextView) titlebar.findViewById(R.id.title);
        if (translucent) {
            titlebar.findViewById(R.id.actionBar).setBackgroundColor(0x20FFFFFF);
            title.setTextColor(Color.WHITE);
        } else {
            titlebar.setBackgroundResource(R.color.titleBackground);
            title.setTextColor(getResources().getColor(R.color.titleColor));
        }

        // The first top padding copies the frame's current top padding; setFitSystemWindow
        // replaces it with the status bar inset once insets arrive.
        titlebar.setPadding(titlebar.getPaddingLeft(),
                fl.getPaddingTop(),
                titlebar.getPaddingRight(),
                titlebar.getPaddingBottom());
        titlebar.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // In standalone mode the back button is replaced by the launcher icon padded by 8 dp, and
        // its click listener is removed.
        if (standalone) {
            ImageView imageView = (ImageView) titlebar.findViewById(R.id.back);
            int padding = tool.dpToPx(8);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageResource(R.drawable.ic_launcher);
            imageView.setOnClickListener(null);
        }
        ((ViewGroup) getWindow().getDecorView()).addView(titlebar,
                ((ViewGroup) getWindow().getDecorView()).getChildCount());

    }

    /**
     * The list's parent gets a top padding of 56 dp plus the status bar inset, leaving room under
     * the status bar for the title bar. Example: 56 dp at density 2 is 112 px, plus a 48 px inset
     * gives 160 px. Left, right and bottom take the insets, so the padding is the same on every call.
     */
    private void setFitSystemWindow(Rect insets) {
        ListView list = getListView();

        // Horizontal padding is cleared while the list keeps its own top and bottom padding; the
        // side insets go to the parent instead.
        int padTop = list.getPaddingTop();
        list.setPadding(0, padTop, 0, list.getPaddingBottom());
        // A transparent divider hides the lines between rows.
        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        View listparent = (View) list.getParent();
        // Without a parent, the list itself takes the inset padding.
        if (listparent == null) listparent = list;
        listparent.setPadding(
                insets.left,
                tool.dpToPx(56) + insets.top,
                insets.right,
                insets.bottom);
        // Only the title bar's top padding changes, so it grows by the status bar height and stays
        // below it.
        titlebar.setPadding(titlebar.getPaddingLeft(),
                insets.top,
                titlebar.getPaddingRight(),
                titlebar.getPaddingBottom());
    }

    /**
     * Has the public View-argument form that a layout onClick attribute calls, and just forwards
     * to back handling.
     */
    public void onBack(View v) {
        onBackPressed();
    }

    /**
     * Gestisco le preferenze
     */
    public void init() {

        // ///////////////// LOCKSCREEN BACKGROUND ///////////////////////////
        if (!getResources().getBoolean(R.bool.customBackground)) {
            // Each removePref below is a no-op when the key is missing, so removals may overlap
            // without harm.
            removePref("LockscreenBackground");
        }

        // HIDE SYSTEM LOCK SCREEN -------------------------------------------
        if (getResources().getBoolean(R.bool.is_large_screen)) {
            // Large screens lose the disable-system-lock entry; the developer category is removed
            // in every build.
            removePref("disableSystemLockScreen");
        }
        removePref("developerCategory");

        // SELECT CALENDAR -------------------------------------------
        if (tool.atLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH) && getResources().getBoolean(R.bool.nextEvent)) {
            // The XML entry with this key is removed and replaced by a CalendarSelectionPreference
            // added to calendarsCategory; this runs again each time init() is called from
            // screenOrientation.
            PreferenceCategory pc = (PreferenceCategory) findPreference("calendarsCategory");
            CalendarSelectionPreference csp = new CalendarSelectionPreference(this, "pref_calendar_selected", getString(R.string.pref_calendar_selected_title));
            removePref("pref_calendar_selected");
            pc.addPreference(csp);
        } else {
            removePref("calendarsCategory");
            removePref("pref_calendar_selected");
        }

        // HAPTIC FEEDBACK --------------------------------------
        final CheckBoxPreference hapticFeedback = (CheckBoxPreference) findPreference("hapticFeedback");
        boolean bhapticfeedback = Pref.getBoolean(this, "hapticFeedback", true);
        hapticFeedback.setChecked(bhapticfeedback);
        // Returning false keeps the framework from applying or storing the change itself; the
        // listener writes Pref and sets the box by hand.
        hapticFeedback.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                boolean value = (Boolean) newValue;
                Pref.set(LockPreferences.this, "hapticFeedback", value);
                hapticFeedback.setChecked(value);
                return false;
            }
        });

        // MUSIC CONTROL -----------------------------------------------
        if (!getResources().getBoolean(R.bool.music_control)) {
            removePref("musicWidget");
        } else {
            // With no saved value the box defaults to whether the notification plugin is
            // installed.
            CheckBoxPreference preference = (CheckBoxPreference) findPreference("musicWidget");
            boolean status = Pref.getBoolean(this, "musicWidget",
                    tool.isInstalled(getBaseContext(), PLUGIN_NOTIFICATION));
            preference.setChecked(status);
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = (Boolean) newValue;
                    // Installation is checked at click time. Turning on without the plugin opens
                    // the store page and leaves box and Pref unchanged; turning off, or on with
                    // the plugin, stores and applies the value.
                    if (value && !tool.isInstalled(getBaseContext(), PLUGIN_NOTIFICATION)) {
                        // if plugin is not installed, redirect user to Play Store
                        try {
                            startActivity(
                                    new Intent().setData(Uri.parse("market://details?id=" + PLUGIN_NOTIFICATION)));
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "Play Store not available");
                            Toast.makeText(getBaseContext(), "Play Store not available.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Pref.set(LockPreferences.this, "musicWidget", value);
                        ((CheckBoxPreference) preference).setChecked(value);
                    }
                    return false;
                }
            });
        }

        // KNOCK OFF -------------------------
        if (!getResources().getBoolean(R.bool.knockOff)) {
            removePref("knockOff");
        } else {
            // Captured once when init() runs, so a plugin installed while the screen is open is
            // only seen after init() runs again.
            final boolean extraInstalled = tool.isInstalled(getBaseContext(), PLUGIN_EXTRA);
            CheckBoxPreference preference = (CheckBoxPreference) findPreference("knockOff");
            boolean status = Pref.getBoolean(this, "knockOff", false);
            preference.setChecked(status);
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean result = false;
                    boolean value = (Boolean) newValue;
                    // When the store page opens, false is returned, so the box stays unchecked like
                    // Pref.
                    if (value && !extraInstalled) {
                        // if plugin is not installed, redirect user to Play Store
                        try {
                            startActivity(
                                    new Intent().setData(Uri.parse("market://details?id=" + PLUGIN_EXTRA)));
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "Play Store not available");
                            Toast.makeText(getBaseContext(), "Play Store not available.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // else enable it and set summary
                        Pref.set(LockPreferences.this, "knockOff", value);
                        ((CheckBoxPreference) preference).setChecked(value);
                    }
                    return result;
                }
            });

        }

        // SCREEN ORIENTATION -----------------------------------------------
        if (!getResources().getBoolean(R.bool.rotable)) {
            removePref("screenOrientation");
        } else {
            Preference preference = findPreference("screenOrientation");
            String[] items = new String[]{getString(R.string.screenOrientationAuto),
                    getString(R.string.screenOrientationPortrait),
                    getString(R.string.screenOrientationLandscape)};
            // The default, portrait, sits at index 1 of values, so with nothing saved the summary
            // reads Portrait. values must keep the same order as items, and as the arrays in
            // screenOrientation(): entry i is the stored code for label i.
            int screenrotation = Pref.getInt(this, "screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            int[] values = new int[3];
            values[0] = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            values[1] = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            values[2] = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            // tool.getIndex turns the stored orientation code into its list position, e.g. a
            // stored landscape code gives index 2 and the landscape label.
            int selector = tool.getIndex(values, screenrotation);
            preference.setSummary(items[selector]);
        }

        // Torch shortcut --------------
        if (!getResources().getBoolean(R.bool.torch_shortcut) || !Torch.hasFlash(this)) {
            removePref("torchShortcut");
        } else {
            CheckBoxPreference torchShortcut = (CheckBoxPreference) findPreference("torchShortcut");
            boolean status = Pref.getBoolean(this, "torchShortcut", true);
            torchShortcut.setChecked(status);
            torchShortcut.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ((CheckBoxPreference) preference).setChecked((Boolean) newValue);
                    Pref.set(LockPreferences.this, "torchShortcut", (Boolean) newValue);
                    // Returning true lets the CheckBoxPreference apply the new state and store it
                    // under its own key when persistent, besides the Pref.set above.
                    return true;
                }
            });
        }

        // SecurityPanel  -----------------------------------------------
        if (!getResources().getBoolean(R.bool.securitySystem)) {
            removePref("SecurityPanel");
        } else {
            // This summary is overwritten by refreshPreferencesStatus at the end of init(), which
            // also counts a set PIN.
            if (Pref.isSecured(this))
                findPreference("SecurityPanel").setSummary("Enabled");
            else
                findPreference("SecurityPanel").setSummary("Disabled");
        }

        // NOTIFICATIONS -----------------------------------------------
        // builtin: the "notifications" preference opens the system settings or the tutorial
        if (!getResources().getBoolean(R.bool.notifications)) {
            removePref("pluginNotification");
            removePref("buildInNotification");
            removePref("musicWidget");
        } else {
            // In the built-in variant the plugin entry goes; otherwise the built-in entry goes.
            boolean isNotificatorBuildIn = getResources().getBoolean(R.bool.inLibrary); // library enabled
            if (isNotificatorBuildIn) {
                removePref("pluginNotification");
                CheckBoxPreference notificationPref = (CheckBoxPreference) findPreference("notifications");
                // Returning false leaves the box unchanged; it turns on only when
                // checkNotificationState finds access granted after the user returns from
                // settings.
                notificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        askUserToEnableNotifications((Boolean) newValue);
                        return false;
                    }
                });
            } else {
                removePref("buildInNotification");
            }
        }

        // rimuove la categoria features se è vuota
        if (((PreferenceCategory) findPreference("features")).getPreferenceCount() == 0) {
            removePref("features");
        }
        // Fills summaries and check states for every key, including notification state.
        refreshPreferencesStatus(null);
    } // end of public void init()

    /**
     * On API 18 and up opens notification listener access, with a toast only when the user is
     * turning the option on; older versions show the plugin's tutorial instead.
     */
    private void askUserToEnableNotifications(boolean showInstructions) {
        if (tool.atLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            startActivity(intent);
            //show instructions if wanted
            if (showInstructions) {
                Toast.makeText(this, "Please, enable " + getString(R.string.app_name), Toast.LENGTH_LONG).show();
            }
        } else {
            NotificationPreferences.showTutorial(this, showInstructions);
        }
    }

    /**
     * Runs at the end of every refreshPreferencesStatus, so on resume and on each shared
     * preference change.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void checkNotificationState() {
        CheckBoxPreference notificationPref = (CheckBoxPreference) findPreference("notifications");
        // From API 18 the box reflects whether this package is among the enabled notification
        // listeners.
        if (tool.atLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            // Android version >= 4.3
            notificationPref.setSummary(R.string.ExtraNotificationSummary43);
            // get all applications which have access to notifications
            Set<String> notListeners = NotificationManagerCompat.getEnabledListenerPackages(getBaseContext());
            // vedo se è nella lista
            boolean stateEnabled = notListeners.contains(getPackageName());
            notificationPref.setChecked(stateEnabled);
            // se è abilitato, resetta la flag di avviso
            if (stateEnabled)
                pref.set(this, "notificationPluginEnabledOnce", false);

        } else {
            // Android version < 4.3
            notificationPref.setChecked(false);

            // Only one receiver is kept: the previous one is unregistered before a new one
            // replaces it.
            if (br != null && brRegistered) {
                unregisterReceiver(br);
                brRegistered = false;
            }

            // The box turns on only if the listener's confirmation broadcast arrives after the
            // test notification below is posted.
            br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ((CheckBoxPreference) findPreference("notifications")).setChecked(true);
                    // resetta la flag di avviso
                    pref.set(LockPreferences.this, "notificationPluginEnabledOnce", false);
                }
            };
            IntentFilter filter = new IntentFilter("fenrelia.smartlauncher.notificationListenerOk");
            registerReceiver(br, filter);
            brRegistered = true;

            // A test notification with a transparent icon, ticker text and a when value of 100;
            // defaults = 0 turns off sound, vibration and lights.
            Notification not = new Notification(fenrelia.smartlauncher.notifier.library.R.drawable.transparent, "Checking notification status", 100);
            not.defaults = 0;

            not.contentView = new RemoteViews(getPackageName(), R.layout.notification);
            // The post runs on this thread's looper after the current call returns, so the
            // receiver is already registered when the notification goes out; cancelAll then
            // removes it at once.
            Handler h = new Handler();
            h.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.notify("notificationTest", 50, not);
                        manager.cancelAll();
                    } catch (SecurityException e) {
                        e.fillInStackTrace();
                    }
                }
            });

        }
    }


    /**
     * Imposta il listener, inizializza e controlla una preferenza di tipo checkbox
     *
     * @param key               la chiave della preferenza
     * @param defaultvalue      valore di default della preferenza
     * @param onPreferenceChangeListener listener di ascolto e scrittura della preferenza
     */
    private void setCheckBox(String key, boolean defaultvalue,
                             Preference.OnPreferenceChangeListener onPreferenceChangeListener) {
        // setChecked does not go through the change listener, so attaching the listener first does
        // not write the value back.
        CheckBoxPreference p = (CheckBoxPreference) findPreference(key);
        p.setOnPreferenceChangeListener(onPreferenceChangeListener);
        p.setChecked(Pref.getBoolean(this, key, defaultvalue));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void colorIcons() {
        // colora le icone
        if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB)) {
            // Maps preference keys to icon drawables; keys removed earlier return null from
            // findPreference and are skipped.
            WeakHashMap<String, Integer> items = new WeakHashMap<String, Integer>();
            items.put("LockscreenBackground", R.drawable.ic_now_wallpaper_white_48dp);
            items.put("ClockFormat", R.drawable.pref_timeformat);
            items.put("DelayOnStart", R.drawable.ic_history_white_48dp);
            items.put("statusBarVisibility", R.drawable.pref_statusbar);
            items.put("screenOrientation", R.drawable.ic_screen_lock_rotation_white_48dp);
            items.put("hapticFeedback", R.drawable.pref_hapticfeedback);
            items.put("disableSystemLockScreen", R.drawable.pref_systemlock);
            items.put("show_calendar", R.drawable.pref_calendar);
            items.put("notifications", R.drawable.pref_notification);
            items.put("musicWidget", R.drawable.ic_play_circle_outline_white_48dp);
            items.put("torchShortcut", R.drawable.ic_flash_on_white_48dp);
            items.put("knockOff", R.drawable.ic_knockoff);
            items.put("developerOptions", R.drawable.pref_developer);
            items.put("next_alarm", R.drawable.pref_alarm);
            items.put("SecurityPanel", R.drawable.ic_security_white_48dp);
            items.put("removeAds", R.drawable.pref_unlock);
            items.put("adchoices", R.drawable.pref_adchoices);
            items.put("key_standalone_enabled", R.drawable.ic_onoff_white_48dp);
            items.put("info", R.drawable.ic_info_outline_white_48dp);
            for (String key : items.keySet()) {
                Preference p = findPreference(key);
                if (p != null) {
                    Drawable d = getResources().getDrawable(items.get(key));
                    if (d != null) {
                        // Each icon is multiplied by the title background colour, tinting the
                        // white icons with the theme colour.
                        d.setColorFilter(getResources().getColor(R.color.titleBackground),
                                PorterDuff.Mode.MULTIPLY);
                        //noinspection deprecation
                        p.setIcon(d);
                    }
                }
            }
            // The map is only a local lookup and is emptied after use.
            items.clear();
        }
    }

    /**
     * Access is checked for this package in the built-in variant and for the plugin package
     * otherwise; if it is already granted nothing happens.
     */
    private void requestNotificationPermission() {
        // get all applications which have access to notifications
        Set<String> notListeners = NotificationManagerCompat.getEnabledListenerPackages(getBaseContext());
        // check if it's enabled
        boolean notificationIntegrated = getResources().getBoolean(fenrelia.smartlauncher.notifier.library.R.bool.inLibrary);
        if (notificationIntegrated) {
            if (notListeners.contains(getPackageName())) {
                // notification is granted. return
                Log.d(TAG, "requestNotificationPermission: notification permission already granted for " + getPackageName());
                return;
            }
        } else {
            if (notListeners.contains(PLUGIN_NOTIFICATION)) {
                // notification is granted. return
                Log.d(TAG, "requestNotificationPermission: notification permission already granted for " + PLUGIN_NOTIFICATION);
                return;
            }
        }
        // notification is not enabled


        // first check if plugin is installed. Otherwise, open Play Store
        if (!notificationIntegrated && !tool.isInstalled(this, PLUGIN_NOTIFICATION)) {
            // Without the plugin in the plugin variant the store page opens; getting it installed
            // comes before granting access.
            startActivity(
                    new Intent().setData(Uri.parse("market://details?id=" + PLUGIN_NOTIFICATION)));
        } else { // plugin installed. Notification not granted.

            // From API 14 the NotificationPreferences screen opens, from this app in the built-in
            // variant or by class name inside the plugin package; older versions go to
            // accessibility settings.
            if (tool.atLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                // api 14 or higher can use jar compiled settings
                // or redirects to correct apk

                if (notificationIntegrated) {
                    // open builtIn settings
                    startActivity(new Intent(getBaseContext(), NotificationPreferences.class));
                } else {
                    // open pkgnamed apk settings
                    startActivity(
                            new Intent()
                                    .setClassName(PLUGIN_NOTIFICATION,
                                            NotificationPreferences.class.getCanonicalName()));
                }
            } else {
                // on older versions of android request for accessibility.
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            }
        }

    }


    /**
     * A null key refreshes every section; any other key refreshes only the matching section, while
     * checkNotificationState runs on every call.
     */
    private void refreshPreferencesStatus(@Nullable String key) {

        // The switch is on only when the stored lock screen intent targets this package; a missing
        // intent or component throws, and the catch leaves it off.
        if (key == null || key.equals("key_standalone_enabled")) {
            SwitchPreference preference = (SwitchPreference) findPreference("key_standalone_enabled");
            if (preference != null) {
                boolean enabled = false;
                try {
                    Intent i = mCryptoPreferences.getLockScreenIntent();
                    enabled = getPackageName().equals(i.getComponent().getPackageName());
                } catch (Exception e) {
                }
                preference.setChecked(enabled);
            }
        }

        if (key == null || key.equals("ClockFormat")) {
            // DATE FORMAT
            Preference preference = findPreference("ClockFormat");
            if (preference != null) {
                // The stored index picks one of three labels, e.g. 2 gives "24 hours"; these
                // labels must match the ones in clockFormat.
                int selector = Pref.getInt(this, "ClockFormat", 0);
                String items[] = new String[3];
                items[0] = getString(R.string.auto);
                items[1] = "12 hours (am/pm)";
                items[2] = "24 hours";
                String summary = items[selector];
                preference.setSummary(summary);
            }
        }

        if (key == null || key.equals("statusBarVisibility")) {
            Preference preference = findPreference("statusBarVisibility");

            if (preference != null) {

                // With a PIN, password or fingerprint lock the status bar entry is disabled with
                // an explanation; otherwise the stored index picks a label from statusbaroptions.
                boolean isSecured=LaunchActivity.isSecuredLockscreenEnabled(this);

                if (isSecured) {
                    preference.setEnabled(false);
                    preference.setSummary("Not available if your device is protected by PIN/password/fingerprints");
                }
                else {
                    preference.setEnabled(true);
                    int selector = Pref.getInt(this, "statusBarVisibility", 0);
                    String summary = getResources().getStringArray(R.array.statusbaroptions)[selector];
                    preference.setSummary(summary);
                }
            }
        }

        if (key == null || key.equals(Pref.KEY_SECURITYSYSTEM)) {

            Preference preference = findPreference("SecurityPanel");
            if (preference != null) {

                // Shows Enabled when a PIN is set here or the system lock is secured, a wider test
                // than the one init() uses.
                if (mCryptoPreferences.isPinSet() || LaunchActivity.isSecuredLockscreenEnabled(this))
                    preference.setSummary("Enabled");
                else
                    preference.setSummary("Disabled");
            }


        }

        if (key == null || key.equals("DelayOnStart")) {
            // DELAY ON START
            Preference preference = findPreference("DelayOnStart");
            if (preference != null) {
                // Delays in seconds, with a "none" label for 0 and plural labels for the rest;
                // e.g. a stored 15 maps through getIndex to index 2. These arrays must match
                // selectDelayValue.
                int[] values = new int[]{0, 5, 15, 30, 60};
                String[] items = new String[values.length];
                items[0] = getString(R.string.none);
                for (int i = 1; i < items.length; i++) {
                    items[i] = getResources().getQuantityString(R.plurals.calendar_template_seconds, values[i], values[i]);
                }
                int selector = Pref.getInt(this, "DelayOnStart", 0);
                int selected = tool.getIndex(values, selector);
                preference.setSummary(items[selected]);
            }
        }

        if (key == null || key.equals("pref_calendar_selected")) {
            Preference calendarPreference = findPreference("pref_calendar_selected");
            if (calendarPreference != null) {
                CalendarHelper ch = new CalendarHelper(this);
                // Summary shows selected versus total calendars, e.g. 2 of 5 picks the plural form
                // for 2 with arguments 2 and 5.
                int maxCalendar = CalendarHelper.getAllCalendars(this).size();
                int activeCalendar = ch.getSelectedCalendars().size();
                String newSummary = getResources().getQuantityString(R.plurals.pref_calendar_selected_summary_template, activeCalendar, activeCalendar, maxCalendar);
                calendarPreference.setSummary(newSummary);
                // Ties the entry to the "show_calendar" checkbox so it is disabled while calendar
                // display is off.
                calendarPreference.setDependency("show_calendar");
            }
        }

        // Runs for every key, including keys that no section above handles.
        checkNotificationState();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Keys not listed keep consumed false, so the framework's default handling still runs for
        // them. Checkbox clicks reach this method after the box has toggled, so isChecked gives
        // the new state.
        boolean consumed = false;
        // A string switch needs every clicked preference to have a key.
        switch (preference.getKey()) {
            case "LockscreenBackground":
                selectWallpaper();
                consumed = true;
                break;
            case "statusBarVisibility":
                statusBarVisibility();
                consumed = true;
                break;
            case "screenOrientation":
                screenOrientation();
                consumed = true;
                break;
            case "NotificationSettings":
                notificationSettings(this);
                consumed = true;
                break;
            case "ClockFormat":
                clockFormat(this);
                consumed = true;
                break;
            case "disableSystemLockScreen":
                disableSystemLockscreen(this);
                consumed = true;
                break;
            case "DelayOnStart":
                selectDelayValue();
                consumed = true;
                break;
            case "show_calendar":
                handleCalendarsShow(preference);
                consumed = true;
                break;
            case "next_alarm":
                handleAlarmShow(preference);
                consumed = true;
                break;
            case "SecurityPanel":
                // With a secured system lock the system lock settings open; otherwise the in-app
                // security screen.
                if (LaunchActivity.isSecuredLockscreenEnabled(this))
                    openSystemSecurityLockscreen(LockPreferences.this);
                else {
                    Intent i = new Intent(this, SecurityPreferences.class);
                    // Passes the negation of the translucent look as "fromSmartLocker".
                    i.putExtra("fromSmartLocker", !translucent);
                    startActivity(i);
                }
                consumed = true;
                break;
            case "key_standalone_enabled":
                handleStandalone((CheckBoxPreference) preference);
                consumed = true;
                break;
            case "key_standalone_notification_persistent":
                handleStandalonePersistent((CheckBoxPreference) preference);
                consumed = true;
                break;
            case "getSL":
                getSL();
                consumed = true;
                break;
            case "info":
                showInfo();
                consumed = true;
                break;
        }
        // Returns its own flag instead of the superclass result.
        return consumed;
    }

    private void handleCalendarsShow(Preference preference) {
        // Copies the new check state into Pref.KEY_SHOW_EVENTS.
        if (((CheckBoxPreference) preference).isChecked()) {
            Pref.set(getBaseContext(), Pref.KEY_SHOW_EVENTS, true);
        } else {
            Pref.set(getBaseContext(), Pref.KEY_SHOW_EVENTS, false);
        }
    }


    private void handleAlarmShow(Preference preference) {
        if (((CheckBoxPreference) preference).isChecked()) {
            Pref.set(getBaseContext(), Pref.KEY_NEXT_ALARM, true);
        } else {
            Pref.set(getBaseContext(), Pref.KEY_NEXT_ALARM, false);
        }
    }

    private void handleStandalone(CheckBoxPreference preference) {
        // Unchecked here means the user just turned it off: stop the host services when no
        // separate host is installed, clear the lock screen intent and commit.
        if (!preference.isChecked()) { // click -> disable
            Log.d(TAG, "disabling lockscreen");
            // The services are stopped only when no separate host app is installed, mirroring the
            // start below.
            if (!WizardActivity.hostInstalled(this)) {
                stopService(new Intent(this, LockscreenHostFakeService.class));
                stopService(new Intent(this, LockscreenHostService.class));
            }
            mCryptoPreferences.setNoLockScreen();
            mCryptoPreferences.commit();
        } else {
            Log.d(TAG, "enabling lockscreen");
            // FIND LAUNCHACTIVITY CLASS
            String launchActivityName = LockScreenBase.findLaunchActivity(getBaseContext());
            Intent i = tool.makeLockscreenIntent(getPackageName(), launchActivityName);
            mCryptoPreferences.setLockScreenUri(i.toUri(0));
            mCryptoPreferences.commit();

            // Without a separate host app the fake host service is started to keep the lock screen
            // running.
            if (!WizardActivity.hostInstalled(this)) {
                startService(new Intent(this, LockscreenHostFakeService.class));
            }
        }
    }

    private void handleStandalonePersistent(CheckBoxPreference preference) {
        // Turning persistence on stops and then starts the host service, so it goes through a
        // fresh creation rather than only another start command; turning it off only sends a
        // start.
        if (preference.isChecked()) {
            Pref.set(getBaseContext(), "key_standalone_notification_persistent", true);
            stopService(new Intent(this, LockscreenHostService.class));
            startService(new Intent(this, LockscreenHostService.class));
        } else {
            Pref.set(getBaseContext(), "key_standalone_notification_persistent", false);
            startService(new Intent(this, LockscreenHostService.class));
        }
    }

    //launches the default disable system lockscreen dialog
    public static boolean disableSystemLockscreen(final Context context) {
        boolean r;
        try {
            // Opens the system screen-lock chooser by explicit component; on success a toast
            // explaining what to do follows after 1000 ms.
            Intent intent = new Intent().setClassName("com.android.settings",
                    "com.android.settings.ChooseLockGeneric");
            context.startActivity(intent);
            r = true;
            // The delayed toast needs a Handler on a thread with a looper, so this must be called
            // from the UI thread.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, R.string.disableLockscreenToast, Toast.LENGTH_LONG).show();
                }
            }, 1000);
        } catch (Exception e) {
            // If the chooser cannot open, general settings are tried, a failure toast is shown and
            // false is returned.
            r = false;
            Intent settingsActivity;
            try {
                settingsActivity = new Intent(Settings.ACTION_SETTINGS);
                context.startActivity(settingsActivity);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            Toast.makeText(context, R.string.disableLockscreenToastFailed, Toast.LENGTH_LONG).show();
            Log.e(TAG, "disableSystemLockscreen ", e.fillInStackTrace());
        }
        return r;
    }

    //launches the default change system lockscreen dialog
    public static boolean openSystemSecurityLockscreen(final Context context) {
        boolean r;
        try {
            // Same explicit chooser as disableSystemLockscreen but without toasts; falls back to
            // general settings and returns false on failure.
            Intent intent = new Intent().setClassName("com.android.settings",
                    "com.android.settings.ChooseLockGeneric");
            context.startActivity(intent);
            r = true;
        } catch (Exception e) {
            r = false;
            Intent settingsActivity;
            try {
                settingsActivity = new Intent(Settings.ACTION_SETTINGS);
                context.startActivity(settingsActivity);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return r;
    }

    /**
     * Restituisce il titolo della modalità di sfondo
     */
    public String getScreenModeTitle(int screenModeCode) {
        // An unknown code gives an empty title.
        String title = "";
        switch (screenModeCode) {
            case BACKGROUND_MODE_CUSTOM:
                title = getString(R.string.pickaPicture);
                break;

            case BACKGROUND_MODE_TRANSPARENT:
                title = getString(R.string.transparent);
                break;

            case BACKGROUND_MODE_AS_HOME:
                title = getString(R.string.bgAsHomescreen);
                break;

            case BACKGROUND_MODE_DEFAULT:
                title = getString(R.string.Default);
                break;
        }
        return title;
    }

    public void selectWallpaper() {
        // Options are built per device and the dialog's position is mapped back through values, so
        // labels and codes stay aligned.
        AlertDialog.Builder builder = tool.createBuilder(this);
        builder.setTitle(R.string.lockscreenBackgroundTitle);

        WallpaperManager wpm = WallpaperManager.getInstance(this);
        // A non-null wallpaper info means a live wallpaper, which rules out the as-home option.
        boolean hasLiveWallpaper = (wpm.getWallpaperInfo() != null);
        boolean hasTransparentWallpaper = getResources().getBoolean(R.bool.transparentWallpaper);

        final List<Integer> values = new ArrayList<Integer>();
        values.add(BACKGROUND_MODE_DEFAULT);
        values.add(BACKGROUND_MODE_CUSTOM);

        // Example: transparent allowed and a static wallpaper gives default, custom, transparent,
        // as-home; a live wallpaper gives the first three only.
        if (hasTransparentWallpaper) {
            values.add(BACKGROUND_MODE_TRANSPARENT);
        }

        if (!hasLiveWallpaper) {
            values.add(BACKGROUND_MODE_AS_HOME);
        }

        List<String> items = new ArrayList<>();
        for (int value : values) {
            items.add(getScreenModeTitle(value));
        }

        builder.setItems(items.toArray(new String[items.size()]),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Default and transparent are stored at once; custom and as-home only
                        // start a flow that sets the picture later.
                        switch (values.get(item)) {
                            case BACKGROUND_MODE_DEFAULT:
                                Pref.setInt(LockPreferences.this,
                                        "LockscreenBackground",
                                        BACKGROUND_MODE_DEFAULT);
                                break;

                            case BACKGROUND_MODE_CUSTOM:
                                Log.d(TAG, "BACKGROUND_MODE_CUSTOM");
                               // With editBackground set, custom opens WallpaperPreferences
                               // instead of a picker.
                               if (getResources().getBoolean(R.bool.editBackground))
                               {
                                   Intent i =new Intent(getBaseContext(),WallpaperPreferences.class);
                                   startActivity(i);

                               }
                                else {
                                   try {
                                       Intent intent = new Intent();
                                       if (tool.atLeast(Build.VERSION_CODES.KITKAT)) {
                                           Intent pickIntent = new Intent(
                                                   Intent.ACTION_PICK,
                                                   MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                           startActivityForResult(pickIntent,
                                                   SELECT_PICTURE_KITKAT);
                                       } else {
                                           intent.setType("image/*");
                                           intent.setAction(Intent.ACTION_GET_CONTENT);
                                           startActivityForResult(intent,
                                                   SELECT_PICTURE);
                                       }
                                   } catch (ActivityNotFoundException anfe) {
                                       // With no app able to pick an image, a dialog offers a
                                       // store search for a gallery app.
                                       final MaterialDialogBuilder builder = new MaterialDialogBuilder(
                                               LockPreferences.this);
                                       builder.setMessage("We did't find any able to pick an image. We suggest to search for a gallery app from Play Store.");
                                       builder.setPositiveButton("Search",
                                               new View.OnClickListener() {

                                                   @Override
                                                   public void onClick(View v) {
                                                       Intent i = new Intent();
                                                       i.setAction(Intent.ACTION_VIEW);
                                                       i.setData(Uri
                                                               .parse("market://search?q=gallery"));

                                                       startActivity(i);
                                                       builder.dismiss();
                                                   }
                                               });
                                       // The negative button is added with no arguments.
                                       builder.setNegativeButton();
                                       builder.show();
                                   }
                               }
                                break;

                            case BACKGROUND_MODE_AS_HOME:
                                setBackgroundAsHome();
                                break;

                            case BACKGROUND_MODE_TRANSPARENT:
                                Pref.setInt(getBaseContext(),
                                        "LockscreenBackground", BACKGROUND_MODE_TRANSPARENT);
                                break;

                            default:
                                break;
                        }
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // try to set the same wallpaper as the home
    private void setBackgroundAsHome() {
        WallpaperManager wpm = WallpaperManager.getInstance(getBaseContext());
        // The home wallpaper drawable is turned into a bitmap, and the same overlay question as
        // for picked images follows.
        Drawable d = wpm.getDrawable();
        startAsyncWallpaper(tool.drawableToBitmap(d));
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private void showInfo() {
        MaterialDialogBuilder mbuilder = new MaterialDialogBuilder(this);

        LayoutInflater inflater = mbuilder.getDialog().getLayoutInflater();
        View popup_layout = inflater.inflate(R.layout.dialog_infoversion, null);
        // logo
        Drawable ic_laucher;
        // On API 15 and up the icon is loaded for twice the screen density, giving a larger,
        // sharper logo.
        if (tool.atLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
            ic_laucher = getResources().getDrawableForDensity(R.drawable.ic_launcher, 2 * tool.getDpi(this));
        } else {
            ic_laucher = getResources().getDrawable(R.drawable.ic_launcher);
        }

        View icon = popup_layout.findViewById(R.id.icon);

        ((ImageView) icon).setImageDrawable(ic_laucher);

        // easter egg
        icon.setOnClickListener(new View.OnClickListener() {
            // Click counter kept in the anonymous listener, so it restarts each time the dialog
            // opens.
            int i = 0;

            @Override
            public void onClick(View v) {
                // Math.random() is in [0, 1) and % 5 leaves it unchanged, so the threshold lies in
                // [1, 2): the first click never passes, the second and every later click do.
                if (++i > 1 + (Math.random() % 5)) {
                    easterEgg();
                }
            }

            private void easterEgg() {
                Intent i = new Intent().setData(Uri.parse("http://en.wikipedia.org/wiki/Manfredonia"));
                startActivity(i);
            }
        });

        // java licenses button
        try {
            // Opening (and closing) the asset only tests that it exists; the licences button is added
            // only if it does.
            getAssets().open("licenses.xml").close();
            // Reached only when licenses.xml opened without error; otherwise the catch logs it and
            // the dialog has no licences button.
            mbuilder.setNeutralButton(getString(R.string.licences), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showLicenses();
                }
            });

        } catch (Exception e1) {
            Log.e(TAG, "showInfo ", e1.fillInStackTrace());
        }
        // button "credits"
        mbuilder.setPositiveButton(getString(R.string.credits),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showCredits();
                    }

                });

        TextView infoversion = (TextView) popup_layout.findViewById(R.id.infoversion);
        // The version line and creator string are joined with an HTML line break and rendered
        // through Html.fromHtml.
        infoversion.setText(Html.fromHtml("Version: " + tool.getVersion(this) + "<br/>" + getString(R.string.creator)));
        TextView translator = (TextView) popup_layout.findViewById(R.id.translator);
        // The translator line is always hidden.
        translator.setVisibility(View.GONE);
        // set the custom layout
        mbuilder.setContent(popup_layout);
        mbuilder.show();
    }

    private void showLicenses() {
        try {
            // dialog setting
            final MaterialDialogBuilder materialb = new MaterialDialogBuilder(this);
            materialb.setTitle(getString(R.string.licences));
            InputStream stream = getAssets().open("licenses.xml");
            // The buffer is sized by available() and filled with one read; the bytes become a
            // String in the platform default charset.
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            String text = new String(buffer);
            materialb.setMessage(Html.fromHtml(text));
            // Smaller text, and links in the rendered HTML become clickable through
            // LinkMovementMethod.
            materialb.getMessage().setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            materialb.getMessage().setMovementMethod(LinkMovementMethod.getInstance());
            materialb.setNegativeButton(getString(R.string.back), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    materialb.dismiss();
                }
            });

            materialb.show();
        } catch (Exception e1) {
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
        }
    }

    private void showCredits() {
        // HTML credits text built from the app name and fixed lines, shown in a dialog whose back
        // button dismisses it.
        String message = getString(R.string.app_name)
                + " is an italian app developed by Example Studio."
                + "<br/><br/><b>Alex Example</b><br/><small>CEO</small>"
                + "<br/><br/><b>Jordan Sample</b><br/><small>Art Director & UI/UX</small>"
                + "<br/><br/><b>Taylor Demo</b><br/><small>Software developer & Sysadmin</small>";
        final MaterialDialogBuilder mbuilder = new MaterialDialogBuilder(this);
        mbuilder.setTitle(getString(R.string.credits));
        mbuilder.setMessage(Html.fromHtml(message));
        mbuilder.setNegativeButton(getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mbuilder.dismiss();
            }
        });
        mbuilder.show();
    }

    /**
     * Seleziona la visibilità della barra di stato
     */
    private void statusBarVisibility() {
        AlertDialog.Builder builder = tool.createBuilder(this);
        builder.setTitle(getResources().getString(R.string.statusBarTitle));
        // The stored index preselects the option; the chosen index is written back as a string and
        // the dialog closes on the first pick.
        int selector = Pref.getInt(this, "statusBarVisibility", 0);
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.statusbaroptions), selector, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Pref.set(LockPreferences.this, "statusBarVisibility", "" + item);
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Seleziona il valore di delay all'avvio del lockscreen
     */
    private void selectDelayValue() {
        AlertDialog.Builder builder = tool.createBuilder(this);
        builder.setTitle(getResources().getString(R.string.delayOnStartTitle));
        // Same values and labels as the delay section in refreshPreferencesStatus; the chosen item
        // stores its seconds, e.g. item 3 stores 30.
        final int[] values = new int[]{0, 5, 15, 30, 60};
        String[] items = new String[values.length];
        items[0] = getString(R.string.none);
        for (int i = 1; i < items.length; i++) {
            items[i] = getResources().getQuantityString(R.plurals.calendar_template_seconds, values[i], values[i]);
        }
        int selector = Pref.getInt(this, "DelayOnStart", 0);
        // tool.getIndex turns the stored seconds into the preselected position.
        int selected = tool.getIndex(values, selector);
        builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                int newvalue = values[item];
                Pref.setInt(LockPreferences.this, "DelayOnStart", newvalue);
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * menu per scegliere la screen orientation
     */
    private void screenOrientation() {
        AlertDialog.Builder b = tool.createBuilder(this);
        String[] items = new String[]{getString(R.string.screenOrientationAuto),
                getString(R.string.screenOrientationPortrait),
                getString(R.string.screenOrientationLandscape)};
        final int[] values = new int[3];
        values[0] = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        values[1] = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        values[2] = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        b.setTitle(getResources().getString(R.string.screenOrientationTitle));
        // Portrait is the default, matching the summary logic in init().
        int screenrotation = Pref.getInt(this, "screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        int selector = tool.getIndex(values, screenrotation);
        b.setSingleChoiceItems(items, selector, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Stores the orientation code itself as a string, not the list position, e.g. item
                // 2 stores the landscape code.
                Pref.set(LockPreferences.this, "screenOrientation",
                        "" + values[item]);
                dialog.cancel();
                // init() runs again because the orientation summary is set only there, which also
                // rebuilds the calendar entry and listeners.
                init();
            }
        });
        AlertDialog dialog = b.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unknown request codes leave bitmap null, so nothing happens.
        Bitmap bitmap = null;
        Uri originalUri;
        switch (requestCode) {
            case RETCODE_PICK_CUSTOM_PICTURE:
                // A null result intent, as on cancel, returns without any action for each known
                // code.
                if (data != null) {
                    bitmap = data.getParcelableExtra("data");
                } else {
                    return;
                }
                break;

            case SELECT_PICTURE:
                if (data != null) {
                    originalUri = data.getData();
                    try {
                        // Code 17 needs a file path from the MediaStore DATA column; a failed
                        // lookup or decode is logged and bitmap stays null.
                        String selectedImagePath = getPath(originalUri);
                        Log.d(TAG, "Image Path : " + selectedImagePath);
                        bitmap = tool.fixRotationBitmap(selectedImagePath);
                    } catch (Exception e) {
                        Log.e(TAG, "onActivityResult() error ", e.fillInStackTrace());
                    }
                } else {
                    return;
                }
                break;

            case SELECT_PICTURE_KITKAT:
                if (data != null) {
                    originalUri = data.getData();

                    try {
                        // Code 18 decodes straight from the content Uri, scaling down on memory
                        // errors; a failure leaves bitmap null.
                        bitmap = decodeUri(originalUri);
                    } catch (Exception e1) {
                        e1.fillInStackTrace();
                    }

                } else {
                    return;
                }
                break;
        }
        // Only a decoded bitmap moves on to the overlay question.
        if (bitmap != null) {
            Log.d(TAG, "Wall " + bitmap.getHeight() + "/" + bitmap.getWidth());
            startAsyncWallpaper(bitmap);
        }
    }

    private void startAsyncWallpaper(final Bitmap bitmap) {
        AlertDialog.Builder builder = tool.createBuilder(this);
        builder.setTitle(R.string.lockscreenBackgroundTitle);
        // Asks whether to darken the picture for readability before saving it.
        builder.setMessage(R.string.improve_readability_message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes passes 0x33000000, black at alpha 0x33 (about 20 percent).
                new AsyncSetWallpaper().execute(LockPreferences.this, bitmap, 0x33000000);
            }
        });
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No passes 0, so the picture is saved without overlay.
                new AsyncSetWallpaper().execute(LockPreferences.this, bitmap, 0);
            }
        });
        builder.show();
    }

    /**
     * Decodifica l'immagine scelta, riducendone la risoluzione se la memoria non basta.
     *
     * @param urilink singola immagine
     * @return Bitmap
     */
    private Bitmap decodeUri(Uri urilink) {
        return decodeUri(urilink, 1);
    }

    private Bitmap decodeUri(Uri urilink, int inSampleSize) {

        Bitmap bitmap = null;
        // Sample sizes double on each out-of-memory retry: 1, 2, 4, 8, 16; a call with 32 skips
        // decoding and returns null.
        if (inSampleSize <= 16) {
            // try-with-resources closes the stream before the catch runs, so each retry opens a
            // fresh stream.
            try (InputStream stream = getContentResolver().openInputStream(urilink)) {
                BitmapFactory.Options option = new BitmapFactory.Options();
                // A sample size of n decodes every n-th pixel in each direction, e.g. 4 turns
                // 4000x3000 into 1000x750, a sixteenth of the memory.
                option.inSampleSize = inSampleSize;
                bitmap = BitmapFactory.decodeStream(
                        stream, null,
                        option);
            } catch (OutOfMemoryError ex2) {
                // Only out-of-memory errors retry; any other exception falls through and null is
                // returned.
                return decodeUri(urilink, inSampleSize * 2);
            } catch (Exception e) {
            }
        }

        // Null when decoding failed, the stream could not be opened, or the size limit was passed.
        return bitmap;
    }

    /**
     * Get the real path from an uri
     *
     * @param uri
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        // The cursor is managed by the activity; the path comes from the first row's DATA column,
        // and a null cursor or missing column throws to the caller, which catches it.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Scegli il formato data
     */
    private static void clockFormat(final Context mContext) {
        AlertDialog.Builder builder = tool.createBuilder(mContext);
        builder.setTitle(mContext.getResources().getString(R.string.h24modeTitle));
        // The stored index preselects the item; the chosen index is written back as a string.
        // Static, so any Context can show this dialog.
        int selected = Pref.getInt(mContext, "ClockFormat", 0);
        String[] items = new String[3];
        items[0] = mContext.getString(R.string.auto);
        items[1] = "12 hours (am/pm)";
        items[2] = "24 hours";
        builder.setSingleChoiceItems(items, selected,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int item) {
                        // Stores the item position 0 to 2, the same index refreshPreferencesStatus
                        // uses for its summary.
                        Pref.set(mContext, "ClockFormat", "" + item);
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void removePref(CharSequence key) {
        // A key absent from the XML or already removed is ignored.
        Preference temp = findPreference(key);

        //the preference may be missing from the xml
        if (temp != null) {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            // If the preference is not a direct child of the screen, each top-level category is
            // tried; categories that do not hold it are unaffected, and deeper nesting is not
            // searched.
            if (!preferenceScreen.removePreference(temp))
            {
                for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
                    if ((preferenceScreen.getPreference(i) instanceof PreferenceCategory ) )
                    {
                        ((PreferenceCategory) preferenceScreen.getPreference(i)).removePreference(temp) ;
                    }
                }


            }


        }
    }


    class AsyncSetWallpaper extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Progress dialog owned by one task run; every call site creates a new task, as an
         * AsyncTask runs only once.
         */
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background work, not cancelable and without
            // progress steps.
            pd = new ProgressDialog(LockPreferences.this, ProgressDialog.THEME_HOLO_LIGHT);
            pd.show();
            pd.setMessage("Setting wallpaper");
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // params are (Context, Bitmap) with an optional Integer overlay colour third. A
            // missing third value falls back to R.integer.overlaycolor; the "No" button passes 0,
            // no overlay.
            int overlaycolor = getResources().getInteger(R.integer.overlaycolor);
            // the overlay color is optional
            if (params.length > 2)
                overlaycolor = (int) params[2];
            // The boolean from WallpaperHelper.prepareWallpaper decides which toast onPostExecute
            // shows.
            return WallpaperHelper.prepareWallpaper((Context) params[0], (Bitmap) params[1], overlaycolor);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed before any toast, whatever the result.
            pd.dismiss();
            // False is reported as the wallpaper being too large for the device.
            if (result)
                Toast.makeText(LockPreferences.this, "Done", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(LockPreferences.this, "This wallpaper is too large for this device", Toast.LENGTH_SHORT).show();

            // When the activity was started only to set a wallpaper, it closes once the task is
            // done.
            if (INTENT_SETWALLPAPER.equals(getIntent().getAction()))
                finish();

            super.onPostExecute(result);
        }
    }


}
