package jp.co.galsalia.vpnclient.extension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric from its launcher (see README) and prints where it lands and
 * what the screen lists. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start () {
		AppRun.reset ();
		final SettingsActivity activity = AppRun.start ();
		System.out.println ("Landed on " + activity.getClass ().getSimpleName () + " / "
				+ AppRun.screen (activity).getClass ().getSimpleName () + ", title: " + activity.getTitle ());
		System.out.print (AppRun.describe (activity));
		for (android.app.Fragment shown : activity.getFragmentManager ().getFragments ()) {
			if (shown instanceof android.app.DialogFragment) { System.out.println ("Dialog on top: " + shown.getTag ()); } }
	}

}
