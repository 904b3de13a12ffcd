/*
 * Passes each set of system window insets to an optional listener before the normal
 * fitSystemWindows handling, so another object can react to the system bar sizes while the layout
 * still applies them as usual.
 */
package fenrelia.locker.notification;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

/**
 * A FrameLayout that reports the window insets it receives to a listener.
 */
public class FrameLayoutPaddingListener extends FrameLayout {
    private FitSystemWindowsListener listener;

    public FrameLayoutPaddingListener(Context context) {
        super(context);
    }

    public void setFitSystemWindowsListener(FitSystemWindowsListener listener) {
        this.listener = listener;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected boolean fitSystemWindows(Rect insets) {
        if (listener != null) {
            // The listener gets a copy, so keeping or changing it leaves the Rect that the
            // framework passes on to super untouched.
            listener.onFitSystemWindows(new Rect(insets));
        }
        return super.fitSystemWindows(insets);
    }

    public interface FitSystemWindowsListener {
        void onFitSystemWindows(Rect insets);
    }
}
