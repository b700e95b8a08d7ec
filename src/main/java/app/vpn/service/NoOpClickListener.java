/*
 * A dialog button listener that does nothing, so pressing the button only closes the dialog.
 */
package app.vpn.service;

import android.content.DialogInterface;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;

public class NoOpClickListener
implements DialogInterface.OnClickListener {

	/**
	 * The dialog argument is accepted but not kept.
	 */
	public NoOpClickListener (SettingsActivity.ArticleDialogFragment dialog) { }

	@Override
	public void onClick(DialogInterface d, int whichButton) {
		// NO OP
	}

}
