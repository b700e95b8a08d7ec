package app.vpn.service;

/**
 * Called with the dialog's tag when a common dialog's button is pressed.
 */
public interface DialogCallback {

	void onResult (String tag);

}
