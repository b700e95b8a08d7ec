/*
 * Handles VPN status messages. Each message's status is stored in the activity's static field,
 * which AdSetListener reads. If the main settings fragment is showing, the handler either swaps it
 * for the general settings, when setup is unfinished, or refreshes the status summary and the VPN
 * button.
 */
package app.vpn.service;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import jp.co.galsalia.vpnclient.extension.SettingsActivity;

/* the handler that receives VPN status messages */
public class SettingsHandler
extends Handler {

	private final SettingsActivity activity;

	public SettingsHandler(SettingsActivity owner) {
		// A Handler built with no arguments binds to the constructing thread's looper, so messages
		// are handled on that thread.
		super ();

		this.activity = owner; }

	@Override
	public void handleMessage (Message msg) {
		// The status is stored before any checks, so it is updated even when no fragment is
		// updated.
		SettingsActivity.vpnStatus = msg.getData ().getInt ("vpn_status");
		final FragmentManager fm = this.activity.getFragmentManager ();
		// Only the fragment in the content container is looked at. Any other fragment leaves the
		// screen unchanged.
		final Fragment curr = fm.findFragmentById (android.R.id.content);

		if (curr instanceof SettingsActivity.MainFragment) {
			/* if the initial setup has not been finished yet, show the
			 * general settings instead */
			final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences (this.activity.getApplicationContext());
			// If the flag is missing, setup counts as unfinished. It becomes true once
			// LoginResultListener sees a 200 login.
			final boolean initDone = prefs.getBoolean ("init_finished_key", false);
			if (!initDone) { fm.beginTransaction ().replace (android.R.id.content, new SettingsActivity.GeneralFragment ()).commit (); }
			else {
				/* update the status display within the main settings */
				SettingsActivity.MainFragment mainFrag = (SettingsActivity.MainFragment) curr;

				PreferenceScreen vpnStatus = (PreferenceScreen) mainFrag.findPreference("vpn_status");
				// The status preference may be absent from the screen, so its summary is updated
				// only when it is found. The button is updated either way.
				if (vpnStatus != null) { SettingsActivity.updateVpnStatusSummary (this.activity, vpnStatus, SettingsActivity.vpnStatus); }
				SettingsActivity.updateVpnButton (this.activity, SettingsActivity.MainFragment.getVpnSwitchPref (mainFrag), SettingsActivity.vpnStatus); } }
	}

}
