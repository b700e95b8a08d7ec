/*
 * Closes the host activity when its dialog button is pressed, so the screen ends along with the
 * dialog.
 */
package app.vpn.service;

import android.content.DialogInterface;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;

public class DialogFinishClickListener
implements DialogInterface.OnClickListener {

	private final SettingsActivity.ArticleDialogFragment dialog;

	public DialogFinishClickListener (SettingsActivity.ArticleDialogFragment dialog) { this.dialog = dialog; }

	@Override
	public void onClick(DialogInterface d, int whichButton) { this.dialog.getActivity ().finish (); }

}
