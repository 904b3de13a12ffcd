/*
 * Animates a panel's vertical scroll between rest (scroll 0) and a raised position taken from the
 * hosting BottomSlider's maxSlide, then reports each finished slide back to that host. A direct
 * setY jump and every new slide cancel the running animator first, so only one animation drives
 * the scroll at a time. A cancelled slide never fires a finish callback.
 */
package fenrelia.locker.bottombar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The lock screen's front panel. It moves by scrolling its content: scroll 0 is all down, scroll
 * getHeight() - maxSlide is as far up as it goes.
 */
public class ScrollingLayout extends FrameLayout {
    private static final int DEFAULT_DURATION = 300;
    /**
     * The slide in progress, kept so that setY or a new slide can cancel it; null until the first
     * slide.
     */
    private ValueAnimator mAnimator;

    public ScrollingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Scrolls the content up by y pixels, stopping any slide. Not View.setY(float).
     */
    public void setY(int y) {
        if (mAnimator != null)
            mAnimator.cancel();
        scrollTo(0, y);
    }

    public boolean isAllDown() {
        return getScrollY() == 0;
    }

    /** Slides up over ms milliseconds (the sign is ignored), then calls onSlideUpFinished. */
    public void slideUp(int ms) {
        // The context must be a BottomSlider, or the cast throws; e.g. height 1200 and maxSlide
        // 400 give a target scroll of 800.
        slideTo(getHeight() - ((BottomSlider) getContext()).maxSlide, ms, true);
    }

    public void slideDown() {
        slideDown(DEFAULT_DURATION);
    }

    /** Slides down over ms milliseconds, then calls onSlideDownFinished. */
    public void slideDown(int ms) {
        slideTo(0, ms, false);
    }

    private void slideTo(int target, int ms, final boolean up) {
        if (mAnimator != null)
            mAnimator.cancel();
        // Starts from the present scroll, so an interrupted slide continues from where it stopped
        // rather than from an end; the absolute value makes a negative duration act like a
        // positive one.
        mAnimator = ValueAnimator.ofInt(getScrollY(), target).setDuration(Math.abs(ms));
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // Set per animator: cancel() calls onAnimationCancel and then onAnimationEnd, so this
            // flag keeps an interrupted slide from calling onSlideUpFinished or
            // onSlideDownFinished.
            boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled)
                    return;
                if (up)
                    ((BottomSlider) getContext()).onSlideUpFinished();
                else
                    ((BottomSlider) getContext()).onSlideDownFinished();
            }
        });
        mAnimator.start();
    }
}
