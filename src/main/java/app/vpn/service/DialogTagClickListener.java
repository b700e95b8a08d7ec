/*
 * Passes the article dialog's fragment tag to its attached callback when a button is pressed. If
 * no callback is attached, the click does nothing.
 */
package app.vpn.service;

import android.content.DialogInterface;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;

public class DialogTagClickListener
implements  DialogInterface.OnClickListener {

	private final SettingsActivity.ArticleDialogFragment dialog;

	public DialogTagClickListener (SettingsActivity.ArticleDialogFragment dialog) { this.dialog = dialog; }

	@Override
	public void onClick(DialogInterface d, int whichButton) {
		if (SettingsActivity.ArticleDialogFragment.getCallback (this.dialog) != null) {
			// The callback is cast to EditPrefsListener, so any other TagHandler attached here
			// would fail on click.
			final TagHandler handler = SettingsActivity.ArticleDialogFragment.getCallback (this.dialog);
			final String tag = this.dialog.getTag ();
			((EditPrefsListener) handler).onDialogResult (tag); }
	}

}
