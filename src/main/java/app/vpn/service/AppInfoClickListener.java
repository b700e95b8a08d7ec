/*
 * Opens a new app information fragment through the owning settings activity when the preference is
 * clicked. It passes false to showFragment and returns true, so the click counts as handled.
 */
package app.vpn.service;

import android.preference.Preference;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;

/**
 * Shows the app information screen, with a back key.
 */
public class AppInfoClickListener
implements Preference.OnPreferenceClickListener {

	private final SettingsActivity.MainFragment fragment;

	public AppInfoClickListener (SettingsActivity.MainFragment fragment) { this.fragment = fragment; }

	@Override
	public boolean onPreferenceClick (Preference preference) {

		SettingsActivity.MainFragment.getSettingsActivity (this.fragment).showFragment (new SettingsActivity.AppInfoFragment (), false);
		return true; }

}
