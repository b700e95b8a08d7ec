/*
 * When a dialog result arrives, starts the stored intent and then shows the package save dialog.
 * The tag is not checked.
 */
package app.vpn.service;

import android.content.Intent;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;

public class StartActivityListener
implements DialogCallback {

	private final SettingsActivity activity;
	private final Intent intent;

	public StartActivityListener (SettingsActivity activity, Intent intent) {
		super ();

		this.activity = activity;
		this.intent = intent; }

	@Override
	public void onResult(String tag) {

		// The activity is started first, and the package save dialog is queued next on this
		// activity.
		this.activity.startActivity (this.intent);
		this.activity.showPackageSaveDialog (); }

}
