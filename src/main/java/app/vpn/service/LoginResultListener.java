/*
 * Turns a login status code into a dialog. First it removes the progress dialog. Status 200 stores
 * the VPN switch and init-finished flags and builds an info dialog. Other codes build an error
 * dialog whose text is chosen by the code. Every branch then shows its dialog under the same tag.
 */
package app.vpn.service;

import android.content.SharedPreferences;
import android.os.Build;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;
import jp.co.galsalia.vpnclient.standalone.R;

public class LoginResultListener
implements AdLoginClient.LoginCallback {

	public final SettingsActivity activity;
	public final SharedPreferences preferences;

	public LoginResultListener (SettingsActivity activity, SharedPreferences preferences) {

		this.activity = activity;
		this.preferences = preferences; }

	@Override
	public void onLoginResult(AdLoginClient.LoginInfo response, int status) {
    	SettingsActivity.CommonDialogFragment dialog;
		// The progress dialog goes away before any branch, so it never stays behind the result
		// dialog.
		SettingsActivity.dismissProgressDialog (this.activity);
		switch (status) {
		case 200:
			// Both flags are committed together. SettingsHandler later checks the init-finished
			// flag to decide between the general and main settings.
			final SharedPreferences.Editor editor = this.preferences.edit ();
			editor.putBoolean ("vpn_switch", true);
			editor.putBoolean ("init_finished_key",true);
			editor.commit ();

    		// Devices below API 21 (Lollipop) get the old-system text, and all others get the
    		// new-system text.
    		final int textID = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ?
  					R.string.login_vpn_text_oldsys : R.string.login_vpn_text_newsys;
    		dialog = SettingsActivity.CommonDialogFragment.newInstance (R.string.login_vpn_info_title, textID,
    				R.string.article_close_button);
    		// Only the success dialog gets a callback, so only closing it leads on to the main
    		// settings.
    		SettingsActivity.CommonDialogFragment.attachCallback (dialog, new LoginInfoDialogListener (this));
    		break;

    	// Codes 101 and 300 show the same network error text.
    	case 101:
    		dialog = SettingsActivity.CommonDialogFragment.newInstance (R.string.login_err_title, R.string.login_err_network,
    				R.string.article_close_button);
    		break;

    	// Codes 400 and 401 both mean the account check failed.
    	case 400:
    	case 401:
    		dialog = SettingsActivity.CommonDialogFragment.newInstance (R.string.login_err_title, R.string.login_err_account_failed,
    				R.string.article_close_button);
    		break;

    	case 300:
    		dialog = SettingsActivity.CommonDialogFragment.newInstance (R.string.login_err_title, R.string.login_err_network,
    				R.string.article_close_button);
    		break;

    	case 503:
    		dialog = SettingsActivity.CommonDialogFragment.newInstance (R.string.login_err_title, R.string.login_err_service,
    				R.string.article_close_button);
    		break;

    	// Any code not listed, for example 404, falls back to the generic error text.
    	default:
    		dialog = SettingsActivity.CommonDialogFragment.newInstance (R.string.login_err_title, R.string.login_err_other,
    				R.string.article_close_button);
    		break; }

		// The tag must stay "dialog_tag_common", because LoginInfoDialogListener checks it.
		dialog.show (this.activity.getFragmentManager(), "dialog_tag_common");
	}
}
