/*
 * Shows notifications on the lock screen as a vertical list of rows inside a scroll view, which
 * the user can tap to open or swipe right to dismiss. Broadcasts reach notifyreceiver, which is
 * registered only after the view is attached. onNotificationReceive then updates
 * notificationArrayList through addOrIncrease, addOrReplace or removeNotification, and repeats
 * each change in viewList, where every child row carries its NotificationItem as its tag. The
 * shared touch listener sends taps to showTapAgain and swipes to dismissNotificationByView.
 * checkForVisibility runs after each change and hides the whole view when the list is empty, but
 * only once hideOnNoNotification has been called.
 */
package fenrelia.locker.notification;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;

import fenrelia.library.tool;
import fenrelia.locker.LockScreen;
import fenrelia.locker.R;
import fenrelia.locker.preferences.LockPreferences;
import fenrelia.locker.preferences.Pref;
import fenrelia.logger.Log;
import fenrelia.smartlauncher.library.pref;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * The items in notificationArrayList and the rows in viewList must be kept in step, because rows
 * are found again by matching sender and id on the item stored in each row's tag.
 */
public class NotificationList extends ScrollView {
    private static final String TAG = "NotificationList";
    /**
     * When false, createItemView tints each item's drawable with a colour chosen per sender. The
     * field is static, so it applies to every instance.
     */
    public static boolean useAppIcon = true;
    /**
     * Set only by hideOnNoNotification. Until it is set, checkForVisibility does nothing.
     */
    public static boolean mHideNoNotification;
    /**
     * Read from the "notificationsWakeup" preference in init. When true, incoming notifications
     * from senders that are not blacklisted call mWakeUpHelper.wakeUp.
     */
    public static boolean wakeUpEnabled;
    /**
     * Stays null unless wakeUpEnabled was true when init ran.
     */
    public Notification.WakeUpHelper mWakeUpHelper;
    // data struct for notifications
    private final ArrayList<NotificationItem> notificationArrayList;
    /**
     * Holds one row per item. It stays null when init skipped setup because notifications are
     * disabled, which is why other methods check it before use.
     */
    public ViewGroup viewList;
    /**
     * Becomes true only once the receiver has been registered, so onDetachedFromWindow tries to
     * unregister only after registration has happened.
     */
    protected boolean enabled;
    boolean scroll;

