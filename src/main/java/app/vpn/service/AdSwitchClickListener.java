package app.vpn.service;

import android.preference.Preference;
import android.preference.SwitchPreference;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;

/**
 * The ad switch from API 21 on: the click has already toggled the switch, and its new state is
 * sent as the ad setting.
 */
public class AdSwitchClickListener
implements Preference.OnPreferenceClickListener {

	private final SettingsActivity.MainFragment fragment;

	public AdSwitchClickListener (SettingsActivity.MainFragment fragment) { this.fragment = fragment; }

	@Override
	public boolean onPreferenceClick (Preference preference) {

		final boolean state = ((SwitchPreference) preference).isChecked ();
		SettingsActivity.MainFragment.getSettingsActivity (this.fragment).setAdSetting (state);
		return true; }

}
