/*
 * After the shared "dialog_tag_common" dialog closes, shows the main settings fragment through the
 * owning LoginResultListener's activity.
 */
package app.vpn.service;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;

public class LoginInfoDialogListener
implements DialogCallback {

	private final LoginResultListener owner;

	public LoginInfoDialogListener (LoginResultListener owner) { this.owner = owner; }

	@Override
	public void onResult (String tag) {

		/* after the login info dialog, show the main settings */
		if (tag.equals ("dialog_tag_common")) { this.owner.activity.showFragment (new SettingsActivity.MainFragment(), true); }
	}

}
