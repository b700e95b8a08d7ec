/*
 * Checks where the app lands on start and that its activities cannot be opened on their own.
 * Through AppRun.start it opens GeneralFragment before setup and MainFragment once
 * init_finished_key is stored. Built directly with Robolectric, SplashActivity and
 * SettingsActivity each start LauncherActivity and finish.
 */
package jp.co.galsalia.vpnclient.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import jp.co.galsalia.vpnclient.base.LauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp () { AppRun.reset (); }

	@Test
	public void launcherLeadsToGeneralSettingsBeforeSetupAndToMainScreenAfter () {
		SettingsActivity activity = AppRun.start ();
		assertTrue (AppRun.screen (activity) instanceof SettingsActivity.GeneralFragment);
		// describe lists the screen's entries; the general screen includes the user id entry.
		assertTrue (AppRun.describe (activity).contains ("User ID"));

		// Resets before the second start so that it sees only the stored setup flag.
		AppRun.reset ();
		AppRun.prefs ().edit ().putBoolean ("init_finished_key", true).commit ();
		activity = AppRun.start ();
		assertTrue (AppRun.screen (activity) instanceof SettingsActivity.MainFragment);
		assertEquals ("VPN Client", activity.getActionBar ().getTitle ());
	}

	@Test
	public void screensRestartThroughTheLauncherWithoutService () {
		for (Class<? extends Activity> type : java.util.List.of (SplashActivity.class, SettingsActivity.class)) {
			// Built outside AppRun.start, each activity starts LauncherActivity and finishes
			// itself.
			final Activity activity = Robolectric.buildActivity (type).setup ().get ();
			final Intent next = shadowOf (activity).getNextStartedActivity ();
			assertEquals (LauncherActivity.class.getName (), next.getComponent ().getClassName ());
			assertTrue (activity.isFinishing ());
		}
	}

}
