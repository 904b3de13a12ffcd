/*
 * Inflates the notification row layout into itself and animates the row's removal or restoration;
 * the caller supplies what happens once the row is gone.
 */
package fenrelia.locker.notification;

import android.content.Context;
import android.widget.FrameLayout;

import fenrelia.locker.R;

/**
 * A row of the notification list (layout notification_item) that can slide out to the right.
 */
public class NotificationView extends FrameLayout {
    private static final int DISMISS_TIME = 200;

    public NotificationView(Context context) {
        super(context);
        inflate(context, R.layout.notification_item, this);
    }

    /**
     * Slides the row out to the right while fading it, then runs onDismissed.
     */
    public void completeDismiss(Runnable onDismissed) {
        // Moves the row by its width plus any horizontal scroll, so a row already dragged by
        // scrolling still ends fully off screen.
        animate().translationX(getWidth() + getScrollX()).alpha(0).setDuration(DISMISS_TIME)
                .withEndAction(onDismissed);
    }

    /**
     * Puts the row back in place, fully opaque.
     */
    public void cancelDismiss() {
        // Cancelling first stops a running dismiss, so its end action does not run after the row
        // is restored.
        animate().cancel();
        setTranslationX(0);
        scrollTo(0, 0);
        setAlpha(1);
    }
}
