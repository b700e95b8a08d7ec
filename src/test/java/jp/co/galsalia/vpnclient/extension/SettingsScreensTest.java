/*
 * Exercises the settings activity's screens without a login server. It covers the first-start
 * terms dialog and the notices that follow it, the main screen's reaction to UPDATE_ACTION status
 * broadcasts, the VPN and logout buttons, the app info pages, the location permission flow and the
 * action bar titles. Each private helper performs one step and then calls AppRun.idle, so
 * assertions see the result of that step. main stores init_finished_key before starting, which
 * makes the activity open on MainFragment as StartTest shows.
 */
package jp.co.galsalia.vpnclient.extension;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static jp.co.galsalia.vpnclient.extension.AppRun.msg;
import static jp.co.galsalia.vpnclient.extension.AppRun.prefs;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import java.util.List;
import jp.co.galsalia.vpnclient.extension.SettingsActivity.*;
import jp.co.galsalia.vpnclient.standalone.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	@Before
	public void before () { AppRun.reset (); }

	@Test
	public void termsMustBeCheckedAndAgreeLeadsToAutostartNotice () {
		// Registers an autostart-manager activity so that, once the terms are agreed, the app
		// shows the autostart notice and can launch that activity.
		shadowOf (AppRun.app ().getPackageManager ()).addActivityIfNotPresent (new ComponentName ("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"));
		final SettingsActivity a = AppRun.start ();
		final AlertDialog terms = dialog (a, "dialog_tag_firstarticle");
		// The agree button stays disabled until the agreement checkbox is ticked.
		assertFalse (terms.getButton (BUTTON_POSITIVE).isEnabled ());
		terms.findViewById (R.id.article_agreement).performClick ();
		assertTrue (terms.getButton (BUTTON_POSITIVE).isEnabled ());
		press (terms, BUTTON_POSITIVE);
		assertTrue (prefs ().getBoolean ("article_agreement_key", false));
		final AlertDialog notice = dialog (a, "dialog_tag_common");
		assertEquals (s (R.string.autostart_manager_text), msg (notice));
		press (notice, BUTTON_POSITIVE);
		assertEquals ("com.asus.mobilemanager", shadowOf (a).getNextStartedActivity ().getComponent ().getPackageName ());
	}

	@Test
	public void termsRefuseClosesAndPackageSaveNoticeOnlyWhileBlockerRuns () {
		SettingsActivity a = AppRun.start ();
		// Refusing the terms finishes the activity.
		press (dialog (a, "dialog_tag_firstarticle"), BUTTON_NEGATIVE);
		assertTrue (a.isFinishing ());
		a = AppRun.start ();
		final AlertDialog terms = dialog (a, "dialog_tag_firstarticle");
		terms.findViewById (R.id.article_agreement).performClick ();
		press (terms, BUTTON_POSITIVE);
		// With no autostart activity registered and no blocker service running, agreeing shows no
		// follow-up notice.
		assertNull (a.getFragmentManager ().findFragmentByTag ("dialog_tag_common"));
		final ActivityManager.RunningServiceInfo blocker = new ActivityManager.RunningServiceInfo ();
		blocker.service = new ComponentName ("jp.co.galsalia.PackeSave", "jp.co.galsalia.PackeSave.Service.NetBlockerService");
		// Reports a service of the checked component as running, so the next start shows the
		// package notice.
		shadowOf (AppRun.app ().getSystemService (ActivityManager.class)).setServices (List.of (blocker));
		a = AppRun.start ();
		assertEquals (s (R.string.packesave_text), msg (dialog (a, "dialog_tag_common")));
	}

	@Test
	public void mainScreenFollowsStatusBroadcasts () {
		final SettingsActivity a = main ();
		final MainFragment m = (MainFragment) AppRun.screen (a);
		assertEquals (s (R.string.vpn_status_disconnect_mobile), m.findPreference ("vpn_status").getSummary ());
		// The VPN button starts out disabled and becomes enabled once a status broadcast arrives.
		assertFalse (m.vpnSwitchPref.button.isEnabled ());
		status (3);
		// SettingsActivity.vpnStatus keeps the last broadcast code.
		assertEquals (3, SettingsActivity.vpnStatus);
		assertEquals (s (R.string.vpn_status_connect), m.findPreference ("vpn_status").getSummary ());
		assertEquals (s (R.string.setting_vpn_button_cutoff), m.vpnSwitchPref.button.getText ().toString ());
		assertTrue (m.vpnSwitchPref.button.isEnabled ());
		status (-1);
		assertEquals (s (R.string.vpn_status_disconnect_err), m.findPreference ("vpn_status").getSummary ());
		assertEquals (s (R.string.setting_vpn_button_connect), m.vpnSwitchPref.button.getText ().toString ());
		// Once setup is no longer marked finished, the next status broadcast, whatever its code,
		// switches the screen to GeneralFragment.
		prefs ().edit ().putBoolean ("init_finished_key", false).commit ();
		status (11);
		assertTrue (AppRun.screen (a) instanceof GeneralFragment);
	}

	@Test
	public void vpnButtonDisconnectsWhenConnectedElseConnects () {
		final SettingsActivity a = main ();
		final MainFragment m = (MainFragment) AppRun.screen (a);
		assertEquals (String.valueOf (m.vpnSwitchPref.getTitle ()), m.vpnSwitchPref.titleView.getText ().toString ());
		AppRun.runServices ();
		status (3);
		// While connected, the button turns vpn_switch off and starts a disconnect request.
		m.vpnSwitchPref.button.performClick ();
		assertFalse (prefs ().getBoolean ("vpn_switch", true));
		assertEquals ("disconnect", shadowOf (AppRun.app ()).peekNextStartedService ().getAction ());
		AppRun.runServices ();
		AppRun.idle ();
		// After the services run, the status becomes 21 and the next click connects again: it sets
		// vpn_switch and starts ExtService with the connect action.
		assertEquals (21, SettingsActivity.vpnStatus);
		m.vpnSwitchPref.button.performClick ();
		assertTrue (prefs ().getBoolean ("vpn_switch", false));
		final Intent start = shadowOf (AppRun.app ()).getNextStartedService ();
		assertEquals (ExtService.class.getName (), start.getComponent ().getClassName ());
		assertEquals ("action_vpn_connect", start.getAction ());
	}

	@Test
	public void logoutClearsSetupDisconnectsAndShowsGeneralSettings () {
		final SettingsActivity a = main ();
		AppRun.runServices ();
		final PreferenceButton logout = (PreferenceButton) ((MainFragment) AppRun.screen (a)).findPreference ("logoutButtons");
		assertEquals (s (R.string.setting_logout_button), logout.button.getText ().toString ());
		// Logout clears the setup flag and vpn_switch, starts a disconnect, and returns to
		// GeneralFragment with an empty back stack.
		logout.button.performClick ();
		AppRun.idle ();
		assertFalse (prefs ().getBoolean ("init_finished_key", true));
		assertFalse (prefs ().getBoolean ("vpn_switch", true));
		assertEquals ("disconnect", shadowOf (AppRun.app ()).getNextStartedService ().getAction ());
		assertTrue (AppRun.screen (a) instanceof GeneralFragment);
		assertEquals (0, a.getFragmentManager ().getBackStackEntryCount ());
	}

	@Test
	public void appInfoShowsVersionTermsLinksAndCopyright () {
		final SettingsActivity a = main ();
		click (a, "pref_button_appinfo");
		assertEquals ("1.0", ((AppInfoFragment) AppRun.screen (a)).findPreference ("pref_info_appver").getSummary ());
		click (a, "pref_info_article");
		final AlertDialog terms = dialog (a, "dialog_tag_article");
		// Opened from app info, the terms dialog is read-only: the agreement checkbox and the
		// refuse button are hidden.
		assertEquals (View.GONE, terms.findViewById (R.id.article_agreement).getVisibility ());
		assertEquals (View.GONE, terms.getButton (BUTTON_NEGATIVE).getVisibility ());
		press (terms, BUTTON_POSITIVE);
		assertNull (a.getFragmentManager ().findFragmentByTag ("dialog_tag_article"));
		click (a, "pref_info_supplier");
		// With no activity able to handle a VIEW intent, the supplier link only shows a toast and
		// starts nothing.
		assertEquals (s (R.string.tmsg_err_no_browser), ShadowToast.getTextOfLatestToast ());
		assertNull (shadowOf (a).getNextStartedActivity ());
		final ResolveInfo browser = new ResolveInfo ();
		browser.activityInfo = new android.content.pm.ActivityInfo ();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Makes a fixed web address resolvable, so the app treats a browser as present and the
		// supplier link then opens its configured address.
		shadowOf (a.getPackageManager ()).addResolveInfoForIntent (new Intent (Intent.ACTION_VIEW, Uri.parse ("http://www.google.co.jp")), browser);
		click (a, "pref_info_supplier");
		assertEquals (Uri.parse ("https://www.example.com/provider"), shadowOf (a).getNextStartedActivity ().getData ());
		click (a, "pref_info_copyrightinfo");
		assertTrue (AppRun.screen (a) instanceof CopyrightFragment);
		assertEquals (2, a.getFragmentManager ().getBackStackEntryCount ());
	}

	@Test
	public void locationPermissionExplainedRequestedAndAnswered () {
		final SettingsActivity a = main ();
		final AlertDialog notice = dialog (a, "dialog_tag_common");
		// The first main-screen start without location permission explains the request and records
		// location_info_key as shown.
		assertEquals (s (R.string.msg_request_permission_initial_r), msg (notice));
		assertTrue (prefs ().getBoolean ("location_info_key", false));
		press (notice, BUTTON_POSITIVE);
		// Request code 3000 comes from the notice, 1000 from the whitelist button; the whitelist
		// opens only after a grant for 1000.
		assertEquals (3000, shadowOf (a).getLastRequestedPermission ().requestCode);
		assertArrayEquals (SettingsActivity.getLocationPermissions (), shadowOf (a).getLastRequestedPermission ().requestedPermissions);
		click (a, "pref_button_whitelist");
		assertEquals (1000, shadowOf (a).getLastRequestedPermission ().requestCode);
		assertTrue (AppRun.screen (a) instanceof MainFragment);
		shadowOf (AppRun.app ()).grantPermissions (SettingsActivity.getLocationPermissions ());
		answer (a, 1000, PackageManager.PERMISSION_GRANTED);
		assertTrue (AppRun.screen (a) instanceof WhitelistFragment);
		for (String p : SettingsActivity.getLocationPermissions ()) { shadowOf (a.getPackageManager ()).setShouldShowRequestPermissionRationale (p, true); }
		// A denial while the rationale can still be shown brings a toast and keeps the activity
		// open.
		answer (a, 3000, PackageManager.PERMISSION_DENIED);
		assertEquals (s (R.string.tmsg_err_request_permission), ShadowToast.getTextOfLatestToast ());
		assertFalse (a.isFinishing ());
		shadowOf (a.getPackageManager ()).setShouldShowRequestPermissionRationale (SettingsActivity.getLocationPermissions ()[0], false);
		prefs ().edit ().putBoolean ("whitelist_ssid_key_head_Home", false).commit ();
		// Once the first permission has no rationale left, with the Home whitelist key stored as
		// false, a denial shows the hide message and finishes the activity.
		answer (a, 3000, PackageManager.PERMISSION_DENIED);
		assertEquals (s (R.string.tmsg_hide_request_permission), ShadowToast.getTextOfLatestToast ());
		assertTrue (a.isFinishing ());
	}

	@Test
	public void titlesFollowScreensAndHomePopsOne () {
		shadowOf (AppRun.app ()).grantPermissions (SettingsActivity.getLocationPermissions ());
		shadowOf (AppRun.app ().getSystemService (WifiManager.class)).setScanResults (new java.util.ArrayList<> ());
		final SettingsActivity a = main ();
		// With the permissions already granted and an empty scan list, the main screen shows the
		// background-location notice instead.
		assertEquals (s (R.string.msg_background_location_use), msg (dialog (a, "dialog_tag_common")));
		title (a, R.string.app_name, false);
		click (a, "pref_button_whitelist");
		title (a, R.string.setting_vpn_whitelist, true);
		click (a, "whitelist_find");
		title (a, R.string.whitelist_add_find, true);
		home (a);
		title (a, R.string.setting_vpn_whitelist, true);
		home (a);
		title (a, R.string.app_name, false);
		click (a, "pref_button_appinfo");
		title (a, R.string.app_info, true);
		click (a, "pref_info_copyrightinfo");
		title (a, R.string.copyright, true);
		home (a);
		title (a, R.string.app_info, true);
		home (a);
		// The second home press from app info returns to the main screen; a third press on the
		// main screen leaves it there.
		home (a);
		assertTrue (AppRun.screen (a) instanceof MainFragment);
		title (a, R.string.app_name, false);
	}

	private static String s (int id) { return AppRun.app ().getString (id); }

	private static SettingsActivity main () {
		prefs ().edit ().putBoolean ("init_finished_key", true).commit ();
		return AppRun.start ();
	}

	/**
	 * Expects the tagged fragment to exist; a missing one throws NullPointerException here rather
	 * than failing an assertion.
	 */
	private static AlertDialog dialog (Activity a, String tag) {
		return (AlertDialog) ((DialogFragment) a.getFragmentManager ().findFragmentByTag (tag)).getDialog ();
	}

	private static void press (AlertDialog d, int which) {
		d.getButton (which).performClick ();
		AppRun.idle ();
	}

	private static void status (int code) {
		AppRun.app ().sendBroadcast (new Intent ("UPDATE_ACTION").putExtra ("vpn_status", code));
		AppRun.idle ();
	}

	private static void click (Activity a, String key) {
		AppRun.click (a, key);
		AppRun.idle ();
	}

	/**
	 * Gives the same result for every requested permission, sized from getLocationPermissions.
	 */
	private static void answer (SettingsActivity a, int code, int result) {
		final String[] p = SettingsActivity.getLocationPermissions ();
		final int[] r = new int[p.length];
		java.util.Arrays.fill (r, result);
		a.onRequestPermissionsResult (code, p, r);
		AppRun.idle ();
	}

	private static void home (Activity a) {
		shadowOf (a).clickMenuItem (android.R.id.home);
		AppRun.idle ();
	}

	/**
	 * up is whether the home-as-up arrow is set: false on the main screen, true on every pushed
	 * screen.
	 */
	private static void title (Activity a, int id, boolean up) {
		final ActionBar bar = a.getActionBar ();
		assertEquals (s (id), bar.getTitle ().toString ());
		assertEquals (up, (bar.getDisplayOptions () & ActionBar.DISPLAY_HOME_AS_UP) != 0);
	}

}
