/*
 * Finishes the restart that AdSetListener schedules: it turns the VPN switch back on and asks the
 * service to connect.
 */
package app.vpn.service;

import jp.co.galsalia.vpnclient.extension.ExtService;

public class ReconnectTask
implements Runnable {

	private final AdSetListener parent;

	public ReconnectTask (AdSetListener parent) { this.parent = parent; }

	@Override
	public void run() {

		// The switch is committed as true before the service starts, so the service sees it
		// enabled.
		this.parent.preferences.edit ().putBoolean ("vpn_switch", true).commit ();
		ExtService.startExtService (this.parent.activity, "action_vpn_connect"); }
}
