/*
 * Stand-in for the base app that hosts this extension (not part of this project). Plain: on
 * create it makes the notification channel and copies the app's own package to exts/ext.apk,
 * where ExtService.onCreate loads the extension's resources from.
 */
package jp.co.galsalia.vpnclient.base;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class BaseApplication extends Application {

	@Override
	public void onCreate () {
		super.onCreate ();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationManager manager = getSystemService (NotificationManager.class);
			manager.createNotificationChannel (new NotificationChannel ("vpn_state_notify_channel", "VPN", NotificationManager.IMPORTANCE_LOW));
		}
		try {
			final File target = new File (getDir ("exts", MODE_PRIVATE), "ext.apk");
			Files.copy (new File (getPackageCodePath ()).toPath (), target.toPath (), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) { throw new IllegalStateException (e); }
	}

}
