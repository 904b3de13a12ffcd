package fenrelia.locker.bottombar;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Both members have empty bodies, so calling them changes nothing.
 */
public class AdsProvider {
    public AdsProvider(final Context c, BottomSlider bottomSlider) {
    }

    public void showNativeAd(ViewGroup vg) {
    }
}
