/*
 * Shows a full-screen splash layout and hands off to DelayedStart after two seconds, but only when
 * the inherited service field is set; otherwise it starts the package's launch activity and closes
 * itself.
 */
package jp.co.galsalia.vpnclient.extension;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import app.vpn.service.DelayedStart;

import app.vpn.service.BaseActivity;

import jp.co.galsalia.vpnclient.standalone.R;

public class SplashActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //起動アクティビティのインテントを出して、このアクティビティーを終了する。
        if (service == null) {
            PackageManager manager = getPackageManager();
            if (manager != null) {
                try {
                    //スタートアクティビティのインテントを発行する。
                    Intent i = manager.getLaunchIntentForPackage(getPackageName());
                    if (i != null) {
                        startActivity(i);
                    }
                } catch (Exception e) {
                }
            }
            // Runs even when no launch intent exists or starting it throws, because such failures
            // are silently ignored.
            finish();
            return;
        }

        // The theme is set before the layout is inflated so that the full-screen style applies to
        // it.
        setTheme(R.style.Theme_AppCompat_Light_NoActionBar_FullScreen);
        setContentView(R.layout.splash);

        //2秒待った後で、次の処理を実行する。
        final Handler handler = new Handler();
        handler.postDelayed(new DelayedStart(this), 2000);
    }
}
