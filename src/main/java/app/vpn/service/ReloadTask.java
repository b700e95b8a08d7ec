/*
 * Runs the activity's ad-option fetch, so the fetch can be posted to a Handler as a Runnable.
 */
package app.vpn.service;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;

public class ReloadTask
implements Runnable {

	private final SettingsActivity activity;

	public ReloadTask (SettingsActivity activity) { this.activity = activity; }

	@Override
	public void run() { this.activity.fetchAdOptions (); }
}
