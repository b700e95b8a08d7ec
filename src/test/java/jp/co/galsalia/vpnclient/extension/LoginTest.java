/*
 * Tests the account entry screen and the login flow against a stub login server. The server
 * listens on port 443 and holds one account, and each test starts it fresh and stops it
 * afterwards. The helpers chain together: signIn fills both entries and presses the login button,
 * result waits for the common dialog that carries the outcome, close presses its OK button and
 * returns the text, and retry presses login again before closing. Before each start, the
 * terms-agreement key that the terms dialog writes in SettingsScreensTest is already set.
 */
package jp.co.galsalia.vpnclient.extension;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static jp.co.galsalia.vpnclient.extension.AppRun.click;
import static jp.co.galsalia.vpnclient.extension.AppRun.enter;
import static jp.co.galsalia.vpnclient.extension.AppRun.msg;
import static jp.co.galsalia.vpnclient.extension.AppRun.prefs;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import app.common.crypto.util.ConfigStrings;
import java.time.Duration;
import java.util.List;
import jp.co.galsalia.vpnclient.extension.SettingsActivity.*;
import jp.co.galsalia.vpnclient.standalone.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import stub.loginserver.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Shared by every test and replaced in before; loginFailuresShowTheirErrors stops it mid-test,
	 * and after stops it again.
	 */
	private LoginServer server;

	@Before
	public void before () {
		AppRun.reset ();
		server = LoginServer.start (443);
		// The first two values are the login id and password the screen sends; the tests never
		// read the last three back.
		server.addAccount ("user1", "secret", "vpn1", "vpnpw", "cert");
		prefs ().edit ().putBoolean ("article_agreement_key", true).commit ();
	}

	@After
	public void after () { server.stop (); }

	@Test
	public void accountEntriesCheckedStoredEncryptedAndEnableLogin () {
		final SettingsActivity a = AppRun.start ();
		final PreferenceFragment g = (PreferenceFragment) AppRun.screen (a);
		final MyEditTextPreference id = (MyEditTextPreference) g.findPreference ("userid_nifty");
		final MyEditTextPreference pw = (MyEditTextPreference) g.findPreference ("password_nifty");
		// The login button stays disabled until both the id and the password entries hold accepted
		// values.
		assertFalse (g.findPreference ("loginButtons").isEnabled ());
		// enter returns the validation error text, or null when the value is accepted; an empty id
		// and one holding a non-ASCII character such as é are both refused.
		assertEquals (s (R.string.text_err_empty), enter (id, "").toString ());
		assertEquals (s (R.string.text_err_multibyte), enter (id, "us\u00e9r").toString ());
		assertNull (enter (id, "user1"));
		assertEquals ("user1", id.getSummary ());
		assertFalse (g.findPreference ("loginButtons").isEnabled ());
		assertNull (enter (pw, "secret"));
		// The preference holds ciphertext rather than the typed password, and decrypting it with
		// the key gives the original back.
		final String stored = prefs ().getString ("password_nifty", "");
		assertNotEquals ("secret", stored);
		assertEquals ("secret", ConfigStrings.decrypt (stored, "ENCRYPTION_KEY_PLACEHOLDER"));
		// The password is never echoed; its summary is a row of asterisks.
		assertEquals ("******", pw.getSummary ());
		assertTrue (g.findPreference ("loginButtons").isEnabled ());
	}

	@Test
	public void loginAfterPermissionGrantShowsMainScreen () {
		// With granted false, pressing login first asks for location permission with request code
		// 2000 and shows no progress dialog until the answer arrives.
		final SettingsActivity a = signIn ("user1", "secret", false);
		assertEquals (2000, shadowOf (a).getLastRequestedPermission ().requestCode);
		assertNull (a.getFragmentManager ().findFragmentByTag ("dialog_tag_progress"));
		shadowOf (AppRun.app ()).grantPermissions (SettingsActivity.getLocationPermissions ());
		// Feeds the answer by hand; 0 is PERMISSION_GRANTED for each requested entry.
		a.onRequestPermissionsResult (2000, SettingsActivity.getLocationPermissions (), new int[] {0, 0, 0});
		// Runs the queued fragment transaction so the progress dialog is actually showing before
		// it is checked.
		a.getFragmentManager ().executePendingTransactions ();
		final Dialog progress = ShadowDialog.getLatestDialog ();
		assertTrue (progress.isShowing ());
		assertEquals (s (R.string.login_process), shadowOf ((ProgressDialog) progress).getMessage ().toString ());
		// Once the server answers, the result dialog appears, the progress fragment is removed and
		// its dialog is dismissed.
		final AlertDialog info = result (a);
		assertNull (a.getFragmentManager ().findFragmentByTag ("dialog_tag_progress"));
		assertFalse (progress.isShowing ());
		// A successful login marks setup as finished and turns the VPN switch on.
		assertTrue (prefs ().getBoolean ("init_finished_key", false));
		assertTrue (prefs ().getBoolean ("vpn_switch", false));
		assertEquals (s (R.string.login_vpn_text_newsys), msg (info));
		info.getButton (BUTTON_POSITIVE).performClick ();
		AppRun.idle ();
		// Confirming the success dialog replaces the screen with MainFragment and leaves no back
		// stack entry to return to.
		assertTrue (AppRun.screen (a) instanceof MainFragment);
		assertEquals (0, a.getFragmentManager ().getBackStackEntryCount ());
	}

	@Test
	public void loginDigestKeepsLeadingZero () {
		server.addAccount ("user2", "secret3", "vpn2", "vpnpw", "cert");
		// Signs in with a second account and expects the same success text as the first account.
		assertEquals (s (R.string.login_vpn_text_newsys), msg (result (signIn ("user2", "secret3", true))));
	}

	@Test
	public void loginFailuresShowTheirErrors () {
		final SettingsActivity a = signIn ("user1", "wrong", true);
		// A wrong password is reported as an account failure.
		assertEquals (s (R.string.login_err_account_failed), close (a));
		// answerWith makes the stub reply with the given HTTP status: 503 maps to the service
		// error, 500 to the generic error, and a stopped server to the network error.
		server.answerWith (503);
		assertEquals (s (R.string.login_err_service), retry (a));
		server.answerWith (500);
		assertEquals (s (R.string.login_err_other), retry (a));
		server.stop ();
		assertEquals (s (R.string.login_err_network), retry (a));
		// With the stored id cleared, pressing login shows no progress dialog and reports the
		// account error at once.
		prefs ().edit ().putString ("userid_nifty", "").commit ();
		button (a).performClick ();
		AppRun.idle ();
		assertNull (a.getFragmentManager ().findFragmentByTag ("dialog_tag_progress"));
		assertEquals (s (R.string.login_err_account_failed), close (a));
	}

	@Test
	public void adSwitchReadsAndSendsTheOption () {
		final SettingsActivity a = signIn ("user1", "secret", true);
		result (a).getButton (BUTTON_POSITIVE).performClick ();
		AppRun.idle ();
		final SwitchPreference ad = (SwitchPreference) ((MainFragment) AppRun.screen (a)).findPreference ("pref_setting_ad");
		// The ad switch is disabled while its option loads from the server, so the test waits for
		// it to become enabled before reading it.
		AppRun.await (ad::isEnabled);
		assertTrue (ad.isChecked ());
		assertEquals (s (R.string.setting_ad_summary), ad.getSummary ());
		// Status 3 is the code the main screen shows as connected, so changing the option must
		// also cycle the VPN.
		AppRun.app ().sendBroadcast (new Intent ("UPDATE_ACTION").putExtra ("vpn_status", 3));
		AppRun.idle ();
		click (a, "pref_setting_ad");
		// While the new value is being sent, the summary shows the in-progress text.
		assertEquals (s (R.string.setting_ad_status_setting), ad.getSummary ());
		AppRun.await (ad::isEnabled);
		assertFalse (ad.isChecked ());
		assertEquals (s (R.string.setting_ad_summary), ad.getSummary ());
		// The change turns vpn_switch off and starts a disconnect; after 300 ms a connect request
		// is the last started service and vpn_switch is back on.
		assertFalse (prefs ().getBoolean ("vpn_switch", true));
		AppRun.idle (Duration.ofMillis (300));
		assertTrue (shadowOf (AppRun.app ()).getAllStartedServices ().stream ().anyMatch (i -> "disconnect".equals (i.getAction ())));
		AppRun.await (() -> { final List<Intent> l = shadowOf (AppRun.app ()).getAllStartedServices (); return "action_vpn_connect".equals (l.get (l.size () - 1).getAction ()); });
		assertTrue (prefs ().getBoolean ("vpn_switch", false));
		// If sending fails with 503, the switch keeps its previous unchecked state and shows the
		// set error.
		server.answerWith (503);
		click (a, "pref_setting_ad");
		AppRun.await (ad::isEnabled);
		assertFalse (ad.isChecked ());
		assertEquals (s (R.string.setting_ad_status_set_err), ad.getSummary ());
		// Leaving for app info and coming back makes the main screen read the option again, and
		// with 503 still set it shows the get error.
		click (a, "pref_button_appinfo");
		AppRun.idle ();
		shadowOf (a).clickMenuItem (android.R.id.home);
		AppRun.idle ();
		AppRun.await (() -> s (R.string.setting_ad_status_get_err).equals (ad.getSummary ()));
		// After answerWith(0) and sixty idle seconds, a later read succeeds and shows the
		// unchecked option with the normal summary.
		server.answerWith (0);
		AppRun.idle (Duration.ofSeconds (60));
		AppRun.await (ad::isEnabled);
		assertFalse (ad.isChecked ());
		assertEquals (s (R.string.setting_ad_summary), ad.getSummary ());
	}

	private static String s (int id) { return AppRun.app ().getString (id); }

	/**
	 * granted pre-grants the location permissions so the login goes straight to the server without
	 * a permission request.
	 */
	private static SettingsActivity signIn (String id, String password, boolean granted) {
		if (granted) { shadowOf (AppRun.app ()).grantPermissions (SettingsActivity.getLocationPermissions ()); }
		final SettingsActivity a = AppRun.start ();
		ReflectionHelpers.setField (a.getResources (), "mClassLoader", Resources.class.getClassLoader ());
		ReflectionHelpers.setField (a.getResources (), "mDrawableInflater", null);
		final PreferenceFragment g = (PreferenceFragment) AppRun.screen (a);
		enter ((MyEditTextPreference) g.findPreference ("userid_nifty"), id);
		enter ((MyEditTextPreference) g.findPreference ("password_nifty"), password);
		button (a).performClick ();
		AppRun.idle ();
		return a;
	}

	private static android.widget.Button button (SettingsActivity a) {
		// The clickable widget is the button field that PreferenceButton exposes, not the
		// preference itself.
		return ((PreferenceButton) ((PreferenceFragment) AppRun.screen (a)).findPreference ("loginButtons")).button;
	}

	/**
	 * Waits until the common dialog fragment has been added, then returns its dialog; this is
	 * where the outcome of any login attempt appears.
	 */
	private static AlertDialog result (SettingsActivity a) {
		final FragmentManager fm = a.getFragmentManager ();
		AppRun.await (() -> fm.findFragmentByTag ("dialog_tag_common") != null);
		return (AlertDialog) ((DialogFragment) fm.findFragmentByTag ("dialog_tag_common")).getDialog ();
	}

	/**
	 * Reads the message only after dismissing the dialog, which leaves the screen ready for the
	 * next attempt.
	 */
	private static String close (SettingsActivity a) {
		final AlertDialog d = result (a);
		d.getButton (BUTTON_POSITIVE).performClick ();
		AppRun.idle ();
		return msg (d);
	}

	/**
	 * Reuses the entries already stored by signIn, so only the server's answer changes between
	 * calls.
	 */
	private static String retry (SettingsActivity a) {
		button (a).performClick ();
		AppRun.idle ();
		return close (a);
	}

}
