/*
 * Reads the device calendars through the CalendarContract provider and finds the soonest upcoming
 * event in the calendars whose ids the settings store. getSelectedCalendars parses the stored id
 * list, and both loadNextEvent and isAnyCalendarSelected start from it. loadNextEvent returns
 * early on an empty list, so no query runs. Missing calendar permission shows up as a
 * SecurityException from the provider and becomes null or an empty list.
 */
package fenrelia.locker;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import fenrelia.locker.preferences.Pref;
import fenrelia.logger.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Reads the calendars and the next event of the ones selected in the settings.
 */
public class CalendarHelper {
    private static final String TAG = "CalendarHelper";
    /**
     * Holds comma-separated calendar ids, for example "3,7", read through Pref.
     */
    public static final String KEY_SELECTED = "pref_calendar_selected";
    private final Context mContext;

    public CalendarHelper(Context context) {
        mContext = context;
    }

    /**
     * The next instance starting from now, within 7 days, in the selected calendars; null if none.
     */
    public EventInfo loadNextEvent() {
        List<Long> ids = getSelectedCalendars();
        if (ids.isEmpty())
            return null;
        long now = System.currentTimeMillis();
        Uri.Builder uri = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // Instances URIs take the time window as two path segments, begin then end, in epoch
        // milliseconds. The provider expands recurring events into separate instances within that
        // window.
        ContentUris.appendId(uri, now);
        ContentUris.appendId(uri, now + TimeUnit.DAYS.toMillis(7));
        String[] args = new String[ids.size() + 1];
        // The argument order matches the selection: the first ? is BEGIN's lower bound and the
        // rest fill the IN list. With ids [3, 7], args is [now, "3", "7"] and the clause reads IN
        // (?,?).
        args[0] = String.valueOf(now);
        for (int i = 0; i < ids.size(); i++)
            args[i + 1] = String.valueOf(ids.get(i));
        // The URI window also admits instances that started before now and overlap it; BEGIN >= ?
        // keeps only those starting from now on.
        String selection = CalendarContract.Instances.BEGIN + " >= ? AND " + CalendarContract.Instances.CALENDAR_ID
                + " IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        String[] projection = {CalendarContract.Instances.BEGIN, CalendarContract.Instances.TITLE,
                CalendarContract.Instances.ALL_DAY};
        try (Cursor c = mContext.getContentResolver().query(uri.build(), projection, selection, args,
                CalendarContract.Instances.BEGIN + " ASC")) {
            if (c == null || !c.moveToFirst())
                return null;
            String title = c.getString(1);
            // Column 2 is ALL_DAY. Only all-day events get a ready time text; timed events carry
            // null and leave getTime as their only time.
            String expanded = c.getInt(2) != 0 ? mContext.getString(R.string.calendar_all_day) : null;
            // A null title becomes an empty string, so getLabel never returns null.
            return new EventInfo(c.getLong(0), title == null ? "" : title, expanded);
        } catch (SecurityException e) {
            Log.w(TAG, "no calendar permission");
            return null;
        }
    }

    public boolean isAnyCalendarSelected() {
        return !getSelectedCalendars().isEmpty();
    }

    /**
     * Ids stored as comma-separated text under "pref_calendar_selected".
     */
    public List<Long> getSelectedCalendars() {
        List<Long> ids = new ArrayList<>();
        // An unset setting splits into one empty string, which fails to parse and is skipped,
        // giving an empty list. Entries are trimmed, so " 3, 7" yields [3, 7].
        for (String s : Pref.getString(mContext, KEY_SELECTED, "").split(",")) {
            try {
                ids.add(Long.parseLong(s.trim()));
            } catch (NumberFormatException e) {
                // empty or bad entry
            }
        }
        return ids;
    }

    /**
     * Every calendar on the device; empty without permission.
     */
    public static List<CalendarInfo> getAllCalendars(Context context) {
        List<CalendarInfo> list = new ArrayList<>();
        String[] projection = {CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
        try (Cursor c = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection,
                null, null, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " ASC")) {
            // A null cursor ends the loop at once and leaves the list empty.
            while (c != null && c.moveToNext())
                list.add(new CalendarInfo(c.getLong(0), c.getString(1)));
        } catch (SecurityException e) {
            Log.w(TAG, "no calendar permission");
        }
        return list;
    }

    public static class CalendarInfo {
        public final long id;
        public final String name;

        CalendarInfo(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class EventInfo {
        private final long time;
        private final String label;
        private final String expandedTime;

        EventInfo(long time, String label, String expandedTime) {
            this.time = time;
            this.label = label;
            this.expandedTime = expandedTime;
        }

        public long getTime() {
            return time;
        }

        public String getLabel() {
            return label;
        }

        /**
         * A ready time text (all-day events), else null.
         */
        public String getExpandedTime() {
            return expandedTime;
        }
    }
}
