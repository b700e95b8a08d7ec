/*
 * Handles dialog results by tag. Only the first-article tag has an effect: it records the
 * agreement and moves on to the autostart dialog.
 */
package app.vpn.service;

import android.content.SharedPreferences;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;

public class EditPrefsListener
implements TagHandler {

	private final SettingsActivity activity;
	private final SharedPreferences preferences;

	public EditPrefsListener (SettingsActivity activity, SharedPreferences preferences) {

		this.activity = activity;
		this.preferences = preferences; }

	public void onDialogResult (String tag) {

		/* when the first article dialog was confirmed, store that agreement
		 * and continue */
		if (tag.equals ("dialog_tag_firstarticle")) {
			// The write is committed before the next dialog is shown, so the agreement is already
			// stored. Any other tag is ignored.
			this.preferences.edit ().putBoolean ("article_agreement_key", true).commit ();
			this.activity.showAutostartDialog (); }
	}

}
