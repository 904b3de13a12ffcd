/*
 * A LinearLayout that takes over a touch gesture from its children once the finger has moved right
 * by more than 24 dp from where it went down. Until then, and for any leftward or vertical move,
 * the children keep getting the events.
 */
package fenrelia.locker.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import fenrelia.library.tool;

public class ExtendedLinearLayout extends LinearLayout {

    float startx;

    public ExtendedLinearLayout(Context _context) {
        super(_context);
    }

    public ExtendedLinearLayout(Context _context, AttributeSet attrs) {
        super(_context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                startx = ev.getRawX();
                return false;

            case MotionEvent.ACTION_MOVE:
                // Raw X is screen-relative, so the 24 dp threshold holds even if the layout moves.
                // Returning true hands the rest of the gesture to this layout's onTouchEvent.
                return ev.getRawX() - startx > tool.dpToPx(24);

            default:
                return super.onInterceptTouchEvent(ev);
        }
    }
}
