/*
 * Opens a new whitelist find fragment through the activity that owns the whitelist fragment when
 * the preference is clicked. It passes false to showFragment and returns true, so the click counts
 * as handled.
 */
package app.vpn.service;

import android.preference.Preference;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;

/**
 * Shows the whitelist find screen, with a back key.
 */
public class WhitelistFindClickListener
implements Preference.OnPreferenceClickListener {

	private final SettingsActivity.WhitelistFragment fragment;

	public WhitelistFindClickListener (SettingsActivity.WhitelistFragment fragment) { this.fragment = fragment; }

	@Override
	public boolean onPreferenceClick (Preference preference) {

		SettingsActivity.WhitelistFragment.getSettingsActivity (this.fragment).showFragment (new SettingsActivity.WhitelistFindFragment (), false);
		return true; }

}
