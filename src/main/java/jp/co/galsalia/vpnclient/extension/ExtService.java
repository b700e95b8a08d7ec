/*
 * Runs the VPN client's background logic as an Android service. It takes action intents ("show",
 * "status", "boot", "update", "action_vpn_connect", "action_whitelist_update"), keeps the current
 * and previous status in static fields, and starts a login client when a connection is wanted.
 * When the hosting Application directly extends BaseApplication, it sends prepare, connect,
 * disconnect and notify requests as intents to BaseService. A receiver registered in onCreate
 * watches Wi-Fi, connectivity and screen-on broadcasts. queryNetworkState classifies the active
 * network against whitelist SSID keys in the default shared preferences, and broadcastStatus maps
 * that class into the status sent out as "UPDATE_ACTION".
 */
package jp.co.galsalia.vpnclient.extension;

import app.common.crypto.util.ConfigStrings;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import app.vpn.service.LoginResultHandler;
import app.vpn.service.NetworkReceiver;
import app.vpn.service.AdLoginClient;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import jp.co.galsalia.vpnclient.standalone.R;

public class ExtService extends Service {

    /**
     * Current status, shared through the class and starting at 11. "status" intents overwrite it,
     * and every connect path here sets it to 4 before calling connectVpn, because connectVpn only
     * starts a login when it is 11 or 4.
     */
    public static int vpnStatus = 11;
    /**
     * Status remembered after each "status" intent. It decides whether a later 11 or -20 triggers
     * a reconnect, and it lets an error status outlive a following 10 or 11.
     */
    public static int lastVpnStatus = 11;
    /**
     * Reset to 0 on each onCreate.
     */
    public static int reconnectCount = 0;
    /**
     * Set in onCreate and used as the notification builder's context in onStartCommand, so it must
     * be set before any start command arrives.
     */
    public static ExtService instance;
    /**
     * Persists across starts: only a positive "notification_icon" extra replaces it, so a later
     * start without the extra reuses the last icon.
     */
    public static int notificationIcon = 0;

    // 画面のステータスや通信状態の変化
    public IntentFilter statusFilter = null;
    /**
     * Built with this service, registered with statusFilter in onCreate and unregistered in
     * onDestroy.
     */
    public BroadcastReceiver statusReceiver = new NetworkReceiver(this);
    // VPN接続・切断リクエスト用
    public AdLoginClient connector = null;
    /**
     * Created in onCreate. Its pending message 1000 is removed in onDestroy so no connect attempt
     * runs after the service is gone.
     */
    public ConnectionHandler connectionHandler = null;
    /**
     * Only written and read through setSsidName and getSsidName.
     */
    public String ssidName = "";
    public String serverName = "";

    // メインスレッドのハンドラ
    public Handler mainHandler = new Handler();

    /**
     * Non-null only when onCreate found the base app. While null, getAssets and getResources fall
     * back to the service's own.
     */
    public AssetManager assetManager;
    public Resources resources;

