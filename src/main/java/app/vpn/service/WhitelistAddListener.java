/*
 * Runs the add button on the whitelist find screen. Binding sets the label and listener and lets
 * the fragment refresh the button state. A press walks the SSIDs of the fragment's last scan,
 * turns each checked candidate into a saved whitelist key, commits, asks the service to reload the
 * whitelist and returns to the previous screen.
 */
package app.vpn.service;

import android.content.SharedPreferences;

import java.util.List;

import jp.co.galsalia.vpnclient.extension.ExtService;
import jp.co.galsalia.vpnclient.extension.MyButtonPreference;
import jp.co.galsalia.vpnclient.extension.SettingsActivity;
import jp.co.galsalia.vpnclient.standalone.R;

/**
 * The add button of the whitelist find screen: saves every checked SSID of the last scan to the
 * whitelist and goes back to it.
 */
public class WhitelistAddListener
implements MyButtonPreference.BindListener, MyButtonPreference.ClickListener {

	private final SettingsActivity.WhitelistFindFragment fragment;
	private final SharedPreferences preferences;

	public WhitelistAddListener (SettingsActivity.WhitelistFindFragment fragment, SharedPreferences preferences) {

		this.fragment = fragment;
		this.preferences = preferences; }

	@Override
	public void onBound () {

		final MyButtonPreference pref = SettingsActivity.WhitelistFindFragment.getAddButton (this.fragment);
		pref.setClickListener (this);
		pref.setButtonText (pref.getContext ().getString (R.string.whitelist_add_button));
		SettingsActivity.WhitelistFindFragment.updateAddButton (this.fragment, this.preferences);
	}

	@Override
	public void onPressed () {

		final SettingsActivity activity = SettingsActivity.WhitelistFindFragment.getSettingsActivity (this.fragment);
		// When ssids is null nothing is added, yet the commit, the update request and the return
		// still run.
		final List<String> ssids = this.fragment.ssids;
		final SharedPreferences.Editor editor = this.preferences.edit ();
		if (ssids != null) {
			// Example: a scan with home and cafe where only cafe is checked has
			// whitelist_add_ssid_key_head_cafe true, so whitelist_ssid_key_head_cafe is written as
			// false and home is left alone.
			for (String ssid : ssids) {
				// A checked candidate becomes a saved entry, itself unchecked.
				if (this.preferences.getBoolean ("whitelist_add_ssid_key_head_" + ssid, false)) { editor.putBoolean ("whitelist_ssid_key_head_" + ssid, false); } } }
		editor.commit ();
		// The update request follows the commit so the service reads the new keys; ExtServiceTest
		// shows the whitelist update connecting or disconnecting according to those keys.
		ExtService.startExtService (activity, "action_whitelist_update");
		activity.goBack (this.fragment);
	}

}