    BroadcastReceiver notifyreceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNotificationReceive(context, intent);
        }
    };
    /**
     * The row that currently shows the "tap again" prompt. A second tap on this same row opens its
     * notification.
     */
    View tappedView = null;
    /**
     * One listener is shared by all rows, so its fields hold the state of the current gesture
     * only. A horizontal drag moves the row and fades it, and on release the listener chooses
     * between a tap, a dismissal and snapping the row back.
     */
    protected OnTouchListener otl = new OnTouchListener() {
        // Stays true until the finger has moved more than `little` pixels horizontally during this
        // gesture.
        boolean tap;
        float startx;
        MotionEvent event2;
        VelocityTracker mVelocityTracker;

        // A threshold of 4dp; horizontal movement beyond it turns a tap into a drag.
        float little = tool.dpToPx(4);
        // A drag to the right longer than this (96dp) dismisses the row on release. The same
        // distance also sets how fast the row fades.
        float minwidth = tool.dpToPx(96);

        @SuppressLint("NewApi")
        public boolean onTouch(final View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // Any touch on a row clears the wake-up helper's pending state.
                    if (mWakeUpHelper != null) {
                        mWakeUpHelper.clear();
                    }

                    tap = true;
                    startx = event.getX();

                    if (mVelocityTracker == null) {
                        // Retrieve a new VelocityTracker object to watch the
                        // velocity of a motion.
                        mVelocityTracker = VelocityTracker.obtain();
                    }
                    // Add a user's movement to the tracker.
                    event2 = MotionEvent.obtain(event);
                    // The copy given to the tracker uses raw screen coordinates, so the measured
                    // velocity is in screen pixels.
                    event2.setLocation(event.getRawX(), event.getRawY());
                    mVelocityTracker.addMovement(event2);

                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:

                    // Only an ACTION_UP with no drag counts as a tap. A cancel, or an up after a
                    // drag, goes on to the dismissal check.
                    if (tap && event.getAction() == MotionEvent.ACTION_UP) {
                        showTapAgain(v);
                        v.performClick();
                    } else {
                        // The units argument of 1000 gives velocity in pixels per second.
                        mVelocityTracker.computeCurrentVelocity(1000);

                        // Dismisses when the finger ended more than minwidth to the right of where
                        // it started, or when it was flung right faster than 1000 px/s. For
                        // example, at density 2, minwidth is 192px; a start at 100 and a release
                        // at 300 gives 100-300 = -200, which is below -192, so the row is
                        // dismissed.
                        if ((startx - event.getX()) < -minwidth || mVelocityTracker.getXVelocity() > 1000) {
                            ((NotificationView) v).completeDismiss(new Runnable() {
                                @Override
                                public void run() {
                                    dismissNotificationByView(v);
                                }
                            });

                            break;
                        }
                    }
                    // No dismissal happened, so the gesture state is reset and the row returns to
                    // its place.
                    startx = 0;
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                    ((NotificationView) v).cancelDismiss();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mVelocityTracker == null) {
                        // Retrieve a new VelocityTracker object to watch the
                        // velocity of a motion.
                        mVelocityTracker = VelocityTracker.obtain();
                    }

                    // Once the finger moves past the threshold, the gesture can no longer count as
                    // a tap, even if it comes back.
                    if (Math.abs(startx - event.getX()) > little) {
                        tap = false;
                    }

                    if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB)) {
                        // Alpha falls as the row is dragged right: 1 at the start, 0.5 at minwidth
                        // and 0 at twice minwidth. With minwidth 192, a 192px drag gives 1 -
                        // 192/384 = 0.5.
                        v.setAlpha(1 - Math.min(1, ((event.getX() - startx) / (minwidth * 2))));
                    }
                    // A negative scroll x shifts the row's content right. Math.min(0, ...) keeps
                    // the row from following drags to the left.
                    v.scrollTo((int) (Math.min(0, startx - event.getX())), 0);
                    event2 = MotionEvent.obtain(event);
                    event2.setLocation(event.getRawX(), event.getRawY());
                    mVelocityTracker.addMovement(event2);
                    break;

            }
            // Always consumes the event, so the row gets the rest of the gesture.
            return true;
        }

    };

    public NotificationList(Context context) {
        super(context);
        // Every constructor sets the same starting state before init builds the rows.
        enabled = false;
        notificationArrayList = new ArrayList<>();
        scroll = true;
        init();
    }

    public NotificationList(Context context, AttributeSet attr) {
        super(context, attr);
        enabled = false;
        notificationArrayList = new ArrayList<>();
        scroll = true;
        init();
    }

    public NotificationList(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        enabled = false;
        notificationArrayList = new ArrayList<>();
        scroll = true;
        init();
    }

    public void init() {
        // In the layout editor the test flag is forced on, so sample items are shown.
        if (isInEditMode()) {
            LockScreen.testNotification = true;
        }
        // Nothing is built unless notifications are enabled or the test flag is set, and in that
        // case viewList stays null.
        if (Notification.isNotificationEnabled(getContext()) || LockScreen.testNotification) {

            // The preference defaults to true. While it is true, a prompt item is added first; its
            // pending intent opens LockPreferences with the action "enableNotifications", and the
            // item gets a random id.
            if (pref.getBoolean(getContext(), "notificationPluginEnabledOnce", true)) {
                Intent intent = new Intent(getContext(), LockPreferences.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("enableNotifications");
                Random generator = new Random();
                notificationArrayList
                        .add(new NotificationItem(getContext(), getContext().getPackageName(),
                                getContext().getString(R.string.enableNotificationButton), generator.nextInt(),
                                PendingIntent.getActivity(getContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK)));
            }
            // Debug
            if (LockScreen.testNotification && notificationArrayList.isEmpty()) {
                // Sample items are added only with the test flag set and an empty list. In edit
                // mode they get a null pending intent.
                notificationArrayList.add(new NotificationItem(getContext(), "com.facebook.katana",
                        "Emily tagged you in a picture", 1, isInEditMode() ? null : Notification
                        .generatePendingIntent(getContext())));
                notificationArrayList.add(new NotificationItem(getContext(), "com.facebook.orca",
                        "Nora: are you here?", 1, isInEditMode() ? null : Notification
                        .generatePendingIntent(getContext())));
                notificationArrayList.add(new NotificationItem(getContext(), "com.facebook.katana",
                        "Fred likes your status", 1, isInEditMode() ? null : Notification
                        .generatePendingIntent(getContext())));
                notificationArrayList
                        .add(new NotificationItem(getContext(), "com.tefnt.mm", "Test notification", 1,
                                isInEditMode() ? null : Notification.generatePendingIntent(getContext())));
                notificationArrayList
                        .add(new NotificationItem(getContext(), "com.faa.asdca", "Test notification", 1,
                                isInEditMode() ? null : Notification.generatePendingIntent(getContext())));
            }
            setFillViewport(false);
            // Rows are created here for the items already in the list; later changes add or remove
            // rows one at a time.
            viewList = new LinearLayout(getContext());
            ((LinearLayout) viewList).setOrientation(LinearLayout.VERTICAL);
            addView(viewList);
            disableDisappearingTransition();
            for (NotificationItem notificationItem : notificationArrayList) {
                viewList.addView(createItemView(notificationItem));
            }
            checkForVisibility();
            // The wake-up setting is read only once, at init.
            wakeUpEnabled = Pref.getBoolean(getContext(), "notificationsWakeup", false);
            if (wakeUpEnabled) {
                mWakeUpHelper = new Notification.WakeUpHelper(getContext());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void disableDisappearingTransition() {
        if (tool.atLeast(Build.VERSION_CODES.JELLY_BEAN)) {
        }
    }

    private boolean mIsRefreshing;

    /**
     * When the list is empty, this asks the notification source by broadcast to send its current
     * notifications again. mIsRefreshing stays true for about a second so that the replayed
     * notifications do not wake the device.
     */
    private void refreshNotification() {
        mIsRefreshing = true;

        if (notificationArrayList.isEmpty()) {
            final Intent intent = new Intent("fenrelia.smartlauncher.refreshNotifications");
            intent.putExtra("requested_by", getContext().getPackageName());
            getContext().sendBroadcast(intent);
        }

        checkForVisibility();

        // With no handler the view is not attached to a window, so the flag is cleared at once
        // instead of after the delay.
        if (getHandler() == null) {
            mIsRefreshing = false;
        } else {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsRefreshing)
                        mIsRefreshing = false;
                }
            }, 1000);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registration is posted so that it runs after the attach has finished. The refresh
        // request that follows it can then be answered by the new receiver.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                IntentFilter filter = new IntentFilter("fenrelia.smartlauncher.notification");
                // The inLibrary resource chooses between an in-process local broadcast and a
                // system broadcast. For the system broadcast, senders must hold the
                // "fenrelia.receiveNotifications" permission.
                if (getResources().getBoolean(R.bool.inLibrary)) {
                    LocalBroadcastManager.getInstance(getContext()).registerReceiver(notifyreceiver, filter);
                } else {
                    getContext().registerReceiver(notifyreceiver, filter, "fenrelia.receiveNotifications", null);
                }
                enabled = true;
                refreshNotification();
            }
        };

        post(run);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (enabled) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // that case is only logged.
            try {
                if (getResources().getBoolean(R.bool.inLibrary)) {
                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(notifyreceiver);
                } else {
                    getContext().unregisterReceiver(notifyreceiver);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (wakeUpEnabled) {
            mWakeUpHelper.clear();
        }

        checkForVisibility();
    }

    /**
     * This method is called when the plugin has a new Notification from
     * SmartLauncher
     */
    public void onNotificationReceive(Context context, Intent intent) {
        // Each extra has a default when it is absent: -1 for action, count and id, and 0 for the
        // icon and the request id.
        int action = intent.getIntExtra("action", -1), count = intent.getIntExtra("count", -1), icon_resid = intent
                .getIntExtra("icon_resid", 0), id = intent.getIntExtra("id", -1), requestId = intent
                .getIntExtra("activityRequestId", 0);

        String tag = intent.getStringExtra("tag");
        String key = intent.getStringExtra("key");
        String sender = intent.getStringExtra("sender");
        Parcelable pendingIntent = intent.getParcelableExtra("pendingIntent");
        RemoteViews rmvs = intent.getParcelableExtra("contentView");
        CharSequence message = intent.getCharSequenceExtra("message");

        Log.d(TAG, "Notification received: action:" + action + "sender: " + sender + " message: " + message);

        // If the last icon of this app is removed from the status
        // bar, the
        // notification is dismissed.
        if (action == 2 && count == 0)
            action = 0;

        if (action == 0) {
            removeNotification(sender, id);
        } else {

            // No wake-up happens while a refresh is in progress or when the sender is blacklisted.
            if (wakeUpEnabled && !mIsRefreshing) {
                if (!mWakeUpHelper.isInBlacklist(sender)) {
                    mWakeUpHelper.wakeUp();
                }
            }

            // Any existing row for this sender and id is removed. A row for the updated item is
            // then appended at the end of the list.
            removeNotificationView(sender, id);

            NotificationItem not;
            if (action == 1) {
                not = addOrIncrease(new NotificationItem(getContext(), sender, message, 1, pendingIntent, requestId)
                        .setIcon(icon_resid).setNotInfo(id, tag, key)
                        .setBigContent(rmvs));
            } else {
                not = addOrReplace(new NotificationItem(getContext(), sender, message, count, pendingIntent, requestId)
                        .setIcon(icon_resid).setNotInfo(id, tag, key)
                        .setBigContent(rmvs));
            }

            // The row is added through post, so it goes onto the view's message queue after the
            // current work.
            if (viewList != null) { // otherwise it will crash
                final NotificationItem item = not;

                post(new Runnable() {
                    @Override
                    public void run() {
                        viewList.addView(createItemView(item));
                    }
                });
            }
        }
        checkForVisibility();

        printNotificationList();
    }

    /**
     * Check if a notification is in the notification list
     *
     * @param n Notification to check
     * @return true if the list do contain the notification false if not
     */
    public boolean isNotificationInList(NotificationItem n) {
        // Matching uses NotificationItem.equals, not the sender and id comparison that the remove
        // methods use.
        for (int i = 0; i < notificationArrayList.size(); i++) {
            if (notificationArrayList.get(i).equals(n)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the first item with the same sender and id, then appends the new item. The returned
     * item is the one given as the argument.
     */
    public NotificationItem addOrReplace(NotificationItem notificationItem) {
        removeNotification(notificationItem.getSender(), notificationItem.getId());
        notificationArrayList.add(notificationItem);
        checkForVisibility();
        return notificationItem;
    }

    /**
     * This method add a notification to the notification list, or increase the notification number of an existing notification
     *
     * @see Notification
     */
    public NotificationItem addOrIncrease(NotificationItem notificationItem) {
        // When an equal item exists, it stays in place and the result of its increase call is
        // returned; nothing new is added.
        for (int i = 0; i < notificationArrayList.size(); i++) {
            if (notificationArrayList.get(i).equals(notificationItem)) {
                return notificationArrayList.get(i).increase(notificationItem);
            }
        }
        notificationArrayList.add(notificationItem);
        checkForVisibility();
        return notificationItem;
    }

    /**
     * Print on log the notification list
     */
    private void printNotificationList() {
        if (!notificationArrayList.isEmpty()) {
            Log.d(TAG, "Printing list:");
            for (int i = 0; i < notificationArrayList.size(); i++) {
                Log.d(TAG, (i + 1) + ") " + notificationArrayList.get(i).sender);
            }
        }
    }

    /**
     * Remove a notification from the list
     *
     * @param sender package of the notification to remove
     * @param id     id of the notification to remove
     * @return true if the notification has been removed successfully
     */
    private boolean removeNotification(String sender, int id) {
        boolean retval = false;

        for (int i = 0; i < notificationArrayList.size(); i++) {
            if (notificationArrayList.get(i).getSender().equals(sender)
                    && (id == -1 || notificationArrayList.get(i).getId() == id)) {
                Log.d(TAG, "removed " + sender);
                notificationArrayList.remove(i);
                retval = true;
                break;
            }
        }
        // Because of short-circuit evaluation, the row removal is only tried when an item was
        // removed.
        if (retval && removeNotificationView(sender, id)) {
            retval = true;
        } else {
            retval = false;
        }
        checkForVisibility();
        return retval;

    }

    /**
     * Rows are matched through the NotificationItem stored in each row's tag, using the same
     * sender and id rule as removeNotification.
     */
    private boolean removeNotificationView(String sender, int id) {
        boolean retval = false;
        if (viewList != null) {
            for (int i = 0; i < viewList.getChildCount(); i++) {
                NotificationItem notificationItem = (NotificationItem) viewList.getChildAt(i).getTag();
                if (notificationItem.getSender().equals(sender)
                        && (id == -1 || notificationItem.getId() == id)) {
                    Log.d(TAG, "removed " + sender);
                    viewList.removeViewAt(i);
                    retval = true;
                    break;
                }
            }
        } else {
            retval = true;
        }
        checkForVisibility();
        return retval;
    }


    /**
     * Asks the notification source by broadcast to remove the notification, passing its package,
     * id, key and tag. It then drops the item from the list and the row from viewList.
     */
    public void dismissNotificationByView(View view) {
        final NotificationItem not = (NotificationItem) view.getTag();
        final Intent intent = new Intent("fenrelia.smartlauncher.removeNotification").putExtra("package", not.sender)
                .putExtra("id", not.getId()).putExtra("key", not.key).putExtra("tag", not.tag);
        getContext().sendBroadcast(intent);
        notificationArrayList.remove(not);
        try {
            viewList.removeView(view);
        } catch (NullPointerException e) {
            // do nothing because the notification might have been already
            // removed through onReceive
        }
        checkForVisibility();
    }

    /**
     * Hands the item's PendingIntent to LockScreen.requestUnlock. If the getter throws, it passes
     * null instead. The context must be a LockScreen.
     */
    public void openNotification(View v) {
        NotificationItem notificationItem = (NotificationItem) v.getTag();
        PendingIntent pi = null;
        try {
            pi = notificationItem.getPendingIntent();
        } catch (Exception e) {
            Log.e(NotificationList.class.getName(), "Sending contentIntent failed: ");
            e.printStackTrace();
        }
        ((LockScreen) getContext()).requestUnlock(pi);
    }

    /**
     * On the first tap, the message text is replaced by the prompt, and a reset is scheduled for
     * one second later. A second tap on the same row before the reset opens the notification. A
     * tap on another row first restores the row that was tapped before.
     */
    public void showTapAgain(final View view) {
        TextView label = (TextView) view.findViewById(R.id.not_message);
        if (tappedView == view) {
            openNotification(view);
        } else {
            if (tappedView != null)
                untap(tappedView);
            label.setText(R.string.tapAgainToShow);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    untap(view);
                }
            }, 1000);
        }
        tappedView = view;
    }

    /**
     * Restores the message only if this row is still the tapped one, so the delayed reset has no
     * effect after another row was tapped. Any exception is ignored.
     */
    public void untap(View view) {
        if (tappedView == view)
            try {
                TextView label = (TextView) view.findViewById(R.id.not_message);
                label.setText(((NotificationItem) view.getTag()).getMessage());
                tappedView = null;
            } catch (Exception e) {
            }
    }

    /**
     * The row's text comes, if possible, from the item's bigContentView, which is applied with no
     * parent. The title is taken from android.R.id.title. The message is taken from
     * android.R.id.text2, then from two fixed view ids in turn while it is still empty.
     */
    public View createItemView(NotificationItem notificationItem) {
        NotificationView notificationView = new NotificationView(getContext());
        ImageView icon = (ImageView) notificationView.findViewById(R.id.not_icon);
        if (!useAppIcon) {
            // A colour resource of 0 means the colour is chosen from the sender.
            int color = getResources().getInteger(R.integer.not_color);
            if (color == 0) {
                color = getColor(notificationItem.getSender());
                if (color == -1) {
                    color = 0xFF333333;
                }
            }
            // The MULTIPLY filter tints the drawable that is then used as the row icon.
            notificationItem.getDrawable(useAppIcon).setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        }

        if (!isInEditMode()) {
            icon.setImageDrawable(notificationItem.getDrawable(useAppIcon));
        }
        TextView title = (TextView) notificationView.findViewById(R.id.not_title);
        TextView message = (TextView) notificationView.findViewById(R.id.not_message);
        if (title == null) {
            title = new TextView(getContext());
        }
        if (message == null) {
            message = new TextView(getContext());
        }
        try {
            View view = notificationItem.bigContentView.apply(getContext(), null);

            TextView titleTextView = (TextView) view.findViewById(android.R.id.title);

            CharSequence titleText = titleTextView.getText().toString();

            TextView messageTextView = (TextView) view.findViewById(android.R.id.text2);
            CharSequence messageText = messageTextView.getText().toString();

            if (messageText.length() == 0) {
                int alternativeMessage = 16908405;

                TextView alternativeTextView = (TextView) view.findViewById(alternativeMessage);

                if (alternativeTextView != null) {
                    messageText = alternativeTextView.getText().toString();
                }
            }

            if (messageText.length() == 0) {
                int androidRIdText = 16908419;

                TextView alternativeTextView = (TextView) view.findViewById(androidRIdText);

                if (alternativeTextView != null) {
                    messageText = alternativeTextView.getText().toString();
                }
            }

            message.setText(messageText);

            title.setText(titleText);
        } catch (Exception e) {
            if (title != null) {
                title.setText(notificationItem.getAppLabel());
                if (!isInEditMode() && ((LockScreen) getContext()).notificationFont != null) {
                    title.setTypeface(((LockScreen) getContext()).notificationFont);
                }
            }
            message.setText(notificationItem.getMessage());
        }

        // The view with the id not_time shows the app label in upper case, using the default
        // locale.
        TextView time = (TextView) notificationView.findViewById(R.id.not_time);
        if (time != null) {
            time.setText(notificationItem.getAppLabel().toUpperCase(Locale.getDefault()));
        }

        if (!isInEditMode() && ((LockScreen) getContext()).notificationFont != null) {
            message.setTypeface(((LockScreen) getContext()).notificationFont);
        }

        notificationView.setOnTouchListener(otl);
        // The tag lets the touch, tap and removal code map a row back to its item.
        notificationView.setTag(notificationItem);
        return notificationView;
    }

    /**
     * Some package names get fixed colours, compared without regard to case. Any other name gets a
     * colour from getColorHash.
     */
    int getColor(String packagename) {
        if (packagename.equalsIgnoreCase("com.facebook.katana"))
            return 0xFF3F5C9A;
        if (packagename.equalsIgnoreCase("com.android.contacts"))
            return 0xFFFF6600;
        if (packagename.equalsIgnoreCase("com.facebook.orca"))
            return 0xFF009EFF;
        if (packagename.equalsIgnoreCase("com.google.android.gm"))
            return 0xFFD8080A;
        if (packagename.equalsIgnoreCase("com.whatsapp"))
            return 0xFF2EAF1E;
        if (packagename.equalsIgnoreCase("com.google.android.talk"))
            return 0xFF419A2E;
        if (packagename.equalsIgnoreCase("com.tencent.mm"))
            return 0xFF59BB20;
        if (packagename.equalsIgnoreCase("com.mysms.android.sms"))
            return 0xFF06A8CE;
        if (packagename.equalsIgnoreCase("com.android.vending"))
            return 0xFF8DCAA3;

        return getColorHash(packagename);
    }

    private int getColorHash(String packagename) {
        int[] arraycolor = {
                0xFF3F5C9A,
                0xFFFF6600,
                0xFF009EFF,
                0xFFD8080A,
                0xFF419A2E,
        };
        // Picks one of five colours by the length of the name. For example, a 13-character name
        // gives 13 % 5 = 3, which is the fourth colour.
        return arraycolor[packagename.length() % arraycolor.length];
    }

    public void hideOnNoNotification() {
        // The flag is static, so after this call every instance hides itself when its list is
        // empty.
        mHideNoNotification = true;
        checkForVisibility();
    }

    public void checkForVisibility() {
        Log.d(TAG, "checkForVisibility()");
        if (mHideNoNotification) {
            // The check runs 100 ms later and reads the list at that time, so several calls during
            // one update all end on the final state. Visibility is changed only when it differs
            // from the target.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    int visibility = getVisibility();

                    if (notificationArrayList.isEmpty() && visibility != View.GONE) {
                        setVisibility(View.GONE);
                        Log.d(TAG, "checkForVisibility(): set visibility to GONE");
                    } else if (!notificationArrayList.isEmpty() && visibility != View.VISIBLE) {
                        setVisibility(View.VISIBLE);
                        Log.d(TAG, "checkForVisibility(): set to Visibility to VISIBLE");
                    }
                }
            }, 100);
        }
    }
}
