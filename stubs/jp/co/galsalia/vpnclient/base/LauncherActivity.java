/*
 * Stand-in for the base app's launcher activity: it starts ExtService with "show" and the icon
 * for its notification, then finishes.
 */
package jp.co.galsalia.vpnclient.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.co.galsalia.vpnclient.extension.ExtService;

public class LauncherActivity extends Activity {

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		final Intent intent = new Intent (this, ExtService.class).setAction ("show")
				.putExtra ("notification_icon", android.R.drawable.stat_sys_warning);
		startForegroundService (intent);
		finish ();
	}

}
