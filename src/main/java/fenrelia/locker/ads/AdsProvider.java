package fenrelia.locker.ads;

import android.content.Context;
import android.view.ViewGroup;

import fenrelia.locker.bottombar.BottomSlider;

/**
 * Stand-in for the ad service (no ad network can be reached here): it shows no ad.
 * Both members have empty bodies, so calling them changes nothing.
 */
public class AdsProvider {
    public AdsProvider(final Context c, BottomSlider bottomSlider) {
    }

    public void showNativeAd(ViewGroup vg) {
    }
}
