package app.vpn.service;

import android.preference.Preference;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;

/**
 * The ad switch below API 21: a change made by the user is sent as the ad setting; a change made
 * by the app (adStatusUpdated set) only clears the flag.
 */
public class AdSwitchChangeListener
implements Preference.OnPreferenceChangeListener {

	private final SettingsActivity.MainFragment fragment;

	public AdSwitchChangeListener (SettingsActivity.MainFragment fragment) { this.fragment = fragment; }

	@Override
	public boolean onPreferenceChange (Preference preference, Object newValue) {

		final SettingsActivity activity = SettingsActivity.MainFragment.getSettingsActivity (this.fragment);
		if (activity.adStatusUpdated) {
			activity.adStatusUpdated = false;
			return true; }
		activity.setAdSetting ((Boolean) newValue);
		return true; }

}
