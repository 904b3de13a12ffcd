/*
 * Reports whether either of the two launcher host packages is installed; the activity class itself
 * only carries this static check.
 */
package fenrelia.locker;

import android.app.Activity;
import android.content.Context;

import fenrelia.library.tool;

/**
 * Holds the check for the launcher host app.
 */
public class WizardActivity extends Activity {

    /** True when the launcher host app (free or pro) is installed. */
    public static boolean hostInstalled(Context context) {
        return tool.isInstalled(context, "fenrelia.flowerfree") || tool.isInstalled(context, "fenrelia.flowerpro");
    }
}
