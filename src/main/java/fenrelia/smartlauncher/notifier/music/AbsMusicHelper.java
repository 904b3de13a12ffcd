package fenrelia.smartlauncher.notifier.music;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

/**
 * Tracks the current music player (the last player that posted a notification) and forwards the
 * play/pause, next and previous command broadcasts to it as media key presses.
 */
public abstract class AbsMusicHelper {
    public static final String ACTION_PLAYPAUSE = "fenrelia.smartlauncher.music.PLAYPAUSE";
    public static final String ACTION_NEXT = "fenrelia.smartlauncher.music.NEXT";
    public static final String ACTION_PREVIOUS = "fenrelia.smartlauncher.music.PREVIOUS";

    protected final Context mContext;
    /** package of the current player, null when none */
    protected String currentPlayer;

    public AbsMusicHelper(Context context) {
        mContext = context;
    }

    /** Adds the player command actions to the filter. */
    public void addActions(IntentFilter filter) {
        filter.addAction(ACTION_PLAYPAUSE);
        filter.addAction(ACTION_NEXT);
        filter.addAction(ACTION_PREVIOUS);
    }

    /** Performs a player command on the current player; other actions and no player: nothing. */
    public void processBrodcasts(Intent intent) {
        int keyCode;
        switch (String.valueOf(intent.getAction())) {
            case ACTION_PLAYPAUSE:
                keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                break;
            case ACTION_NEXT:
                keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                break;
            case ACTION_PREVIOUS:
                keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                break;
            default:
                return;
        }
        if (currentPlayer == null) return;
        sendKey(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        sendKey(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Delivers one media key event to the current player. */
    protected abstract void sendKey(KeyEvent event);

    /** Sends the key as a media button broadcast to the current player's package. */
    protected void sendMediaButtonBroadcast(KeyEvent event) {
        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setPackage(currentPlayer).putExtra(Intent.EXTRA_KEY_EVENT, event));
    }

    /**
     * True when the package is a music player (it has a media button receiver); it then becomes
     * the current player.
     */
    public boolean parseNotificationPostedPackagename(String packagename) {
        Intent mediaButton = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(packagename);
        if (mContext.getPackageManager().queryBroadcastReceivers(mediaButton, 0).isEmpty()) {
            return false;
        }
        currentPlayer = packagename;
        return true;
    }

    /** True when the package is the current player, which is then dropped. */
    public boolean checkDismissedPlayer(String packagename) {
        if (currentPlayer == null || !currentPlayer.equals(packagename)) return false;
        currentPlayer = null;
        return true;
    }
}
