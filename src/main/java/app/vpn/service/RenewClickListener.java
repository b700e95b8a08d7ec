/*
 * Starts a new Wi-Fi scan through the whitelist find fragment's static scan helper when the
 * preference is clicked, and returns true to mark the click as handled.
 */
package app.vpn.service;

import android.preference.Preference;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;

/**
 * Scans the Wi-Fi networks again on the whitelist find screen.
 */
public class RenewClickListener
implements Preference.OnPreferenceClickListener {

	private final SettingsActivity.WhitelistFindFragment fragment;

	public RenewClickListener (SettingsActivity.WhitelistFindFragment fragment) { this.fragment = fragment; }

	@Override
	public boolean onPreferenceClick (Preference preference) {

		SettingsActivity.WhitelistFindFragment.scan (this.fragment);
		return true; }

}
