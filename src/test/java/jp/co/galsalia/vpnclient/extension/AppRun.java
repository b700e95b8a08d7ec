package jp.co.galsalia.vpnclient.extension;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.galsalia.vpnclient.base.BaseService;
import jp.co.galsalia.vpnclient.base.LauncherActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: starts the app the way Android would and plays the system's part for the services
 * and activities that it starts.
 */
public final class AppRun {

	/** Clears the app's static state left by an earlier test. */
	public static void reset () {
		ExtService.instance = null;
		ExtService.vpnStatus = 11;
		ExtService.lastVpnStatus = 11;
		ExtService.reconnectCount = 0;
		ExtService.notificationIcon = 0;
		SettingsActivity.vpnStatus = 11;
		SettingsActivity.ProgressDialogFragment.progressDialog = null;
	}

	public static Application app () { return RuntimeEnvironment.getApplication (); }

	public static SharedPreferences prefs () { return PreferenceManager.getDefaultSharedPreferences (app ()); }

	/** Launcher → ExtService "show" → SplashActivity → after 2 s SettingsActivity. */
	public static SettingsActivity start () {
		Robolectric.buildActivity (LauncherActivity.class).setup ();
		runServices ();
		final Intent splash = shadowOf (app ()).getNextStartedActivity ();
		final ActivityController<SplashActivity> controller = Robolectric.buildActivity (SplashActivity.class, splash).setup ();
		idle (Duration.ofSeconds (2));
		final Intent settings = shadowOf (controller.get ()).getNextStartedActivity ();
		return open (settings);
	}

	/** Builds and shows the settings activity for an intent that the app started. */
	public static SettingsActivity open (Intent intent) {
		final SettingsActivity activity = Robolectric.buildActivity (SettingsActivity.class, intent).setup ().get ();
		idle ();
		return activity;
	}

	/** Runs every service start request the app made, ExtService's and BaseService's answers too. */
	public static void runServices () {
		Intent intent;
		while ((intent = shadowOf (app ()).getNextStartedService ()) != null) {
			final String name = intent.getComponent ().getClassName ();
			if (name.equals (BaseService.class.getName ())) { start (BaseService.class, intent); }
			else if (ExtService.instance != null) { ExtService.instance.onStartCommand (intent, 0, 1); }
			else { start (ExtService.class, intent); }
		}
	}

	private static <T extends Service> void start (Class<T> type, Intent intent) {
		Robolectric.buildService (type, intent).create ().startCommand (0, 1);
	}

	public static void idle () { shadowOf (Looper.getMainLooper ()).idle (); }

	public static void idle (Duration time) { shadowOf (Looper.getMainLooper ()).idleFor (time); }

	/** Idles the main looper until the condition holds, for results of background tasks. */
	public static void await (BooleanSupplier condition) {
		final long end = System.currentTimeMillis () + 20000;
		while (!condition.getAsBoolean ()) {
			if (System.currentTimeMillis () > end) { throw new AssertionError ("timed out"); }
			try { Thread.sleep (20); } catch (InterruptedException e) { throw new AssertionError (e); }
			idle ();
		}
	}

	/** Taps the screen's list entry of the preference; the caller idles when it wants the result. */
	public static void click (Activity activity, String key) {
		final PreferenceFragment f = (PreferenceFragment) screen (activity);
		final ListView list = f.getView ().findViewById (android.R.id.list);
		int i = 0;
		while (list.getItemAtPosition (i) != f.findPreference (key)) { i++; }
		list.performItemClick (null, i, 0);
	}

	/** Types the text into the entry's dialog and presses OK; returns the error shown, or null. */
	public static CharSequence enter (MyEditTextPreference pref, String text) {
		pref.onClick ();
		pref.getEditText ().setText (text);
		((AlertDialog) pref.getDialog ()).getButton (AlertDialog.BUTTON_POSITIVE).performClick ();
		idle ();
		return pref.getEditText ().getError ();
	}

	public static String msg (AlertDialog dialog) { return shadowOf (dialog).getMessage ().toString (); }

	public static Fragment screen (Activity activity) {
		return activity.getFragmentManager ().findFragmentById (android.R.id.content);
	}

	/** The title and summary of every entry on the screen, one line each. */
	public static String describe (Activity activity) {
		final StringBuilder out = new StringBuilder ();
		final Fragment fragment = screen (activity);
		if (fragment instanceof PreferenceFragment) { list (((PreferenceFragment) fragment).getPreferenceScreen (), out); }
		return out.toString ();
	}

	private static void list (PreferenceGroup group, StringBuilder out) {
		for (int i = 0; i < group.getPreferenceCount (); i++) {
			final Preference pref = group.getPreference (i);
			final boolean button = pref.getTitle () == null && pref instanceof PreferenceButton && ((PreferenceButton) pref).button != null;
			out.append (button ? "[" + ((PreferenceButton) pref).button.getText () + "]" : pref.getTitle ()).append (" | ").append (pref.getSummary ()).append ('\n');
			if (pref instanceof PreferenceGroup) { list ((PreferenceGroup) pref, out); }
		}
	}

}