    /**
     * Finishes in onCreate, so it shows nothing. onTaskRemoved starts it.
     */
    public static final class DummyActivity extends Activity {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            finish();
        }
    }

    /**
     * ExtServiceのResourceをBaseAppのコンテキストにて提供
     */
    @Override
    public AssetManager getAssets() {

        // A call that comes before onCreate has set the field gets the service's own assets.
        if (assetManager != null) {
            return assetManager;
        } else {
            return super.getAssets();
        }
    }

    /**
     * ExtServiceのResourceをBaseAppのコンテキストにて提供
     */
    @Override
    public Resources getResources() {

        if (resources != null) {
            return resources;
        }

        return super.getResources();
    }

    @Override
    public void onCreate() {

        // ExtServiceのAssetManagerを設定
        if (isBaseAppInstalled(this)) {
            // getDir creates the private "exts" directory if needed. The extension package is
            // expected there as ext.apk.
            File dir = getDir("exts", MODE_PRIVATE);
            String filename = dir.getAbsolutePath() + "/ext.apk";
            AssetManager am = null;
            try {
                // The AssetManager constructor and addAssetPath are reached through reflection.
                // Any failure is rethrown unchecked, so the service cannot be created without
                // them.
                am = AssetManager.class.newInstance();
                Method addAssetPath = am.getClass().getMethod("addAssetPath", String.class);
                addAssetPath.invoke(am, filename);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            assetManager = am;

            // ExtServiceのResourceを設定
            Resources baseRes = super.getResources();
            // Reuses the base display metrics and configuration, so values loaded from ext.apk
            // follow the current screen and locale.
            resources = new Resources(assetManager, baseRes.getDisplayMetrics(), baseRes.getConfiguration());
        } else {
            assetManager = null;
            resources = null;
        }

        instance = this;
        statusFilter = new IntentFilter();
        statusFilter.addAction("android.net.wifi.STATE_CHANGE");
        statusFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        statusFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        statusFilter.addAction("android.intent.action.SCREEN_ON");
        registerReceiver(statusReceiver, statusFilter);

        // 接続タイミングの管理用
        connectionHandler = new ConnectionHandler();
        // 再接続カウンタ初期化
        reconnectCount = 0;

        // 接続スイッチをONにしておく
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Runs on every creation, so it turns auto-reconnect back on even if an earlier error had
        // set the switch off.
        pref.edit().putBoolean("vpn_switch", true).apply();

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver in onCreate.
        unregisterReceiver(statusReceiver);
        // 接続タイミング要求の停止
        if (connectionHandler != null) connectionHandler.removeMessages(1000);
    }

    /**
     * Dispatches on the intent action. An intent with no action only refreshes the foreground
     * notification and returns.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Android8以上ではこの処理がないとエラーになる
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // 通知アイコン設定
            int icon = intent.getIntExtra("notification_icon", 0);
            if (icon > 0) {
                notificationIcon = icon;
            }
            String text = getString(R.string.foreground_notify);
            Notification.Builder builder = (new Notification.Builder(instance))
                    .setSmallIcon(notificationIcon)
                    .setDefaults(0);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        		builder.setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        	}
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            	builder.setChannelId("vpn_state_notify_channel");
            }
        		builder.setContentText(text);

            Intent activityIntent = new Intent(this, SplashActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityIntent.putExtra("vpn_status", vpnStatus);
            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of the existing pending
            // intent, so tapping the notification passes the latest vpn_status.
            builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, activityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));

            // The same id on every start updates one foreground notification instead of adding
            // more.
            int NOTIFICATION_ID = 1;
            Notification notification = builder.build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // On Android 8 and later this call answers the startForegroundService used by
                // startExtService and startServiceCompat.
                startForeground(NOTIFICATION_ID, notification);
            }
        }

        if (intent == null || intent.getAction() == null) {
            return Service.START_NOT_STICKY;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // スプラッシュ画面の表示
        if ("show".equals(intent.getAction())) {

            Intent activityIntent = new Intent(this, SplashActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityIntent.putExtra("vpn_status", vpnStatus);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Bundle bundle = ActivityOptions.makeCustomAnimation(this, 0, 0).toBundle();
                startActivity(activityIntent, bundle);
            } else {
                startActivity(activityIntent);
            }
        }
        // 接続状態の通知を受けた
        else if ("status".equals(intent.getAction())) {
            // With no "code" extra the default -999 is used, which isErrorStatus counts as an
            // error.
            ExtService.vpnStatus = intent.getIntExtra("code", -999);

            String reconError = null;
            // Status 11 before initial setup is finished stops the service with no broadcast.
            if (vpnStatus == 11 && !pref.getBoolean("init_finished_key", false)) {
                this.stopSelf();
            } else {
                if (isErrorStatus(vpnStatus)) {
                    // エラー発生時に通知
                    reconError = getString(R.string.notify_err_vpn_title);
                    String reconMessage = getString(R.string.notify_err_login_other_message);
                    this.showNotification(reconError, reconMessage);

                    // エラー発生時は自動再接続しない
                    pref.edit().putBoolean("vpn_switch", false).apply();

                } else {
                    switch (vpnStatus) {

                        // 接続成功時は通知を消す
                        case 3:
                            this.showNotification(null, null);
                            // A login client that is still running is cancelled and dropped once
                            // status 3 arrives.
                            if (connector != null) {
                                connector.cancelTasks();
                                connector = null;
                            }
                            break;

                        case 100:
                        case 200:
                            // Only on a non-whitelisted Wi-Fi (10001) is the switch turned off and
                            // the status kept. On any other network the status becomes 11.
                            if (queryNetworkState() == 10001) {
                                pref.edit().putBoolean("vpn_switch", false).apply();
                            } else {
                                vpnStatus = 11;
                            }
                            break;

                        case 101:
                        case 102:
                            // Off non-whitelisted Wi-Fi the status becomes 11, so a later
                            // broadcast shows the network class instead.
                            if (queryNetworkState() != 10001) {
                                // キャンセルはエラー扱いにしない
                                vpnStatus = 11;
                            }
                            break;

                        case -20:
                        case 11:
                            // 端末の接続切り替え
                            if ((lastVpnStatus == 10
                                    || lastVpnStatus == 102)
                                    && pref.getBoolean("init_finished_key", false)
                                    && pref.getBoolean("vpn_notification", true)
                                    && pref.getBoolean("vpn_switch", true)) {

                                // Example: lastVpnStatus 10, setup done, notifications and switch
                                // on, network 10001: the user is notified, the status becomes 4
                                // and connectVpn starts a login. On mobile or whitelisted Wi-Fi
                                // only the notice is cleared.
                                if (queryNetworkState() == 10001) {
                                    // 再接続を通知して接続
                                    reconError = getString(R.string.notify_disconnect_vpn_title);
                                    String reconMessage = getString(R.string.notify_disconnect_vpn_message);
                                    this.showNotification(reconError, reconMessage);

                                    vpnStatus = 4;
                                    this.connectVpn();

                                } else {
                                    // 接続失敗通知ポップアップを消す
                                    showNotification(null, null);
                                }
                            } else if (lastVpnStatus == 5) {
                                // A previous 5 is carried over instead of the incoming 11 or -20.
                                vpnStatus = 5;
                            }
                            break;
                        default:
                            break;
                    }
                }

                // 前回の状態を保存しておく
                if (vpnStatus == 10 && lastVpnStatus == 11) {
                    // Example: lastVpnStatus 11, new status 10. The stored previous value stays
                    // 11, so a later 11 does not see 10 and does not reconnect.
                    lastVpnStatus = 11;
                } else {
                    // Example: lastVpnStatus -1, new status 11. vpnStatus becomes -1, so the error
                    // is broadcast again and kept until another status arrives.
                    if ((vpnStatus == 10 || vpnStatus == 11) &&
                            isErrorStatus(lastVpnStatus)) {
                        // 最後がエラーだったらエラーを保持
                        vpnStatus = lastVpnStatus;
                    }
                    lastVpnStatus = vpnStatus;
                }

                // 接続状態をActivityに通知する
                this.broadcastStatus(vpnStatus);
            }
        }
        // 端末の起動による接続
        else if ("boot".equals(intent.getAction())) {
            if (!pref.getBoolean("init_finished_key", false)) {
                this.stopSelf();
            } else if (queryNetworkState() == 10001) {
                // Below Android 5 the boot path does not connect. It records 5 and shows an error
                // notification.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    vpnStatus = 5;
                    lastVpnStatus = vpnStatus;

                    // Android4.4 vpnStutasが5とだけ言ってくるので、エラー通知に変更する。
                    String title = getString(R.string.notify_err_vpn_title);
                    String message = getString(R.string.notify_err_cancel_prepare_message);
                    showNotification(title, message);

                } else {
                    // Only a status of 11 or 100 starts a connection, so a connection already in
                    // progress is left alone.
                    if (vpnStatus == 11 || vpnStatus == 100) {
                        vpnStatus = 4;
                        connectVpn();
                    }
                }
            }
        } else if ("update".equals(intent.getAction())) {
            // 端末のアップデートによる接続
            if (!pref.getBoolean("init_finished_key", false)) {
                this.stopSelf();
            } else if (queryNetworkState() == 10001) {
                if (vpnStatus == 11 || vpnStatus == 100) {
                    vpnStatus = 4;
                    connectVpn();
                }
            }
        } else if ("action_vpn_connect".equals(intent.getAction())) {
            // Off non-whitelisted Wi-Fi it sends BaseService a prepare request instead of logging
            // in.
            if (queryNetworkState() == 10001) {
                if (vpnStatus == 11
                        || vpnStatus == 100
                        || vpnStatus == 5
                        || isErrorStatus(vpnStatus)) {

                    vpnStatus = 4;
                    connectVpn();
                }
            } else {
                startPrepare();
            }
        } else if ("action_whitelist_update".equals(intent.getAction())) {
            // Example: once the current SSID is whitelisted, queryNetworkState returns 10003 and
            // this branch sends a disconnect request.
            if (queryNetworkState() == 10001) {
                if (vpnStatus == 11
                        || vpnStatus == 100
                        || vpnStatus == 5
                        || isErrorStatus(vpnStatus)) {

                    vpnStatus = 4;
                    connectVpn();
                }
            } else {
                requestDisconnect();
            }
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated until it is
        // started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported. Clients talk to the service only through start intents.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // ダミーアクティビティを最前面に持ってきてから終了させる
        Intent intent = new Intent(this, DummyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Starts the empty activity from the application context with NEW_TASK, since it is
        // started outside an activity.
        this.getApplicationContext().startActivity(intent);

        try {
            // Pauses the calling thread for 100 ms before handing on to super. An interrupt just
            // cuts the wait short.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        super.onTaskRemoved(rootIntent);
    }

    // 現在の接続状態を通知する
    public void requestVpnStatus() {
        broadcastStatus(vpnStatus);
    }

    // 接続状態の通知
    public void broadcastStatus(int status) {

        Intent intent = new Intent();

        // Error codes and 3 are sent as given. Any other status is replaced by the network class:
        // 10001→20, 10002→21, 10003→22, otherwise 11. Example: status 4 on mobile data is
        // broadcast as 21.
        if (!isErrorStatus(status) && status != 3) {

            switch (queryNetworkState()) {
                case 10001:
                    status = 20;
                    break;
                case 10002:
                    status = 21;
                    break;
                case 10003:
                    status = 22;
                    break;
                default:
                    status = 11;
                    break;
            }
        }

        intent.putExtra("vpn_status", status);
        intent.setAction("UPDATE_ACTION");
        // Implicit broadcast with the "UPDATE_ACTION" action and the mapped code in the
        // "vpn_status" extra.
        getBaseContext().sendBroadcast(intent);
    }

    // エラー状態かどうか
    public static boolean isErrorStatus(int status) {
        // True for exactly eight negative codes. -20 is not one of them, so it goes through the 11
        // case in onStartCommand.
        return status == -999 || status == -998 || status == -900 || status == -30 || status == -10
                || status == -3 || status == -2 || status == -1;
    }

    // 接続失敗その他の通知
    public final void showNotification(String title, String message) {

        // Callers pass null title and message to clear the notice. Outside the base app, requests
        // are dropped silently. The same guard applies to every BaseService request below.
        if (isBaseAppInstalled(this)) {
            Intent intent = new Intent();
            intent.setClassName(ExtService.this, "jp.co.galsalia.vpnclient.base.BaseService");
            intent.setAction("notify");
            intent.putExtra("title", title);
            intent.putExtra("message", message);
            startServiceCompat(intent);
        }
    }

    // BaseServiceに対する準備リクエスト
    public void startPrepare() {

        if (isBaseAppInstalled(this)) {
            Intent intent = new Intent();
            intent.setClassName(ExtService.this, "jp.co.galsalia.vpnclient.base.BaseService");
            intent.setAction("prepare");
            startServiceCompat(intent);
        }
    }

    // BaseServiceに対する接続リクエスト
    public void startConnect(String token, String user, String pass, String cert) {

        if (isBaseAppInstalled(this)) {
            Intent intent = new Intent();
            intent.setClassName(ExtService.this, "jp.co.galsalia.vpnclient.base.BaseService");
            intent.setAction("connect");
            intent.putExtra("user", user);
            intent.putExtra("pass", pass);
            intent.putExtra("cert", cert);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // An empty "debug_server" value is swapped for a fixed fallback address. The login
            // token goes in the "local" extra.
            String server = pref.getString("debug_server", "vpn-server.example");

            if(server.length() <= 0){
                server = "203.0.113.10";
            }
            intent.putExtra("server", server);
            intent.putExtra("remote", "vpn-server.example");
            intent.putExtra("local", token);
            startServiceCompat(intent);
        }
    }

    // BaseServiceに対する切断リクエスト
    public void requestDisconnect() {

        if (isBaseAppInstalled(this)) {
            Intent intent = new Intent();
            intent.setClassName(ExtService.this, "jp.co.galsalia.vpnclient.base.BaseService");
            intent.setAction("disconnect");
            startServiceCompat(intent);
            // Clears any connection notice right after asking BaseService to disconnect.
            showNotification(null, null);
        }
    }

    // VPN接続のためのログイン要求
    public void connectVpn() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String user = pref.getString("userid_nifty", "");
        // The password is stored encrypted by MyEditTextPreference and decrypted here with the
        // same fixed key string. A null result counts as missing.
        String pass = ConfigStrings.decrypt(pref.getString("password_nifty", ""), "ENCRYPTION_KEY_PLACEHOLDER");

        // ユーザー情報がある程度揃っていたら
        if (user.length() <= 0 || pass == null || pass.length() <= 0) {
            // 情報が取れてなければ終了
            return;
        } else if(!pref.getBoolean("vpn_switch", true) || !pref.getBoolean("init_finished_key", false)){
        	// 接続スイッチがOFFか初期設定が済んでいなければ何もしない
        }
        else if (vpnStatus == 11 || vpnStatus == 4) {

            // A login still running is cancelled first, so only one AdLoginClient is active. Its
            // outcome goes to LoginResultHandler.
            if (connector != null) {
                connector.cancelTasks();
                connector = null;
            }

            String url = pref.getString("login_url_key",
                    "https://login.example/vpn_api/userServices/login");
            // An empty stored login URL is swapped for a second built-in URL.
            if(url.length() <= 0){
                url = "https://login-staging.example/vpn_api/userServices/login";
            }
            connector = new AdLoginClient();
            connector.startLogin(this, url, user, pass, new LoginResultHandler(this, user, pref));
        }
    }

    // 接続要求メッセージを受けて接続を試みるハンドラ
    public class ConnectionHandler extends Handler {

        @Override
        public void dispatchMessage(Message msg) {
            // Normal handling runs first. Message 1000 then tries to connect, but only on
            // non-whitelisted Wi-Fi.
            super.dispatchMessage(msg);
            if (msg.what == 1000) {
                if (getNetworkState(ExtService.this) == 10001) {
                    connectVpn();
                }
            }
        }
    }

    public static int getNetworkState(ExtService service) {

        return service.queryNetworkState();
    }

    // WIFI接続先SSIDの取得
    public final String readWifiSsid() {

        WifiManager manager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String nowSsid = "";
        if (info != null) {
            // On newer Android the SSID can come back wrapped in double quotes. queryNetworkState
            // strips them.
            nowSsid = info.getSSID();
            if (nowSsid == null) nowSsid = "";
        }
        return nowSsid;
    }

    // 端末の状態を取得する
    public final int queryNetworkState() {
        // Returns 10000 when there is no manager or active network, the network is not connected
        // or connecting, or it is neither Wi-Fi nor mobile. Wi-Fi gives 10003 when whitelisted and
        // 10001 otherwise, including when the SSID is empty.
        int state = 10000;
        ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                // WIFI、モバイル回線の接続
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    String ssid = readWifiSsid();
                    boolean isWhiteList = false;
                    if (ssid.length() > 0) {
                        // SSIDにクォーテーションが付いていれば外す
                        if(ssid.startsWith("\"") && ssid.endsWith("\"")){
                            // Example: "\"Office\"" becomes "Office" before it is compared with
                            // the whitelist.
                            ssid = ssid.substring(1, ssid.length() - 1);
                        }

                        ArrayList<String> ssids = getWhitelistSsids(this);
                        for (int i = 0; i < ssids.size(); i++) {
                            // Strips the 24-character "whitelist_ssid_key_head_" prefix. Example:
                            // key "whitelist_ssid_key_head_Office" gives "Office".
                            String t_ssid_name = ssids.get(i).substring(24);
                            if (t_ssid_name.length() > 0 && t_ssid_name.equals(ssid)) {
                                isWhiteList = true;
                                break;
                            }
                        }
                    }
                    state = isWhiteList ? 10003 : 10001;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    state = 10002;
                }
            }
        }

        return state;
    }

    // ホワイトリストのSSID名を取得する
    public static ArrayList<String> getWhitelistSsids(Context context) {

        ArrayList<String> ssids = new ArrayList<>();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Map<String, ?> prefViews = sharedPref.getAll();
        for (Map.Entry<String, ?> entry : prefViews.entrySet()) {
            // Only the keys are collected. Values are ignored, and callers strip the prefix
            // themselves.
            if (entry.getKey().startsWith("whitelist_ssid_key_head_")) {
                ssids.add(entry.getKey());
            }
        }
        // 取得順序は保障されないのでここでソートする
        Collections.sort(ssids);
        return ssids;
    }

    // BaseApplicationを継承したアプリ上で動作しているか
    public static boolean isBaseAppInstalled(Service service) {
        // Checks only the direct superclass. An Application that extends BaseApplication through a
        // further subclass does not match.
        return service.getApplication().getClass().getSuperclass().getCanonicalName()
                .equals("jp.co.galsalia.vpnclient.base.BaseApplication");
    }

    // NetBlockerServiceが動作中か
    public static boolean isNetBlockerRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns true at the first running service whose class name matches.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            ComponentName service = info.service;
            if (service != null && "jp.co.galsalia.PackeSave.Service.NetBlockerService".equals(service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // 接続先のサーバ名を設定する
    public static String setServerName(ExtService service, String name) {
        // Returns the name it stored, so the caller can use the value in the same expression.
        service.serverName = name;
        return name;
    }

    // 現在接続しているSSID名を取得する
    public static String getCurrentSsid(ExtService service) {
        return service.readWifiSsid();
    }

    // 接続先のSSID名を設定する
    public static String setSsidName(ExtService service, String name) {
        service.ssidName = name;
        return name;
    }

    // 接続先のSSID名を取得する
    public static String getSsidName(ExtService service) {
        return service.ssidName;
    }

    // 接続したサーバ名を取得する
    public static String getServerName(ExtService service) {
        return service.serverName;
    }

    /**
     * Static accessors give other classes the service's handlers, notification and login client
     * without reaching into fields.
     */
    public static ConnectionHandler getConnectionHandler(ExtService service) {
        return service.connectionHandler;
    }

    public static Handler getMainHandler(ExtService service) {
        return service.mainHandler;
    }

    public static void requestNotification(ExtService service, String title, String message) {
        service.showNotification(title, message);
    }

    public static AdLoginClient setConnector(ExtService service, AdLoginClient client) {
        service.connector = client;
        return client;
    }

    static public void startExtService(final Context context, final String action) {

        Intent intent = new Intent(context, ExtService.class);
        // A null action leaves the intent without an action, so onStartCommand only refreshes the
        // foreground notification.
        if (action != null) {
            intent.setAction(action);
        }

        // Android8以上ではフォアグラウンドサービスとして起動する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Starting with startForegroundService obliges the service to call startForeground
            // soon, which onStartCommand does on Android 8 and later.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public final void startServiceCompat(Intent intent) {
        // Uses the same version split for requests sent to BaseService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForegroundService(intent);
        } else {
            this.startService(intent);
        }
    }
}
