package app.vpn.service;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;

/**
 * Dialog callback of the location notice: requests the location permissions (3000); the tag is
 * ignored.
 */
public class PermissionDialogListener
implements DialogCallback {

	private final SettingsActivity.MainFragment fragment;

	public PermissionDialogListener (SettingsActivity.MainFragment fragment) { this.fragment = fragment; }

	@Override
	public void onResult (String tag) { SettingsActivity.checkPermissions (SettingsActivity.MainFragment.getSettingsActivity (this.fragment), 3000); }

}
