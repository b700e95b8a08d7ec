/*
 * Reacts to the result of setting the ad option. On failure it turns the switch back and shows an
 * error. On success it confirms the switch and, if the VPN is up, restarts the connection through
 * ReconnectTask.
 */
package app.vpn.service;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;
import jp.co.galsalia.vpnclient.standalone.R;

public class AdSetListener implements AdLoginClient.StatusListener {

	public final SettingsActivity activity;
	public final boolean keepSwitch;
	public final SharedPreferences preferences;

	public AdSetListener (SettingsActivity activity, boolean keepSwitch, SharedPreferences preferences) {

		this.activity = activity;
		this.keepSwitch = keepSwitch;
		this.preferences = preferences; }

	@Override
	public void onStatusChanged(int adOption, int status) {

		// Any status other than 200 counts as a failure, so the switch is shown in the opposite
		// state of keepSwitch, with the set-error text.
		if (status != 200) { SettingsActivity.updateAdSwitch (this.activity, !this.keepSwitch, R.string.setting_ad_status_set_err); }
		else {
			// A message id of -1 is passed on success, so no error text goes with the update.
			SettingsActivity.updateAdSwitch (this.activity, this.keepSwitch, -1);
			/* when the VPN is connected, disconnect it and connect again
			 * shortly afterwards */
			if (SettingsActivity.vpnStatus == 3) {
				// commit() writes the switch synchronously, so the stored value is already false
				// before the disconnect.
				this.preferences.edit ().putBoolean ("vpn_switch", false).commit ();
				this.activity.disconnectVpn ();
				final HandlerThread thread = new HandlerThread ("re-connect");
				thread.start ();
				// ReconnectTask runs on the new background looper about 300 ms later. It sets the
				// switch back to true and starts the connect action.
				new Handler (thread.getLooper ()).postDelayed (new ReconnectTask (this), 300L); } }
	}

}
