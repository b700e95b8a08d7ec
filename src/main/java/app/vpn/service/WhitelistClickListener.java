package app.vpn.service;

import android.preference.Preference;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;

/**
 * Shows the whitelist screen, with a back key, when the location permissions are held; otherwise
 * they are requested (1000) and a grant shows it from onRequestPermissionsResult.
 */
public class WhitelistClickListener
implements Preference.OnPreferenceClickListener {

	private final SettingsActivity.MainFragment fragment;

	public WhitelistClickListener (SettingsActivity.MainFragment fragment) { this.fragment = fragment; }

	@Override
	public boolean onPreferenceClick (Preference preference) {

		final SettingsActivity activity = SettingsActivity.MainFragment.getSettingsActivity (this.fragment);
		if (SettingsActivity.checkPermissions (activity, 1000)) { activity.showFragment (new SettingsActivity.WhitelistFragment (), false); }
		return true; }

}
