package app.vpn.service;

import android.content.SharedPreferences;

import jp.co.galsalia.vpnclient.extension.ExtService;
import jp.co.galsalia.vpnclient.extension.MyButtonPreference;
import jp.co.galsalia.vpnclient.extension.SettingsActivity;
import jp.co.galsalia.vpnclient.standalone.R;

/**
 * The delete button of the whitelist screen: removes every checked saved entry from the
 * preferences and from the screen.
 */
public class WhitelistDeleteListener
implements MyButtonPreference.BindListener, MyButtonPreference.ClickListener {

	private final SettingsActivity.WhitelistFragment fragment;
	private final SharedPreferences preferences;

	public WhitelistDeleteListener (SettingsActivity.WhitelistFragment fragment, SharedPreferences preferences) {

		this.fragment = fragment;
		this.preferences = preferences; }

	@Override
	public void onBound () {

		final MyButtonPreference pref = SettingsActivity.WhitelistFragment.getDeleteButton (this.fragment);
		pref.setClickListener (this);
		pref.setButtonText (pref.getContext ().getString (R.string.whitelist_delete_button));
		SettingsActivity.WhitelistFragment.updateDeleteButton (this.fragment, this.preferences);
	}

	@Override
	public void onPressed () {

		final SettingsActivity activity = SettingsActivity.WhitelistFragment.getSettingsActivity (this.fragment);
		final SharedPreferences.Editor editor = this.preferences.edit ();
		// Saved entries are their checkbox keys, so the check state is read under the same key.
		for (String key : ExtService.getWhitelistSsids (activity)) {
			if (this.preferences.getBoolean (key, false)) {
				editor.remove (key);
				SettingsActivity.WhitelistFragment.setSsidEntry (this.fragment, key, false); } }
		editor.commit ();
		ExtService.startExtService (activity, "action_whitelist_update");
		SettingsActivity.WhitelistFragment.updateDeleteButton (this.fragment, this.preferences);
	}

}
