package app.vpn.service;

import android.app.FragmentManager;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;

/* a listener that lets the activity update its title on back stack changes */
public class BackStackListener
implements FragmentManager.OnBackStackChangedListener {

	private final SettingsActivity activity;

	/**
	 * Refreshes the activity title after every back stack push or pop.
	 */
	public BackStackListener (SettingsActivity activity) { this.activity = activity; }

	@Override
	public void onBackStackChanged () { SettingsActivity.updateTitle (this.activity); }

}
