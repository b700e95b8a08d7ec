/*
 * Updates a preference's summary to its new value. For the password, it decrypts the value and
 * shows a mask of its length. It also enables the login button once both the user ID and the
 * password are present.
 */
package app.vpn.service;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import app.common.crypto.util.ConfigStrings;
import jp.co.galsalia.vpnclient.extension.PreferenceButton;
import jp.co.galsalia.vpnclient.extension.SettingsActivity;
import jp.co.galsalia.vpnclient.standalone.R;

/**
 * Class to update the summary on a preference change
 */
public final class SummaryUpdater
implements Preference.OnPreferenceChangeListener {

	/*
	 * LISTENER
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {

		// The stored values are read from the default preferences. Since this runs before the new
		// value is saved, they hold the old values.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(preference.getContext().getApplicationContext());

		String val = value.toString ();

		final String userID = prefs.getString("userid_nifty", "");
		final String userPass = prefs.getString("password_nifty", "");

		final PreferenceButton loginButton = (PreferenceButton) (preference.getPreferenceManager()).findPreference ("loginButtons");
        // After a user ID change, the login button is enabled if a password is already stored. An
        // empty ID still enables it.
        if (preference.getKey().equals("userid_nifty") && (loginButton != null) && (userPass.length() > 0)) { loginButton.setEnabled(true); }
        if (preference.getKey().equals("password_nifty")) {
			/* show a masked text of the new password's length */
			val = ConfigStrings.decrypt(val, "ENCRYPTION_KEY_PLACEHOLDER");
			// A decrypted 8-character password becomes an 8-character mask. If decryption returns
			// null, the generic password summary is shown instead.
			if (val != null) { val = SettingsActivity.buildDummyPassword (preference.getContext(), val.length()); }
			else { val = preference.getContext().getString(R.string.password_summary); }

			if ((loginButton != null) && (userID.length() > 0)) { loginButton.setEnabled(true); }
		}

		preference.setSummary(val);
		// Returning true lets the new value be saved.
		return (true); }

}
