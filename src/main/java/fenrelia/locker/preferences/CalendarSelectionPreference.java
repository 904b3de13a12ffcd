/*
 * Shows a multi-choice dialog of the device's calendars, pre-checked from CalendarHelper's current
 * selection. On OK it writes the checked ids back as one comma-joined string under the
 * preference's key. On API 23 and later without the read-calendar permission, it only requests the
 * permission and returns, so the dialog opens on a later tap. Cancel leaves the stored value
 * unchanged.
 */
package fenrelia.locker.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.Preference;
import android.text.TextUtils;

import fenrelia.library.tool;
import fenrelia.locker.CalendarHelper;
import fenrelia.locker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the calendars whose events the lock screen shows; stores their ids in Pref
 * under this preference's key as comma-separated text.
 */
public class CalendarSelectionPreference extends Preference {

    public CalendarSelectionPreference(Context context, String key, String title) {
        super(context);
        setKey(key);
        setTitle(title);
    }

    @Override
    protected void onClick() {
        final Context context = getContext();
        // Calendar access is a runtime permission from API 23: ask for it, the user then taps again.
        if (tool.atLeast(Build.VERSION_CODES.M) && context instanceof Activity
                && context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ((Activity) context).requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, 0);
            return;
        }
        final List<CalendarHelper.CalendarInfo> calendars = CalendarHelper.getAllCalendars(context);
        List<Long> selected = new CalendarHelper(context).getSelectedCalendars();
        // names and checked share the calendars' indexing, so dialog position i maps back to
        // calendars.get(i).id.
        String[] names = new String[calendars.size()];
        final boolean[] checked = new boolean[calendars.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = calendars.get(i).name;
            // contains compares boxed Long values with equals, so ids match by value.
            checked[i] = selected.contains(calendars.get(i).id);
        }
        AlertDialog.Builder builder = tool.createBuilder(context);
        // With no calendars, the dialog shows a message in place of the list, and OK then stores
        // an empty string.
        if (calendars.isEmpty())
            builder.setMessage(R.string.calendar_none);
        builder.setTitle(getTitle())
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // This array holds the dialog's live check state; it is read only when OK
                        // is pressed.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<Long> ids = new ArrayList<>();
                        for (int i = 0; i < checked.length; i++)
                            if (checked[i])
                                ids.add(calendars.get(i).id);
                        // For example, checked ids 3 and 7 are stored as "3,7".
                        Pref.set(context, getKey(), TextUtils.join(",", ids));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
