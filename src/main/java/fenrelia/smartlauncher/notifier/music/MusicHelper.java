package fenrelia.smartlauncher.notifier.music;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.view.KeyEvent;

import fenrelia.smartlauncher.notifier.NotificationListener;

/**
 * Lollipop and up: media keys go to the current player's media session, found with the
 * notification listener's access; without a session (or access) as a media button broadcast.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MusicHelper extends AbsMusicHelper {

    public MusicHelper(Context context) {
        super(context);
    }

    @Override
    protected void sendKey(KeyEvent event) {
        MediaController controller = findController();
        if (controller != null) {
            controller.dispatchMediaButtonEvent(event);
        } else {
            sendMediaButtonBroadcast(event);
        }
    }

    /** The active session of the current player, or null. */
    MediaController findController() {
        try {
            MediaSessionManager msm = (MediaSessionManager) mContext.getSystemService(Context.MEDIA_SESSION_SERVICE);
            for (MediaController c : msm.getActiveSessions(new ComponentName(mContext, NotificationListener.class))) {
                if (currentPlayer.equals(c.getPackageName())) return c;
            }
        } catch (SecurityException e) {
            // notification access not granted: no sessions to see
        }
        return null;
    }
}
