/*
 * Acts as a one-shot entry point that never stays on screen. When WizardActivity reports the host
 * installed, it turns off its own component and IntentReceiver and finishes. Otherwise it looks up
 * the activity in its own package that answers the lock screen preferences action, starts it with
 * two flag extras, and finishes. onResume repeats the start-and-finish path.
 */
package fenrelia.locker.standalone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.List;

import fenrelia.locker.WizardActivity;
import fenrelia.logger.Log;

/**
 * A dispatcher Activity that opens the lock screen preferences, or disables
 * itself when the host app is installed
 */
public class StandaloneActivity extends Activity {

    private static final String TAG = "StandaloneActivity" ;
    private Menu mainMenu;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(WizardActivity.hostInstalled(this)) {
            PackageManager pm = getPackageManager();
            // Both this activity and IntentReceiver are disabled, so neither can be started from
            // this package while the host is present; DONT_KILL_APP keeps the current process
            // alive while the component state changes.
            pm.setComponentEnabledSetting(new ComponentName(getPackageName(), StandaloneActivity.class.getName()), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(getPackageName(), IntentReceiver.class.getName()), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            finish();
        } else {
            startPreferenceActivity();
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        startPreferenceActivity();
        finish();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the menu this activity offers is always empty.
        return true;
    }

    /* (non-Javadoc)
    * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)
    */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        return super.onMenuItemSelected(featureId, item);
    }

    /* (non-Javadoc)
    * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
    */
    @Override
    public boolean onKeyUp(int keycode, KeyEvent e) {

        return super.onKeyUp(keycode, e);
    }

    /**
     * Resolves the preference activity rather than naming it: the query is limited to this
     * package, and the first match's class name is loaded with Class.forName and started
     * explicitly. Only ClassNotFoundException is caught; that case is logged and shown to the user
     * as a short toast.
     */
    private void startPreferenceActivity() {
        // Find the preference activity declared in this package
        Intent iQuery = new Intent("fenrelia.smartlauncher.lockscreenpreferences");
        iQuery.setPackage(getPackageName());
        PackageManager packageManager = getPackageManager();

        try {
            List<ResolveInfo> list = packageManager.queryIntentActivities(iQuery, 0);

            ResolveInfo ri = list.get(0);
            Class<?> preferenceActivity = Class.forName(ri.activityInfo.name);
            Intent i = new Intent(StandaloneActivity.this, preferenceActivity);
            // Both extras are always true here and tell the started activity it was opened from
            // this standalone entry point.
            i.putExtra("fromSmartLocker", true);
            i.putExtra("standalone", true);
            startActivity(i);

        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Unable to start preference activity ", e.fillInStackTrace());
            Toast.makeText(getBaseContext(), "Unable to start preference activity ", Toast.LENGTH_SHORT).show();
        }
    }
}
