/*
 * Ties the main fragment's VPN button to the stored vpn_switch flag and to the service. Binding
 * attaches this listener and draws the button from the shared static SettingsActivity.vpnStatus,
 * and a press chooses disconnect or connect from that same value. The flag is committed before
 * each request, so the service sees the user's choice when it acts.
 */
package app.vpn.service;

import android.content.SharedPreferences;

import jp.co.galsalia.vpnclient.extension.ExtService;
import jp.co.galsalia.vpnclient.extension.MyButtonPreference;
import jp.co.galsalia.vpnclient.extension.SettingsActivity;

/**
 * The VPN button of the main settings: shows the button for the current status and connects or
 * disconnects when it is pressed.
 */
public class VpnSwitchListener
implements MyButtonPreference.BindListener, MyButtonPreference.ClickListener {

	private final SettingsActivity.MainFragment fragment;
	private final SharedPreferences preferences;

	public VpnSwitchListener (SettingsActivity.MainFragment fragment, SharedPreferences preferences) {

		this.fragment = fragment;
		this.preferences = preferences; }

	@Override
	public void onBound () {

		final MyButtonPreference pref = SettingsActivity.MainFragment.getVpnSwitchPref (this.fragment);
		pref.setClickListener (this);
		// The button reflects the status last stored statically, not a fresh query, so it can lag
		// until the next status update redraws it.
		SettingsActivity.updateVpnButton (SettingsActivity.MainFragment.getSettingsActivity (this.fragment), pref, SettingsActivity.vpnStatus);
	}

	@Override
	public void onPressed () {

		final SettingsActivity activity = SettingsActivity.MainFragment.getSettingsActivity (this.fragment);
		/* connected (3): disconnect; otherwise connect */
		if (SettingsActivity.vpnStatus == 3) {
			this.preferences.edit ().putBoolean ("vpn_switch", false).commit ();
			activity.disconnectVpn (); }
		else {
			this.preferences.edit ().putBoolean ("vpn_switch", true).commit ();
			// ExtServiceTest shows that a connect with vpn_switch false creates no connector,
			// which is why true is committed first.
			ExtService.startExtService (activity, "action_vpn_connect"); }
	}

}
