/*
 * Adds no behaviour to CheckBoxPreference; the two constructors let it be created in code or
 * inflated from preference XML.
 */
package fenrelia.locker.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * The standalone on/off entry; a CheckBoxPreference so it can be handled as one.
 */
public class SwitchPreference extends CheckBoxPreference {
    public SwitchPreference(Context context) {
        super(context);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
