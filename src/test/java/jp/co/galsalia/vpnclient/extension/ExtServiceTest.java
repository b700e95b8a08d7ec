/*
 * Drives the extension service under Robolectric through its start actions and BaseService's
 * status answers, and checks stored preferences, the requests the service sends, its notifications
 * and its UPDATE_ACTION broadcasts. Helpers set the network, store a finished set-up with an
 * encrypted password, run a stub login server, and either build the service or feed an intent to
 * the running instance, so calls within one test share a single instance. Started-service requests
 * pile up in the shadow application until requests or connects takes them, so each check sees only
 * what was asked since the last one.
 */
package jp.co.galsalia.vpnclient.extension;

import static jp.co.galsalia.vpnclient.extension.AppRun.app;
import static jp.co.galsalia.vpnclient.extension.AppRun.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.co.galsalia.vpnclient.standalone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import stub.loginserver.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class ExtServiceTest {

	/**
	 * Static so after can stop whatever server a test started; it stays null in tests that never
	 * call serve.
	 */
	static LoginServer server;

	@Before public void before () { AppRun.reset (); }

	@After public void after () { if (server != null) { server.stop (); server = null; } }

	/** Network: null none, "" mobile, else Wi-Fi with that SSID. */
	static void net (String ssid) {
		// The Wi-Fi info is set in every case, with the text "null" for a null SSID through
		// String.valueOf, so only the active network type separates mobile and no network from
		// Wi-Fi.
		shadowOf (app ().getSystemService (ConnectivityManager.class)).setActiveNetworkInfo (ssid == null ? null : ShadowNetworkInfo.newInstance (
				NetworkInfo.DetailedState.CONNECTED, ssid.isEmpty () ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		final WifiInfo info = ShadowWifiInfo.newInstance ();
		shadowOf (info).setSSID (String.valueOf (ssid));
		shadowOf (app ().getSystemService (WifiManager.class)).setConnectionInfo (info);
	}

	/** Set-up done: user "user", password "secret" stored encrypted as MyEditTextPreference does. */
	static void account () throws Exception {
		// Encrypts the way ConfigStrings.decrypt reverses: AES/ECB with PKCS5 padding, a key from
		// the MD5 digest of the key string, and Base64 without line breaks.
		final Cipher c = Cipher.getInstance ("AES/ECB/PKCS5Padding");
		c.init (Cipher.ENCRYPT_MODE, new SecretKeySpec (MessageDigest.getInstance ("MD5").digest ("ENCRYPTION_KEY_PLACEHOLDER".getBytes ()), "AES"));
		prefs ().edit ().putString ("userid_nifty", "user").putString ("password_nifty", Base64.encodeToString (c.doFinal ("secret".getBytes ()), Base64.NO_WRAP))
				.putBoolean ("init_finished_key", true).commit ();
	}

	/**
	 * The account maps user and secret to the VPN credentials vpn1, vpnpass and CERT, which
	 * connectOnWifi expects to find in the connect request.
	 */
	static void serve () {
		server = LoginServer.start (443);
		server.addAccount ("user", "secret", "vpn1", "vpnpass", "CERT");
	}

	/** Starts ExtService with the intent as the system does, leaving its requests to BaseService untaken. */
	static ExtService run (Intent intent) {
		// The first call builds and starts the service so ExtService.instance is set; later calls
		// go to that instance, keeping its state within a test.
		if (ExtService.instance == null) { Robolectric.buildService (ExtService.class, intent).create ().startCommand (0, 1); }
		else { ExtService.instance.onStartCommand (intent, 0, 1); }
		return ExtService.instance;
	}

	static ExtService run (String action) { return run (new Intent (app (), ExtService.class).setAction (action)); }

	/** BaseService's status answer. */
	static void status (int code) { run (new Intent (app (), ExtService.class).setAction ("status").putExtra ("code", code)); }

	/** Actions of the requests made so far (taken). */
	static String requests () {
		// Draining getNextStartedService consumes the requests, so a second call returns only
		// newer ones. An intent with a title extra adds "title: message", which reads "notify
		// null: null, " when both values are null.
		String out = "";
		Intent i;
		while ((i = shadowOf (app ()).getNextStartedService ()) != null) {
			out += i.getAction () + (i.hasExtra ("title") ? " " + i.getStringExtra ("title") + ": " + i.getStringExtra ("message") : "") + ", ";
		}
		return out;
	}

	/** Waits for the login's "connect" request and takes it. */
	static Intent connects () {
		// The login answers on a background task, so the main looper is idled until a request is
		// queued; if the first request is not connect, the test fails.
		AppRun.await (() -> shadowOf (app ()).peekNextStartedService () != null);
		final Intent i = shadowOf (app ()).getNextStartedService ();
		assertEquals ("connect", i.getAction ());
		return i;
	}

	/**
	 * Only the last broadcast is read; the default 0 would show that its status extra was missing.
	 */
	static int broadcast () {
		final List<Intent> all = shadowOf (app ()).getBroadcastIntents ();
		final Intent last = all.get (all.size () - 1);
		assertEquals ("UPDATE_ACTION", last.getAction ());
		return last.getIntExtra ("vpn_status", 0);
	}

	/**
	 * Builds exactly the string that requests produces for one notify request, so the two can be
	 * compared directly.
	 */
	static String notify (int title, int text) { return "notify " + app ().getString (title) + ": " + app ().getString (text) + ", "; }

	@Test
	public void launcherRunsServiceInForeground () {
		// Starting from the launcher gives the service resources different from the application's,
		// a warning-icon foreground notification and vpn_switch turned on.
		AppRun.start ();
		final ExtService s = ExtService.instance;
		assertNotSame (app ().getResources (), s.getResources ());
		final Notification n = shadowOf (s).getLastForegroundNotification ();
		assertEquals (android.R.drawable.stat_sys_warning, n.getSmallIcon ().getResId ());
		assertEquals (s.getString (R.string.foreground_notify), n.extras.getCharSequence (Notification.EXTRA_TEXT).toString ());
		assertTrue (prefs ().getBoolean ("vpn_switch", false));
	}

	@Test
	public void foregroundNotificationHasChannelFromApi26 () {
		// SDK_INT is forced to 26 so the service builds its notification with a channel.
		ReflectionHelpers.setStaticField (Build.VERSION.class, "SDK_INT", 26);
		final Notification n = shadowOf (run ("show")).getLastForegroundNotification ();
		assertEquals ("vpn_state_notify_channel", n.getChannelId ());
	}

	@Test
	public void showStartsSplashWithStatus () {
		// The static status set before launch travels through the show action and the splash into
		// the settings intent.
		ExtService.vpnStatus = 22;
		assertEquals (22, AppRun.start ().getIntent ().getIntExtra ("vpn_status", 0));
	}

	@Test
	public void connectOnWifiLogsInAndAsksBaseServiceToConnect () throws Exception {
		account (); serve (); net ("home");
		run ("action_vpn_connect");
		// Status 4 is set by the connect action itself, before the background login answers.
		assertEquals (4, ExtService.vpnStatus);
		final Intent i = connects ();
		assertEquals ("vpn1 vpnpass CERT vpn-server.example vpn-server.example user", String.join (" ", i.getStringExtra ("user"), i.getStringExtra ("pass"),
				i.getStringExtra ("cert"), i.getStringExtra ("server"), i.getStringExtra ("remote"), i.getStringExtra ("local")));
		// Re-sending the connect request lets runServices hand it to BaseService, whose status
		// answer moves ExtService to 3 and broadcasts it.
		app ().startService (i);
		AppRun.runServices ();
		assertEquals (3, ExtService.vpnStatus);
		assertEquals (3, broadcast ());
	}

	@Test
	public void failedLoginNotifiesOrRetries () throws Exception {
		account (); serve (); net ("home");
		// A start without an action only creates the instance whose connectionHandler is inspected
		// below.
		final ExtService s = run ((String) null);
		// 401 shows the account message and 503 the general one. Both clear init_finished_key and
		// broadcast 20, so each round restores the set-up and resets the status first.
		for (int code : new int[] { 401, 503 }) {
			server.answerWith (code);
			prefs ().edit ().putBoolean ("init_finished_key", true).commit ();
			ExtService.vpnStatus = -1;
			run ("action_vpn_connect");
			AppRun.await (() -> shadowOf (app ()).peekNextStartedService () != null);
			assertEquals (notify (R.string.notify_err_login_title, code == 401 ? R.string.notify_err_login_account_message : R.string.notify_err_login_other_message), requests ());
			assertFalse (prefs ().getBoolean ("init_finished_key", true));
			assertEquals (20, broadcast ());
		}
		server.answerWith (0);
		// With the login address set to another port the attempt fails and a retry is queued as
		// message 1000. Removing the address before the 5 s idle lets that retry reach the stub
		// and send connect.
		prefs ().edit ().putBoolean ("init_finished_key", true).putString ("login_url_key", "https://login.example:9/vpn_api/userServices/login").commit ();
		ExtService.vpnStatus = 11;
		run ("action_vpn_connect");
		AppRun.await (() -> s.connectionHandler.hasMessages (1000));
		prefs ().edit ().remove ("login_url_key").commit ();
		AppRun.idle (Duration.ofSeconds (5));
		connects ();
	}

	@Test
	public void connectNeedsWifiAccountSwitchAndSetup () throws Exception {
		account (); net ("");
		// On a mobile network the connect produces only a prepare request.
		run ("action_vpn_connect");
		assertEquals ("prepare, ", requests ());
		net ("home");
		// Each round restores a full set-up and then breaks exactly one condition: an empty user
		// ID, vpn_switch off or an unfinished set-up. In each case no connector is created.
		for (String key : new String[] { "userid_nifty", "vpn_switch", "init_finished_key" }) {
			account ();
			final SharedPreferences.Editor e = prefs ().edit ().putBoolean ("vpn_switch", true);
			(key.startsWith ("user") ? e.putString (key, "") : e.putBoolean (key, false)).commit ();
			ExtService.vpnStatus = 11;
			assertNull (run ("action_vpn_connect").connector);
		}
	}

	@Test
	public void statusNotifiesAndIsBroadcast () throws Exception {
		account (); serve (); net ("home");
		// -1 notifies a VPN error, turns vpn_switch off and is broadcast; after the following 11
		// the last broadcast is still -1.
		status (-1);
		assertEquals (notify (R.string.notify_err_vpn_title, R.string.notify_err_login_other_message), requests ());
		assertFalse (prefs ().getBoolean ("vpn_switch", true));
		assertEquals (-1, broadcast ());
		status (11);
		assertEquals (-1, broadcast ());
		status (3);
		assertEquals ("notify null: null, ", requests ());
		assertEquals (3, broadcast ());
		// 10 is broadcast as 20.
		status (10);
		assertEquals (20, broadcast ());
		// With vpn_switch on, 11 notifies a disconnect, sets status 4 and starts a new login that
		// ends in connect.
		prefs ().edit ().putBoolean ("vpn_switch", true).commit ();
		status (11);
		assertEquals (notify (R.string.notify_disconnect_vpn_title, R.string.notify_disconnect_vpn_message), requests ());
		assertEquals (4, ExtService.vpnStatus);
		connects ();
	}

	@Test
	public void statusRules () throws Exception {
		// Without a set-up, on a mobile network, 11 makes the service stop itself.
		net ("");
		status (11);
		assertTrue (shadowOf (ExtService.instance).isStoppedBySelf ());
		account ();
		// After set-up, 100 broadcasts 21 and leaves the status at 11, and 101 also keeps 11. With
		// no network, 11 broadcasts 11. On a Wi-Fi SSID stored under the whitelist prefix, 11
		// broadcasts 22. On other Wi-Fi, 102 is kept as lastVpnStatus, and a later 100 is stored,
		// turns vpn_switch off and broadcasts 20.
		status (100);
		assertEquals (21, broadcast ());
		assertEquals (11, ExtService.vpnStatus);
		status (101);
		assertEquals (11, ExtService.vpnStatus);
		net (null);
		status (11);
		assertEquals (11, broadcast ());
		prefs ().edit ().putBoolean ("whitelist_ssid_key_head_safe", false).commit ();
		net ("safe");
		status (11);
		assertEquals (22, broadcast ());
		net ("home");
		status (102);
		assertEquals (102, ExtService.lastVpnStatus);
		status (100);
		assertEquals (100, ExtService.vpnStatus);
		assertFalse (prefs ().getBoolean ("vpn_switch", true));
		assertEquals (20, broadcast ());
	}

	@Test
	public void bootUpdateAndWhitelistUpdate () throws Exception {
		net ("home");
		// Without a set-up, boot and update each make the service stop itself; reset runs between
		// them so each builds a fresh instance.
		for (String action : new String[] { "boot", "update" }) {
			AppRun.reset ();
			assertTrue (shadowOf (run (action)).isStoppedBySelf ());
		}
		account (); serve ();
		run ("boot");
		connects ();
		// update is run with status 100 and the whitelist update with 11, and each leads to a
		// connect request.
		ExtService.vpnStatus = 100;
		run ("update");
		connects ();
		ExtService.vpnStatus = 11;
		run ("action_whitelist_update");
		connects ();
		// On mobile, or on a Wi-Fi SSID stored in the whitelist, the whitelist update asks
		// BaseService to disconnect and sends a notify request with null title and message.
		net ("");
		run ("action_whitelist_update");
		assertEquals ("disconnect, notify null: null, ", requests ());
		prefs ().edit ().putBoolean ("whitelist_ssid_key_head_home", false).commit ();
		net ("home");
		run ("action_whitelist_update");
		assertEquals ("disconnect, notify null: null, ", requests ());
	}

	@Test
	@Config(application = Application.class)
	public void plainApplicationUsesOwnResourcesAndAsksNothing () throws Exception {
		// Under a plain Application the service keeps the app's own resources and sends no request
		// to BaseService for connect, a -1 status or a disconnect.
		account (); net ("");
		final ExtService s = run ("action_vpn_connect");
		status (-1);
		s.requestDisconnect ();
		assertEquals ("", requests ());
		assertSame (app ().getResources (), s.getResources ());
		assertEquals (s.getString (R.string.foreground_notify), shadowOf (s).getLastForegroundNotification ().extras.getCharSequence (Notification.EXTRA_TEXT).toString ());
	}

	@Test
	public void taskRemovedBringsUpDummyActivity () {
		// Removing the task starts DummyActivity, which is already finishing once it is created.
		run ((String) null).onTaskRemoved (null);
		final Intent i = shadowOf (app ()).getNextStartedActivity ();
		assertTrue (Robolectric.buildActivity (ExtService.DummyActivity.class, i).create ().get ().isFinishing ());
		assertEquals (ExtService.DummyActivity.class.getName (), i.getComponent ().getClassName ());
	}
}
