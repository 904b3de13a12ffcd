/*
 * Holds one notification row's data and merges later notifications for the same row into it.
 * Identity is the sender package plus the notification id, so equals and hashCode let a collection
 * find the existing row. increase then adds the count and takes the newer message, intent and
 * expanded view. Icons are loaded lazily from the sender package through PackageManager and cached
 * per kind, falling back to the app icon and then to the platform's default icon.
 */
package fenrelia.locker.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.widget.RemoteViews;

import fenrelia.logger.Log;

/**
 * One row of the lock screen's notification list: a sender's notification and its count.
 */
public class NotificationItem {
    private static final String TAG = "NotificationItem";
    private final Context context;
    /**
     * sender must not be null, because equals, hashCode and the icon and label lookups all use it.
     */
    public String sender, tag, key;
    public RemoteViews bigContentView;
    private CharSequence message;
    private int count, id, icon;
    /**
     * Held as a Parcelable; getPendingIntent casts it, so it must be a PendingIntent or null.
     */
    private Parcelable pendingIntent;
    private Drawable appIcon, smallIcon;

    public NotificationItem(Context context, String sender, CharSequence message, int count, Parcelable pendingIntent) {
        this(context, sender, message, count, pendingIntent, 0);
    }

    /**
     * @param requestId the sender's activity request code; the list does not use it
     */
    public NotificationItem(Context context, String sender, CharSequence message, int count, Parcelable pendingIntent,
                            int requestId) {
        this.context = context;
        this.sender = sender;
        this.message = message;
        this.count = count;
        this.pendingIntent = pendingIntent;
    }

    /**
     * @param icon the notification's small icon, a resource id of the sender package
     */
    public NotificationItem setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Sets the id used by equals and hashCode; do this before the item goes into a hashed
     * collection, since a later id change moves its hash.
     */
    public NotificationItem setNotInfo(int id, String tag, String key) {
        this.id = id;
        this.tag = tag;
        this.key = key;
        return this;
    }

    public NotificationItem setBigContent(RemoteViews bigContentView) {
        this.bigContentView = bigContentView;
        return this;
    }

    public String getSender() {
        return sender;
    }

    public int getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public CharSequence getMessage() {
        return message;
    }

    /**
     * @return the sender app's label, or the package name when it is unknown
     */
    public String getAppLabel() {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(sender, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return sender;
        }
    }

    public PendingIntent getPendingIntent() {
        return (PendingIntent) pendingIntent;
    }

    /**
     * @param useAppIcon the app icon if true, else the notification's small icon (the app icon when it has none)
     * @return the same Drawable on every call with the same argument, so a colour filter stays on it
     */
    public Drawable getDrawable(boolean useAppIcon) {
        if (useAppIcon) {
            if (appIcon == null) {
                // Resource id 0 skips the small-icon lookup and loads the app icon directly.
                appIcon = loadIcon(0);
            }
            return appIcon;
        }
        if (smallIcon == null) {
            smallIcon = loadIcon(icon);
        }
        return smallIcon;
    }

    private Drawable loadIcon(int resId) {
        PackageManager pm = context.getPackageManager();
        try {
            if (resId != 0) {
                try {
                    // The id belongs to the sender's resources, so it is resolved there. mutate
                    // gives this item its own drawable state, so a colour filter set on it does
                    // not reach other users of the same resource.
                    return pm.getResourcesForApplication(sender).getDrawable(resId, null).mutate();
                } catch (Resources.NotFoundException e) {
                    Log.w(TAG, "No icon " + resId + " in " + sender);
                }
            }
            // Reached when there is no small icon, or when the sender's resources lack it.
            return pm.getApplicationIcon(sender).mutate();
        } catch (PackageManager.NameNotFoundException e) {
            // The sender package is not installed: the platform's default activity icon is used.
            return pm.getDefaultActivityIcon().mutate();
        }
    }

    /**
     * Adds the other item's count to this one and takes its newer content.
     *
     * @return this item
     */
    public NotificationItem increase(NotificationItem other) {
        // Counts add up, e.g. an item with 2 merged with one of 3 shows 5; the id, sender, tag,
        // key and cached icons stay as they were.
        count += other.count;
        message = other.message;
        pendingIntent = other.pendingIntent;
        bigContentView = other.bigContentView;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NotificationItem && ((NotificationItem) o).id == id
                && ((NotificationItem) o).sender.equals(sender);
    }

    @Override
    public int hashCode() {
        return sender.hashCode() * 31 + id;
    }
}
