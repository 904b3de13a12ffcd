/*
 * Listens to accessibility events and turns them into notification broadcasts for the launcher. A
 * window change sends a reset for that package, and a posted notification sends an increase
 * carrying the notification's intent, ticker and view. MusicHelperLegacy can claim either event
 * first and receives every broadcast matching the actions it registered. A preference-backed
 * blacklist filters senders and is reloaded whenever its key changes. The inLibrary resource
 * chooses between an in-process synchronous broadcast and a permission-guarded system broadcast.
 */
package fenrelia.smartlauncher.notifier;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import fenrelia.smartlauncher.library.pref;
import fenrelia.smartlauncher.notifier.library.R;
import fenrelia.smartlauncher.notifier.music.MusicHelperLegacy;

public class AccessService extends AccessibilityService implements SharedPreferences.OnSharedPreferenceChangeListener{
	static final String TAG = "AccessService";
	
	pref.Blacklist blacklist;
	protected MusicHelperLegacy mMusicHelperLegacy;
	
	/**
	 * Registered in onCreate with the helper's own action filter and unregistered in onDestroy, so
	 * mMusicHelperLegacy is already set whenever this runs.
	 */
	BroadcastReceiver br = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			mMusicHelperLegacy.processBrodcasts(intent);
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		final SharedPreferences mSp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Loaded once here; onSharedPreferenceChanged keeps it current instead of rereading it on
		// every event.
		blacklist = new pref.Blacklist(getApplicationContext());
		mSp.registerOnSharedPreferenceChangeListener(this);
		
		// Start music helper and register broadcast
		mMusicHelperLegacy = new MusicHelperLegacy(getApplicationContext());
		IntentFilter intentFilter = new IntentFilter();
		mMusicHelperLegacy.addActions(intentFilter);
			
		registerReceiver(br, intentFilter);
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// Events without a package name are dropped because every broadcast below is keyed by
		// sender.
		if (event.getPackageName() != null) {

			final String sender = event.getPackageName().toString();

			switch (event.getEventType()) {
			case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
				// A window change sends ACTION_RESET for the sender unless the music helper
				// reports it as a dismissed player.
				if (!mMusicHelperLegacy.checkDismissedPlayer(sender)) {
					Intent intenta = new Intent();
					intenta.setAction("fenrelia.smartlauncher.notification");
					intenta.putExtra("action", ACTION_RESET);
					intenta.putExtra("sender", sender);
					// When true, the broadcast stays inside this process and runs its receivers
					// before returning. Otherwise it goes system-wide, and only receivers holding
					// fenrelia.receiveNotifications get it.
					if (getResources().getBoolean(R.bool.inLibrary)) {
						LocalBroadcastManager.getInstance(AccessService.this).sendBroadcastSync(intenta);
					} else {
						sendBroadcast(intenta, "fenrelia.receiveNotifications");
					}
				}
				break;

			case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
				// Music notifications are handled by the helper alone and never counted.
				if (mMusicHelperLegacy.parseNotificationPostedPackagename(sender)) {
					return;
				}
				//messaggi					
				Parcelable parcelable = event.getParcelableData();
				if (parcelable instanceof Notification) {

					if (blacklist.contains(sender)) {
						Log.w(TAG, "Blacklisting notification: " + sender);
						return;
					}

					// Notifications from these packages or from this app are not counted;
					// receivers get a notificationOk broadcast instead.
					if (sender.equals("fenrelia.flowerpro")
							|| sender.equals("fenrelia.flowerfree")
							|| sender.equals(getPackageName())) {
						Intent intent = new Intent(
								"fenrelia.smartlauncher.notificationOk");

						if (getResources().getBoolean(R.bool.inLibrary)) {
							LocalBroadcastManager.getInstance(AccessService.this).sendBroadcastSync(intent);
						} else {
							sendBroadcast(intent,"fenrelia.receiveNotifications");
						}
						return;
					}

					Notification notification = (Notification) parcelable;
					Intent intent = new Intent();
					intent.setAction("fenrelia.smartlauncher.notification");
					intent.putExtra("action", ACTION_INCREASE);
					intent.putExtra("sender", sender);
					// contentIntent, tickerText and contentView are passed as they are, and any of
					// them may be null.
					intent.putExtra("pendingIntent",notification.contentIntent);
					intent.putExtra("message", notification.tickerText);
					intent.putExtra("contentView", notification.contentView);

					if (getResources().getBoolean(R.bool.inLibrary)) {
						LocalBroadcastManager.getInstance(AccessService.this).sendBroadcastSync(intent);
					} else {
						sendBroadcast(intent,"fenrelia.receiveNotifications");
					}
				}
				break;
			}

		}

	}

	/**
	 * Ensures onServiceConnected configures the service only once; onInterrupt clears it so the
	 * next connection applies the configuration again.
	 */
	private boolean isInit = false;

	@Override
	public void onInterrupt() {
		isInit = false;
	}

	@Override
	public void onServiceConnected() {
		if (!isInit) {
			final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
			// Limits delivery to the two event types handled in onAccessibilityEvent.
			info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED
					| AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
			info.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
			setServiceInfo(info);
			isInit = true;
		}
	}

	/**
	 * Codes sent in the "action" extra of fenrelia.smartlauncher.notification broadcasts.
	 */
	static final int ACTION_RESET = 0;
	static final int ACTION_INCREASE = 1;
	static final int ACTION_SET_TO = 2;

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the blacklist key triggers a reload; other preference changes are ignored.
		if (key.equals("KEY_BLACKLIST2")) {
			blacklist.reload();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes both registrations made in onCreate so no receiver or listener remains after the
		// service is gone.
		unregisterReceiver(br);
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
	}
}
