/*
 * Handles clicks on the article dialog's checkbox, enabling or disabling the agree button to match
 * its checked state.
 */
package app.vpn.service;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;

public class DialogCheckClickListener
implements View.OnClickListener {

	private final SettingsActivity.ArticleDialogFragment dialog;
	private final CheckBox checkBox;

	public DialogCheckClickListener (SettingsActivity.ArticleDialogFragment dialog, CheckBox checkBox) {

		this.dialog = dialog;
		this.checkBox = checkBox; }

	@Override
	public void onClick(View v) {
		// The cast requires the fragment's dialog to be an AlertDialog. It is read at click time,
		// so it is the dialog currently shown.
		final AlertDialog alertDialog = (AlertDialog) this.dialog.getDialog ();
		SettingsActivity.ArticleDialogFragment.updateAgreeButton (this.dialog, alertDialog, this.checkBox.isChecked()); }

}
