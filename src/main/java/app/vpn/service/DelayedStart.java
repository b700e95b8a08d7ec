/*
 * A Runnable that replaces the splash screen with the settings activity, copying the splash
 * intent's vpn_status extra, or 11 when that extra is missing.
 */
package app.vpn.service;

import android.content.Intent;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;
import jp.co.galsalia.vpnclient.extension.SplashActivity;

public class DelayedStart
implements Runnable {

	private final SplashActivity activity;

	/**
	 * Starts the settings with the splash intent's status, then closes the splash.
	 */
	public DelayedStart (SplashActivity activity) { this.activity = activity; }

	@Override
	public void run () {

		final Intent intent = new Intent (this.activity, SettingsActivity.class);
		intent.putExtra ("vpn_status", this.activity.getIntent ().getIntExtra ("vpn_status", 11));
		this.activity.startActivity (intent);
		// finish follows startActivity, so the splash leaves the back stack and back from the
		// settings screen does not return to it.
		this.activity.finish (); }

}
