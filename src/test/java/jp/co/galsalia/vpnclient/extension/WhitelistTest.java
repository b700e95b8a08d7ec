/*
 * Tests the whitelist screen and its SSID finder. Setup marks the terms as agreed, setup as
 * finished and the location notice as shown, grants the three location permissions, saves one SSID
 * "Home" and opens the whitelist. A saved SSID is a preference key made of HEAD plus the SSID.
 * entries renders the screen's checkboxes as a list with * after each checked title. started
 * empties the queue of started services and returns the last action, so each call sees only what
 * happened since the previous one.
 */
package jp.co.galsalia.vpnclient.extension;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.*;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import jp.co.galsalia.vpnclient.standalone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WhitelistTest {

	/**
	 * A key with this prefix exists for every saved SSID; deleting an SSID removes its key.
	 */
	private static final String HEAD = "whitelist_ssid_key_head_";
	private SharedPreferences prefs;
	private SettingsActivity activity;

	@Before
	public void setUp () {
		AppRun.reset ();
		prefs = AppRun.prefs ();
		prefs.edit ().putBoolean ("init_finished_key", true).putBoolean ("article_agreement_key", true)
				.putBoolean ("location_info_key", true).putBoolean (HEAD + "Home", true).commit ();
		shadowOf (AppRun.app ()).grantPermissions (ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
		activity = AppRun.start ();
		click ("pref_button_whitelist");
		assertTrue (AppRun.screen (activity) instanceof SettingsActivity.WhitelistFragment);
	}

	@Test
	public void whitelistListsAddsAndDeletes () {
		final String delete = "whitelist_catalogue_delete";
		// The saved value of true does not check the entry; a checkbox is checked only by clicking
		// it.
		assertEquals ("[Home]", entries ());
		assertFalse (button (delete).isEnabled ());
		assertNull (add ("Office"));
		assertEquals ("[Home, Office]", entries ());
		assertTrue (prefs.contains (HEAD + "Office"));
		// Adding or deleting an SSID starts the whitelist update service action.
		assertEquals ("action_whitelist_update", started ());
		click (HEAD + "Home");
		assertEquals ("[Home*, Office]", entries ());
		assertTrue (button (delete).isEnabled ());
		button (delete).performClick ();
		AppRun.idle ();
		assertEquals ("[Office]", entries ());
		assertFalse (prefs.contains (HEAD + "Home"));
		assertEquals ("action_whitelist_update", started ());
		assertFalse (button (delete).isEnabled ());
	}

	@Test
	public void addRefusesEmptyAndSavedSsid () {
		// Empty input and an SSID that is already saved are refused, and the list is left
		// unchanged.
		assertEquals (activity.getString (R.string.text_err_empty), add (""));
		assertEquals (activity.getString (R.string.whitelist_add_err_overlap), add ("Home"));
		assertEquals ("[Home]", entries ());
		// getWhitelistSsids returns the full preference keys, prefix included, not bare SSIDs.
		assertEquals ("[" + HEAD + "Home]", ExtService.getWhitelistSsids (activity).toString ());
	}

	@Test
	public void finderListsNewSsidsAndAddsChecked () {
		final String add = "whitelist_catalogue_add";
		prefs.edit ().putBoolean ("whitelist_add_ssid_key_head_Cafe", true).commit ();
		wifi (true, "Cafe", "", "Home", "Cafe", "Park");
		click ("whitelist_find");
		// From the scan of Cafe, "", Home, Cafe and Park, the finder drops the empty name, the
		// saved Home and the duplicate Cafe, which leaves Cafe and Park, both unchecked despite
		// Cafe's stored add key.
		assertEquals ("[Cafe, Park]", entries ());
		// The add button stays disabled until a found SSID is checked.
		assertFalse (button (add).isEnabled ());
		wifi (true, "Cafe", "Bar");
		click ("whitelist_find_renew");
		// Renewing rescans and shows the new results, so Bar appears.
		assertEquals ("[Cafe, Bar]", entries ());
		click ("whitelist_add_ssid_key_head_Bar");
		assertTrue (button (add).isEnabled ());
		// Empties the service queue so the next check sees only the add.
		started ();
		button (add).performClick ();
		AppRun.idle ();
		assertEquals ("action_whitelist_update", started ());
		assertTrue (AppRun.screen (activity) instanceof SettingsActivity.WhitelistFragment);
		// Only the checked Bar is added, Cafe is not saved, and the screen returns to the
		// whitelist.
		assertEquals ("[Bar, Home]", entries ());
		assertFalse (prefs.contains (HEAD + "Cafe"));
	}

	@Test
	public void finderWithWifiOffShowsToast () {
		wifi (false);
		click ("whitelist_find");
		assertEquals (activity.getString (R.string.whitelist_find_tmsg_wifi), ShadowToast.getTextOfLatestToast ());
		// With Wi-Fi off, the finder shows a toast and lists no SSIDs.
		assertEquals ("[]", entries ());
	}

	private void wifi (boolean on, String... ssids) {
		final WifiManager wm = (WifiManager) AppRun.app ().getSystemService (Context.WIFI_SERVICE);
		// Each given name becomes a ScanResult whose only field set is SSID.
		wm.setWifiEnabled (on);
		final List<ScanResult> results = new ArrayList<> ();
		for (String ssid : ssids) {
			final ScanResult r = new ScanResult ();
			r.SSID = ssid;
			results.add (r);
		}
		shadowOf (wm).setScanResults (results);
	}

	private String add (String ssid) {
		final CharSequence error = AppRun.enter ((MyEditTextPreference) fragment ().findPreference ("whitelist_add"), ssid);
		// null means the SSID was accepted.
		return error == null ? null : error.toString ();
	}

	private PreferenceFragment fragment () { return (PreferenceFragment) AppRun.screen (activity); }

	private void click (String key) {
		AppRun.click (activity, key);
		AppRun.idle ();
	}

	private Button button (String key) {
		return ((MyButtonPreference) fragment ().findPreference (key)).button;
	}

	private String entries () {
		final List<String> out = new ArrayList<> ();
		final PreferenceScreen screen = fragment ().getPreferenceScreen ();
		for (int i = 0; i < screen.getPreferenceCount (); i++) {
			final Preference p = screen.getPreference (i);
			// Only checkbox preferences count as entries; buttons and the input field are skipped.
			if (p instanceof CheckBoxPreference) { out.add (p.getTitle () + (((CheckBoxPreference) p).isChecked () ? "*" : "")); }
		}
		return out.toString ();
	}

	private String started () {
		String action = null;
		android.content.Intent intent;
		// Returns null when no service was started since the last call.
		while ((intent = shadowOf (AppRun.app ()).getNextStartedService ()) != null) { action = intent.getAction (); }
		return action;
	}

}
