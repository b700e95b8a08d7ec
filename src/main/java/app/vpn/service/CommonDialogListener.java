/*
 * Turns a press of any button on a common dialog fragment into a call of that fragment's callback
 * with the fragment's tag. whichButton is ignored, so every button gives the same result, and a
 * dialog without a callback does nothing.
 */
package app.vpn.service;

import android.content.DialogInterface;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;

public class CommonDialogListener
implements DialogInterface.OnClickListener {

	private final SettingsActivity.CommonDialogFragment dialog;

	/**
	 * Hands the dialog's tag to its callback, when there is one.
	 */
	public CommonDialogListener (SettingsActivity.CommonDialogFragment dialog) { this.dialog = dialog; }

	@Override
	public void onClick (DialogInterface d, int whichButton) {

		final DialogCallback callback = SettingsActivity.CommonDialogFragment.getCallback (this.dialog);
		if (callback != null) { callback.onResult (this.dialog.getTag ()); }
	}

}
