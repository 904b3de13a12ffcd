/*
 * Drives a lock screen whose main panel (frame) follows a vertical finger drag and snaps up or
 * down on release; onSlideUpFinished unlocks when no security is set. Each touch goes first to the
 * gesture detector, which handles flings and double taps, and then to the drag logic in
 * onTouchListener, which keeps the frame between zero and its height minus maxSlide. touchEnabled
 * is cleared for about 500 ms around the slides started by enableSecurity and requestUnlock. Most
 * members use frame, torch or gd, which createLockscreen assigns, so they expect it to have run.
 * An AsyncTask loads the next alarm and calendar event off the main thread and then shows or hides
 * their views.
 */
package fenrelia.locker.bottombar;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import fenrelia.library.tool;
import fenrelia.locker.CalendarHelper;
import fenrelia.locker.LockScreen;
import fenrelia.locker.Torch;
import fenrelia.locker.WallpaperHelper;
import fenrelia.locker.ads.AdsProvider;
import fenrelia.locker.notification.NotificationList;
import fenrelia.locker.preferences.Pref;
import fenrelia.logger.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class BottomSlider extends LockScreen implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final int MIN_WRONG_PIN_RECOVERY = 0;
    protected static final String TAG = "BottomSlider";
    /**
     * Flag to enabled or disable touch events. When enter into onCreate it
     * should be true. Command like requestUnlock, or enableSecurity can modify
     * it
     */
    private boolean touchEnabled = true;
    ImageView torchIndicator;
    Torch torch;
    private boolean mShowNextEvent;
    private boolean mShowAlarm;
    /**
     * Set by unlock. From then on, any touch the gesture detector does not consume finishes the
     * activity instead of moving the frame.
     */
    boolean pexit = false;
    long lasttime = 0;
    /**
     * Raw screen Y of the finger at ACTION_DOWN; the drag distance is measured from it.
     */
    int startY;
    int lasty = 0;
    /**
     * Frame scroll offset captured at ACTION_DOWN. ACTION_MOVE adds the drag distance to it, and
     * ACTION_UP compares it with half the height.
     */
    int framePosition;
    /**
     * Pixels held back from the drag's upper limit: the frame can move at most to its height minus
     * this. It is zero without security and the maxSlide dimension once enableSecurity runs.
     */
    int maxSlide;
    /**
     * Height of the background view, read again at each ACTION_DOWN; the release thresholds are
     * fractions of it.
     */
    int height;
    ScrollingLayout frame;
    private NotificationList mNotificationList;
    private AsyncEvents mAsyncEvents;
    protected View mBackPanel;
    protected View mBackground;
    protected GestureDetector gd;
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        // Largest pointer count seen since the last ACTION_DOWN reset it. Any value above one
        // drops the rest of the gesture.
        int totaltouch;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!touchEnabled) // Flag needed to avoid touch event when security view animation
                return true;

            if (mNotificationList.wakeUpEnabled && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mNotificationList.mWakeUpHelper.clear();
            }

            // The detector sees every event first. A fling or double tap that it handles ends
            // dispatch here, so the drag code below never sees that event.
            if (gd.onTouchEvent(event)) {
                // Event captured, stop dispatching it

                return true;
            } else if (pexit) {
                finish();
                return true;
            }

            totaltouch = Math.max(totaltouch, event.getPointerCount());

            // Once a second finger has touched, the drag is dropped and a scrolled frame returns
            // down. ACTION_DOWN is exempt so that a new gesture can reset the count.
            if (totaltouch > 1 && event.getAction() != MotionEvent.ACTION_DOWN) {
                // Ok, i want only a finger on screen
                if (frame.getScrollY() != 0)
                    frame.slideDown();
                return false;
            } else switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    // Positive when the finger moved up. With height 1200, a 450 px upward drag
                    // exceeds 400 and slides up, and a 30 px downward drag past the 20 dp slop
                    // slides down. A smaller drag falls back on the start offset: under 600 slides
                    // down, otherwise up.
                    int dist = (int) (startY - event.getRawY());

                    if (dist > height * 1 / 3)
                        frame.slideUp(500);
                    else if (dist < -tool.dpToPx(20)) // Touch slop in DP
                        frame.slideDown(500);
                    else if (framePosition < height / 2)
                        frame.slideDown();
                    else
                        frame.slideUp(500);
                    return false;

                case MotionEvent.ACTION_DOWN:
                    // Returning false ignores the press when the scroll offset is larger than the
                    // distance from the touch to the frame's bottom edge, or when the action index
                    // is above 1.
                    if (frame.getScrollY() > frame.getHeight() - event.getY() || event.getActionIndex() > 1)
                        return false;

                    totaltouch = event.getPointerCount();
                    framePosition = frame.getScrollY();
                    startY = (int) event.getRawY();
                    height = findViewById(R.id.background).getHeight();
                    lasttime = System.currentTimeMillis();
                    lasty = (int) event.getRawY();
                // There is no break above, so ACTION_DOWN falls through and places the frame at
                // once from the fresh start values, with a zero drag.
                case MotionEvent.ACTION_MOVE:
                    int newposition = framePosition + (int) (startY - event.getRawY());
                    // Clamps the position to the range from 0 to frame height minus maxSlide. With
                    // height 1000 and maxSlide 200 the cap is 800, and a negative result becomes
                    // 0.
                    if (newposition > frame.getHeight() - maxSlide)
                        newposition = frame.getHeight() - maxSlide;

                    if (newposition < 0)
                        newposition = 0;

                    frame.setY(newposition);

                    break;
            }
            return true;
        }
    };

    @Override
    @SuppressLint("InlinedApi")
    protected void createLockscreen() {
        // Built only once per instance and assigned before super.createLockscreen runs. Its
        // callback returns early until the background and back panel views below have been found.
        if (mWallpaperHelper == null) {
            mWallpaperHelper = new WallpaperHelper(getBaseContext()) {
                @Override
                public void setWallpaper(Drawable drawable) {
                    if (mBackground == null || mBackPanel == null)
                        return;

                    mBackground.setBackgroundDrawable(drawable);
                    // Tints the back panel with the stored average wallpaper colour. Pure black,
                    // which is also the default when nothing is stored, is replaced by dark grey.
                    int averageColor = Pref.getInt(BottomSlider.this.getBaseContext(), Pref.KEY_AVERAGECOLOR, Color.BLACK);
                    if (averageColor == Color.BLACK)
                        averageColor = Color.rgb(51, 51, 51);
                    mBackPanel.setBackgroundColor(averageColor);
                }
            };
        }

        super.createLockscreen();

        // frame is still null at this point, so enableSecurity only sets maxSlide and shows the
        // pin pad here. Without security, the drag may reach the full frame height.
        if (securityProtected)
            enableSecurity();
        else
            maxSlide = 0;

        mShowAlarm = Pref.getBoolean(this, Pref.KEY_NEXT_ALARM, true);
        mShowNextEvent = Pref.getBoolean(this, Pref.KEY_SHOW_EVENTS, true);

        frame = (ScrollingLayout) findViewById(R.id.frame);
        mNotificationList = (NotificationList) frame.findViewById(R.id.notificationList);
        frame.setOnTouchListener(onTouchListener); // Set my touch listener
        torch = new Torch();
        torchIndicator = (ImageView) frame.findViewById(R.id.torch);
        if (torch.isLightOn())
            torchIndicator.setImageResource(R.drawable.act_torch_on);
        else
            torchIndicator.setImageResource(R.drawable.act_torch);

        // Render the whole window on a hardware layer
        if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB))
            getDecorView().setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Hiding view if current page = pin
        currentPage = Pages.main;
        if (currentPage != null)
            if (currentPage == Pages.pin)
                frame.setVisibility(View.INVISIBLE);

        mBackground = findViewById(R.id.background);
        mBackPanel = findViewById(R.id.backpanel);
        // Both views start black until the wallpaper helper supplies a drawable and a colour.
        mBackPanel.setBackgroundColor(Color.BLACK);
        mBackground.setBackgroundColor(Color.BLACK);

        setDate();
        // Alarm and event text are loaded off the main thread by AsyncEvents, which onDestroy
        // cancels.
        mAsyncEvents = new AsyncEvents();
        mAsyncEvents.execute();

        gd = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            int MIN_VELOCITY = 1500;

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                    float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                   float velocityY) {
                boolean ret = false;
                int velocity = (int) velocityY;
                float duration;

                // On every fling the threshold is recomputed as a quarter of the device's scaled
                // maximum fling velocity, replacing the starting value of 1500.
                MIN_VELOCITY = ViewConfiguration.get(frame.getContext()).getScaledMaximumFlingVelocity() / 4;

                Log.d(TAG, "Speed: " + velocity + " MIN " + MIN_VELOCITY);

                // A negative velocityY is an upward fling. A fling slower than the threshold in
                // either direction returns false, which leaves the event to the drag code.
                if (velocity < -MIN_VELOCITY) {
                    duration = (frame.getHeight() - frame.getScrollY()) / velocityY;
                    frame.slideUp((int) (duration * 2000));
                    ret = true;
                } else if (velocity > MIN_VELOCITY) {
                    // Duration is the distance divided by the velocity, scaled by 2000: a scroll
                    // offset of 600 at 3000 px/s gives 0.2, so slideDown runs for 400 ms.
                    duration = (frame.getScrollY()) / velocityY;
                    frame.slideDown((int) (duration * 2000));
                    ret = true;
                }

                return ret;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }
        });
        gd.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // While the frame is not fully down, a double tap is consumed without effect; only
                // in the resting position does it turn the screen off.
                if (!frame.isAllDown()) {
                    return true;
                }
                turnOffScreen();
                return false;
            }
        });

        setFitSystemWindow();

        // The ad container is filled only when the AudienceNetwork resource flag is set.
        if (getResources().getBoolean(R.bool.AudienceNetwork)) {
            ViewGroup vg = (ViewGroup) findViewById(R.id.upperContainer);
            AdsProvider adsProvider = new AdsProvider(vg.getContext(), this);
            adsProvider.showNativeAd(vg);
        }
    }

    public void setDate() {
        TextView datetv = (TextView) findViewById(R.id.date);

        // Upper-cases the first character using the default locale. getData must return a
        // non-empty string, because substring(0, 1) throws on an empty one.
        String s = getData();
        String currentDate = s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
        datetv.setText(currentDate);
    }

    @Override
    public void setBattery(int percentage, boolean charging) {

        // The percentage text is set only when the layout has a battery view.
        TextView tv = (TextView) findViewById(R.id.battery);
        if (tv != null)
            tv.setText(percentage + "%");

        Drawable drawable;
        ImageView imgView = (ImageView) findViewById(R.id.battery_icon);
        // The icon switches between the charging and normal drawables; the percentage does not
        // affect it.
        if (charging) {
            drawable = getResources().getDrawable(R.drawable.battery_charging);
        } else {
            drawable = getResources().getDrawable(R.drawable.battery_normal);
        }
        imgView.setImageDrawable(drawable);
    }

    /**
     * In portrait mode or on large screens, pads the background for the status
     * bar and the soft navigation bar, and the back panel for the soft
     * navigation bar
     */
    @Override
    public void setFitSystemWindow() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || getResources().getBoolean(R.bool.is_large_screen)) {
            // Deferred with post so it runs on a later pass of the main thread. The null checks
            // cover a run before the views exist, and windows of type TYPE_SYSTEM_ERROR are
            // skipped.
            frame.post(new Runnable() {
                @Override
                public void run() {
                    if (mBackground == null || mBackPanel == null)
                        return;

                    if (currentWindowParams.type == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR) {
                        return;
                    }

                    // The top gets a fixed 20 dp for the status bar, and the bottom of both views
                    // gets the portrait soft-bar height.
                    mBackground.setPadding(0, tool.dpToPx(20), 0,
                            mSimpleDisplayMetrics.softBarHeightPortrait);
                    mBackPanel.setPadding(0, 0, 0,
                            mSimpleDisplayMetrics.softBarHeightPortrait);
                }
            });
        }
    }

    @Override
    public void enableSecurity() {
        // Touch is blocked for 500 ms, slightly longer than the 400 ms slide down, so a drag
        // cannot interfere with the animation.
        if (frame != null)
            if (!frame.isAllDown()) {
                touchEnabled = false;
                int duration = 400;
                frame.slideDown(duration);
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        touchEnabled = true;
                    }
                }, 500);

            }
        // From now on the drag stops maxSlide pixels short of the frame height.
        maxSlide = getResources().getDimensionPixelSize(R.dimen.maxSlide);

        // The pin pad's parent, not the pad itself, is made visible.
        View v = findViewById(R.id.pin_pad);
        if (v != null)
            ((View) v.getParent()).setVisibility(View.VISIBLE);

    }

    @Override
    public void onWrongPin() {
        frame.slideDown();
        vibrate(100);
        // The post-increment compares the count from before this call, so the recovery view
        // appears once more than three wrong pins were already counted.
        if (wrongPinCount++ > 3)
            findViewById(R.id.recoverPin).setVisibility(View.VISIBLE);
        super.onWrongPin();
    }

    @Override
    public void requestUnlock() {
        // Touch stays off for the length of the 500 ms slide up.
        touchEnabled = false;
        frame.slideUp(500);
        frame.postDelayed(new Runnable() {
            @Override
            public void run() {
                touchEnabled = true;
            }
        }, 500);
    }

    public void onSlideUpFinished() {
        // With security the finished slide does not unlock; without it, reaching the top unlocks.
        if (!securityProtected)
            unlock();
    }

    public void onSlideDownFinished() {
        // Sliding back down discards any partly typed pin.
        clearPin();
    }

    @Override
    public void onScreenOff() {
        super.onScreenOff();
        // Returns the frame to its resting position when the screen turns off.
        frame.slideDown();
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void unlock() {
        Log.v(TAG, "unlock");
        // The next touch that the gesture detector does not consume will finish the activity.
        pexit = true;
        // The light is switched off before leaving, so it is not left on after unlock.
        if (torch.isLightOn()) {
            torch.turnLightOff();
        }

        // With security on Honeycomb or later, mainView fades from opaque to transparent and
        // super.unlock runs only when the fade ends. Otherwise super.unlock runs at once.
        if (securityProtected && tool.atLeast(Build.VERSION_CODES.HONEYCOMB)) {
            ValueAnimator fadeOut = ValueAnimator.ofFloat(1f, 0f);
            fadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (mainView != null) {
                        mainView.setAlpha((float) animation.getAnimatedValue());
                    }
                }
            });
            fadeOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    BottomSlider.super.unlock();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            if (!fadeOut.isRunning())
                fadeOut.start();
        } else
            super.unlock();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        boolean result;

        switch (v.getId()) {
            case R.id.torch:

                // toggleLight returns the new state. Rotation is locked while the light is on and
                // released when it goes off.
                result = torch.toggleLight(this);
                if (result) {
                    ((ImageView) v).setImageResource(R.drawable.act_torch_on);
                    lockRotation();
                } else {
                    ((ImageView) v).setImageResource(R.drawable.act_torch);
                    unlockRotation();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        torch.onDestroy();
        // cancel(true) may interrupt the background load. In that case onCancelled releases the
        // wake lock instead of onPostExecute.
        if (mAsyncEvents != null)
            mAsyncEvents.cancel(true);

        super.onDestroy();
    }

    /**
     * Works in two phases. doInBackground holds a partial wake lock while it reads the next alarm
     * and calendar event into the fields below. onPostExecute, on the main thread, then releases
     * the lock and shows or hides the alarm, event and torch views.
     */
    protected class AsyncEvents extends AsyncTask<Object, Integer, Boolean> {
        private static final String TAG = "AsyncExtra";
        private String nextAlarmString;
        /**
         * Stays empty when events are not shown.
         */
        private String nextEventString = "";
        private PowerManager.WakeLock wl;
        private long startMs;

        public AsyncEvents() {

        }

        @Override
        protected Boolean doInBackground(Object... arg0) {
            startMs = System.currentTimeMillis();

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wl.acquire();

            if (mShowAlarm)
                nextAlarmString = getNextAlarm();

            // mShowNextEvent is cleared here when no calendar is selected, so onPostExecute hides
            // the event line even though a string was built.
            if (mShowNextEvent) {
                CalendarHelper calendarHelper = new CalendarHelper(getBaseContext());
                CalendarHelper.EventInfo nextEvent = calendarHelper.loadNextEvent();

                if (nextEvent != null) {
                    String time;
                    // Uses the event's preformatted time when present, otherwise formats its
                    // timestamp.
                    if (nextEvent.getExpandedTime() != null)
                        time = nextEvent.getExpandedTime();
                    else
                        time = parseTime(new Date(nextEvent.getTime()));

                    nextEventString = time + " - " + nextEvent.getLabel();
                } else
                    nextEventString = getString(R.string.noNewEvent);

                // Disable it, no calendar selected
                if (!calendarHelper.isAnyCalendarSelected())
                    mShowNextEvent = false;

            }

            return true;
        }

        public String getNextAlarm() {
            String nextAlarmString;
            // On Lollipop and later, the next alarm clock is shown as an abbreviated weekday plus
            // a time. When no alarm is scheduled, and on older versions, the system's formatted
            // next-alarm setting is used. That setting may be null or empty, and then the alarm
            // view is hidden.
            if (tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                AlarmManager.AlarmClockInfo nextAlarm = am.getNextAlarmClock();
                if (nextAlarm != null) {
                    Date nextAlarmDate = new Date(nextAlarm.getTriggerTime());
                    nextAlarmString = parseDayOfWeek(nextAlarmDate, true) + parseTime(nextAlarmDate);
                } else
                    nextAlarmString = Settings.System.getString(getContentResolver(),
                            Settings.System.NEXT_ALARM_FORMATTED);
            } else {
                nextAlarmString = Settings.System.getString(getContentResolver(),
                        Settings.System.NEXT_ALARM_FORMATTED);
            }
            return nextAlarmString;
        }

        private String parseDayOfWeek(Date nextAlarmDate, boolean always) {
            String s;
            long now = System.currentTimeMillis();

            // With always false, the weekday is added only for alarms more than 24 hours away: one
            // 30 hours ahead gets a prefix such as "Mon ", and one 5 hours ahead gets none.
            // getNextAlarm passes true, so its text always has the prefix.
            if (always || nextAlarmDate.getTime() - now > TimeUnit.DAYS.toMillis(1)) {
                SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.getDefault());
                s = format.format(nextAlarmDate) + " ";
            } else
                s = "";

            return s;
        }

        @Override
        protected void onCancelled() {
            // wl is null when the task is cancelled before doInBackground acquired it.
            if (wl != null) {
                wl.release();
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // This release pairs with the acquire in doInBackground; if the task is cancelled,
            // onCancelled releases instead.
            wl.release();
            if (result) {
                TextView nextevent = (TextView) findViewById(R.id.nextevent);
                if (nextevent == null)
                    return;

                if (!mShowNextEvent) {
                    nextevent.setVisibility(View.INVISIBLE);
                } else {
                    nextevent.setVisibility(View.VISIBLE);
                    nextevent.setText(nextEventString);
                }

                TextView alarm = (TextView) findViewById(R.id.alarm);

                // Null or empty alarm text hides the view, just as a disabled alarm setting does.
                if (!mShowAlarm || nextAlarmString == null || nextAlarmString.equals("")) {
                    alarm.setVisibility(View.INVISIBLE);
                } else {
                    alarm.setText(nextAlarmString);
                    alarm.setVisibility(View.VISIBLE);
                }

                // With neither line shown, the notification list's top padding drops to zero.
                if (!mShowAlarm && !mShowNextEvent) {
                    // No usefull data to show here, collapse it
                    View not = findViewById(R.id.notificationList);
                    not.setPadding(not.getPaddingLeft(), tool.dpToPx(0),
                            not.getPaddingRight(), not.getPaddingBottom());
                }

                // On devices without a flash, the torch button is removed from the layout
                // entirely.
                if (!Torch.hasFlash(BottomSlider.this))
                    findViewById(R.id.torch).setVisibility(View.GONE);
            } else {
                Log.w(TAG, "failed or not required");
            }

            // Logs the time from the start of doInBackground to this point.
            Log.d(TAG, "Elapsed time: " + (System.currentTimeMillis() - startMs) + "ms");

        }

    }
}
