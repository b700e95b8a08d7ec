/*
 * Puts the logout label and this click handler on a preference button. A click turns off two
 * stored flags, then asks for a disconnect and switches to the general fragment.
 */
package app.vpn.service;

import android.content.SharedPreferences;

import jp.co.galsalia.vpnclient.extension.PreferenceButton;
import jp.co.galsalia.vpnclient.extension.SettingsActivity;
import jp.co.galsalia.vpnclient.standalone.R;

/**
 * The logout button of the main settings: clears the setup and VPN flags, disconnects and shows
 * the general settings without a back key.
 */
public class LogoutButtonListener
implements PreferenceButton.BindListener, PreferenceButton.ClickListener {

	private final SettingsActivity.MainFragment fragment;
	private final PreferenceButton button;
	private final SharedPreferences preferences;

	public LogoutButtonListener (SettingsActivity.MainFragment fragment, PreferenceButton button, SharedPreferences preferences) {

		this.fragment = fragment;
		this.button = button;
		this.preferences = preferences; }

	@Override
	public void onBind () {

		// Label and listener are set on each bind, so a rebuilt button view still reacts to
		// clicks.
		this.button.setButtonText (this.button.getContext ().getString (R.string.setting_logout_button));
		this.button.setClickListener (this);
	}

	@Override
	public void onClick () {

		final SettingsActivity activity = SettingsActivity.MainFragment.getSettingsActivity (this.fragment);
		// commit writes at once, so both flags are already false when the disconnect is requested.
		// In ExtServiceTest, a status of 11 that arrives while vpn_switch is still true starts a
		// new login.
		this.preferences.edit ()
			.putBoolean ("init_finished_key", false)
			.putBoolean ("vpn_switch", false)
			.commit ();
		activity.disconnectVpn ();
		activity.showFragment (new SettingsActivity.GeneralFragment (), true);
	}

}
