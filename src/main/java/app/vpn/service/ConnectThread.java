/*
 * A thread that runs the given target Runnable.
 */
package app.vpn.service;

public class ConnectThread extends Thread {

	public ConnectThread (AdLoginClient.LoginRequestTask connection, Runnable target) {

		super (target);
	}

}
