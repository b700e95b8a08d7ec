package app.vpn.service;

import android.content.SharedPreferences;

import jp.co.galsalia.vpnclient.extension.PreferenceButton;
import jp.co.galsalia.vpnclient.extension.SettingsActivity;
import jp.co.galsalia.vpnclient.standalone.R;

/**
 * The login button of the general settings: logs in once the location permissions are held; a
 * later grant of request 2000 logs in from onRequestPermissionsResult.
 */
public class LoginButtonListener
implements PreferenceButton.BindListener, PreferenceButton.ClickListener {

	private final SettingsActivity.GeneralFragment fragment;
	private final PreferenceButton button;

	public LoginButtonListener (SettingsActivity.GeneralFragment fragment, PreferenceButton button, SharedPreferences preferences) {

		this.fragment = fragment;
		this.button = button; }

	@Override
	public void onBind () {

		this.button.setButtonText (this.button.getContext ().getString (R.string.setting_login_button));
		this.button.setClickListener (this);
	}

	@Override
	public void onClick () {

		final SettingsActivity activity = SettingsActivity.GeneralFragment.getSettingsActivity (this.fragment);
		if (SettingsActivity.checkPermissions (activity, 2000)) { SettingsActivity.login (activity); }
	}

}
