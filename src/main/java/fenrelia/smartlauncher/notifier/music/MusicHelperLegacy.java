package fenrelia.smartlauncher.notifier.music;

import android.content.Context;
import android.view.KeyEvent;

/** Before Lollipop: media keys reach the player as media button broadcasts to its package. */
public class MusicHelperLegacy extends AbsMusicHelper {

    public MusicHelperLegacy(Context context) {
        super(context);
    }

    @Override
    protected void sendKey(KeyEvent event) {
        sendMediaButtonBroadcast(event);
    }
}
