/*
 * Reacts to the result of fetching the ad option. On success it sets the switch from adOption. On
 * failure it keeps the stored switch value, shows an error, and schedules the activity's refresh
 * runnable to run again after a minute.
 */
package app.vpn.service;

import android.content.SharedPreferences;
import android.os.Handler;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;
import jp.co.galsalia.vpnclient.standalone.R;

public class AdStatusListener implements AdLoginClient.StatusListener {

	private final SettingsActivity activity;
	private final SharedPreferences preferences;

	public AdStatusListener (SettingsActivity activity, SharedPreferences preferences) {

		this.activity = activity;
		this.preferences = preferences; }

	@Override
	public void onStatusChanged(int adOption, int status) {
		if (status != 200) {
			// If no value has been stored yet, this defaults to true, so the switch shows on after
			// a failed fetch.
			final boolean switchOn = this.preferences.getBoolean ("pref_setting_ad", true);
			SettingsActivity.updateAdSwitch (this.activity, switchOn, R.string.setting_ad_status_get_err);
			/* now create the handler and message for re-fetching after error */
			SettingsActivity.setHandler (this.activity, new Handler());
			// A Handler built without arguments uses the calling thread's looper, so the retry
			// runs on that thread after 60000 ms.
			SettingsActivity.getHandler(this.activity).postDelayed(SettingsActivity.getRefreshRunnable(this.activity), 60000L); } // try it again in a minute.
		else { SettingsActivity.updateAdSwitch (this.activity, adOption == 1, -1); }
	}

}
