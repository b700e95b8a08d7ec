/*
 * Stand-in for the base app's VPN service (not part of this project; no VPN is made here). It
 * takes ExtService's requests and answers them as the base app would: "connect" with status 3,
 * "disconnect" with status 11, "notify" shows or clears the notice, "prepare" needs nothing.
 */
package jp.co.galsalia.vpnclient.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import jp.co.galsalia.vpnclient.extension.ExtService;

public class BaseService extends Service {

	/** id of the connection notice */
	public static final int NOTIFY_ID = 2;

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {

		final String action = (intent == null) ? null : intent.getAction ();
		if ("connect".equals (action)) { answer (3); }
		else if ("disconnect".equals (action)) { answer (11); }
		else if ("notify".equals (action)) {
			final String title = intent.getStringExtra ("title");
			final String message = intent.getStringExtra ("message");
			final NotificationManager manager = getSystemService (NotificationManager.class);
			if (title == null && message == null) { manager.cancel (NOTIFY_ID); }
			else {
				manager.notify (NOTIFY_ID, new Notification.Builder (this, "vpn_state_notify_channel")
						.setSmallIcon (android.R.drawable.stat_sys_warning)
						.setContentTitle (title).setContentText (message).build ()); }
		}
		return START_NOT_STICKY;
	}

	/** Sends ExtService the status code of the request. */
	private void answer (int code) {
		startService (new Intent (this, ExtService.class).setAction ("status").putExtra ("code", code));
	}

	@Override
	public IBinder onBind (Intent intent) { return null; }

}
