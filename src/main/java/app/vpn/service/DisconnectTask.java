/*
 * Closes the login task's connection and then clears the field that held it.
 */
package app.vpn.service;

public class DisconnectTask
implements Runnable {

	private final AdLoginClient.LoginRequestTask connection;

	public DisconnectTask (AdLoginClient.LoginRequestTask connection) {

		this.connection = connection;
	}

	@Override
	public void run() {
		this.connection.connection.disconnect();
		// Setting the field to null marks the connection as gone for later readers.
		this.connection.connection = null;
	}
}
