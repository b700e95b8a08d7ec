/*
 * Checks how the extension service reacts when connectivity broadcasts report a new SSID. It uses
 * the helpers and the shared server field statically imported from ExtServiceTest, and judges each
 * step by the status code broadcast, by ExtService.vpnStatus and by the requests recorded since
 * the last check.
 */
package jp.co.galsalia.vpnclient.extension;

import static jp.co.galsalia.vpnclient.extension.AppRun.app;
import static jp.co.galsalia.vpnclient.extension.AppRun.prefs;
import static jp.co.galsalia.vpnclient.extension.ExtServiceTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.ConnectivityManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {

	@Before public void before () { AppRun.reset (); }

	/**
	 * server is ExtServiceTest's static field, set up by its serve helper.
	 */
	@After public void after () { server.stop (); }

	/** The network changes to ssid (see ExtServiceTest.net) and the system says so. */
	static void change (String ssid) {
		// Only the SSID lookup changes here; the service reacts only after the broadcast is
		// delivered and idle runs.
		net (ssid);
		app ().sendBroadcast (new Intent (ConnectivityManager.CONNECTIVITY_ACTION));
		AppRun.idle ();
	}

	@Test
	public void networkChangesConnectOrDisconnect () throws Exception {
		account (); serve ();
		// The cast selects the String overload of run.
		run ((String) null);
		change ("home");
		AppRun.idle (Duration.ofMillis (300));
		// The first change to "home" creates no connector even after 300 ms; connecting starts
		// only on the repeated report.
		assertNull (ExtService.instance.connector);
		change ("home");
		assertEquals (20, broadcast ());
		AppRun.idle (Duration.ofMillis (300));
		connects ();
		// Marks the VPN as connected so that leaving "home" causes a disconnect.
		ExtService.vpnStatus = 3;
		change ("cafe");
		assertEquals ("disconnect, notify null: null, ", requests ());
		// Reporting the same SSID twice sends nothing more.
		change ("cafe");
		assertEquals ("", requests ());
		change ("");
		assertEquals (21, broadcast ());
		assertEquals ("disconnect, notify null: null, ", requests ());
		// With this key stored as false, "safe" broadcasts 22 and still disconnects.
		prefs ().edit ().putBoolean ("whitelist_ssid_key_head_safe", false).commit ();
		change ("safe");
		assertEquals (22, broadcast ());
		assertEquals (22, ExtService.vpnStatus);
		assertEquals ("disconnect, notify null: null, ", requests ());
		change (null);
		assertEquals (11, broadcast ());
		assertEquals (11, ExtService.vpnStatus);
		assertEquals ("disconnect, notify null: null, ", requests ());
		// Changes the SSID without a connectivity broadcast; screen-on alone is enough to trigger
		// the reconnect within one second.
		net ("home");
		app ().sendBroadcast (new Intent (Intent.ACTION_SCREEN_ON));
		AppRun.idle (Duration.ofSeconds (1));
		connects ();
	}
}
