/*
 * Bridges the status broadcast to a Handler: each received intent's status becomes a message
 * bundle on the handler set through setStatusHandler, so it is handled on that handler's thread.
 */
package app.vpn.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Receives "UPDATE_ACTION" and passes its "vpn_status" on to the status handler.
 */
public class VpnStatusReceiver
extends BroadcastReceiver {

	private Handler statusHandler = null;

	public void setStatusHandler (Handler handler) { this.statusHandler = handler; }

	@Override
	public void onReceive (Context context, Intent intent) {

		// Until a handler is set, broadcasts are dropped.
		if (this.statusHandler == null) { return; }
		final Bundle data = new Bundle ();
		// A missing extra becomes 11, the same default DelayedStart uses.
		data.putInt ("vpn_status", intent.getIntExtra ("vpn_status", 11));
		final Message msg = this.statusHandler.obtainMessage ();
		msg.setData (data);
		this.statusHandler.sendMessage (msg); }

}
