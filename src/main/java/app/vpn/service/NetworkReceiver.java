/*
 * Reacts to connectivity changes and screen-on broadcasts, but only once init_finished_key is
 * true. It updates ExtService's static status and stored names, broadcasts status, and either
 * schedules message 1000 on the connection handler or requests a disconnect. onReceive only posts
 * a ReceiverRunnable to the service's main handler. handleIntent therefore runs on that handler's
 * thread, one intent at a time under the receiver's lock.
 */
package app.vpn.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import jp.co.galsalia.vpnclient.extension.ExtService;

/**
 * ネットワーク状態変更、画面点灯のブロードキャストを受け取るレシーバクラス.
 */
public class NetworkReceiver extends BroadcastReceiver {

    /**
     * サービスのインスタンス
     */
    public final ExtService service;

    /**
     * コンストラクタ
     * @param service サービスのインスタンス
     */
    public NetworkReceiver(ExtService service)
    {
        super();
        this.service = service;
    }

    /**
     *　受信時の処理.
     */
    public synchronized void handleIntent(Context context, Intent intent){

        // Null intents and intents without an action are ignored.
        if( intent == null || intent.getAction() == null) return;

        String action = intent.getAction();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                service.getApplicationContext());

        //   ネットワークの変更アクション
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) &&
            prefs.getBoolean("init_finished_key", false)) {

            // Counted on every connectivity event, before the state check. The first event after
            // the count is zero leaves it at 1 and does not schedule message 1000 below.
            ExtService.reconnectCount++;

            int networkState = ExtService.getNetworkState(service);

            switch (networkState) {
                case 10001:

                    // The stored SSID name is moved into the server name before the current one
                    // replaces it, so the two can be compared. An empty current SSID leaves the
                    // stored name as is.
                    ExtService.setServerName(service, ExtService.getSsidName(service));

                    String currentSsid = ExtService.getCurrentSsid(service);

                    if (currentSsid.length() > 0) {
                        ExtService.setSsidName(service, currentSsid);
                    }

                    // With vpnStatus 3, a name change causes a disconnect. Otherwise, outside
                    // statuses 3, 4 and 5, a reconnect may be scheduled.
                    if ((ExtService.vpnStatus == 3) && (!ExtService.getServerName(service).equals(ExtService.getSsidName(service)))) {

                        service.requestDisconnect();

                    } else if ((ExtService.vpnStatus != 3) && (ExtService.vpnStatus != 4) && (ExtService.vpnStatus != 5)) {

                        // vpn_switch counts as true when it has never been written.
                        if (prefs.getBoolean("vpn_switch", true)) {

                            // Any pending message 1000 is replaced, so only one stays queued, due
                            // 300 ms later.
                            if( ExtService.reconnectCount > 1){
                                service.broadcastStatus( ExtService.vpnStatus );
                                if( ExtService.getConnectionHandler(service).hasMessages( 1000 ) )
                                    ExtService.getConnectionHandler(service).removeMessages( 1000 );
                                ExtService.getConnectionHandler(service).sendEmptyMessageDelayed( 1000, 300 );
                            }

                        }
                    }
                    break;
                // 10002 and the default case set status 11, and 10003 sets 22. All three cancel
                // pending message 1000, clear both names, set vpn_switch back to true and request
                // a disconnect.
                case 10002:
                    ExtService.vpnStatus = 11;
                    service.broadcastStatus( ExtService.vpnStatus );
                    if( ExtService.getConnectionHandler(service).hasMessages( 1000 ) )
                        ExtService.getConnectionHandler(service).removeMessages( 1000 );

                    ExtService.setSsidName(service, "");
                    ExtService.setServerName(service, "");
                    // commit() writes the preference synchronously on this handler thread.
                    prefs.edit().putBoolean("vpn_switch", true).commit();
                    service.requestDisconnect();
                    break;
                case 10003:
                    ExtService.vpnStatus = 22;
                    service.broadcastStatus( ExtService.vpnStatus );
                    if( ExtService.getConnectionHandler(service).hasMessages( 1000 ) )
                        ExtService.getConnectionHandler(service).removeMessages( 1000 );

                    ExtService.setSsidName(service, "");
                    ExtService.setServerName(service, "");
                    prefs.edit().putBoolean("vpn_switch", true).commit();
                    service.requestDisconnect();
                    break;
                default:
                    ExtService.vpnStatus = 11;
                    service.broadcastStatus( ExtService.vpnStatus );
                    if( ExtService.getConnectionHandler(service).hasMessages( 1000 ) )
                        ExtService.getConnectionHandler(service).removeMessages( 1000 );

                    ExtService.setSsidName(service, "");
                    ExtService.setServerName(service, "");
                    prefs.edit().putBoolean("vpn_switch", true).commit();
                    service.requestDisconnect();
                    break;
            }

        }else if( action.equals(Intent.ACTION_SCREEN_ON)
                && prefs.getBoolean("init_finished_key", false) ) {

            // Only status 11 triggers a retry: any pending message 1000 is replaced by one due in
            // 1 s.
            if( ExtService.vpnStatus == 11 ) {
                service.broadcastStatus(ExtService.vpnStatus);
                if (ExtService.getConnectionHandler(service).hasMessages(1000))
                    ExtService.getConnectionHandler(service).removeMessages(1000);
                ExtService.getConnectionHandler(service).sendEmptyMessageDelayed(1000, 1000L);
            }

        }
    }

    /**
     * ブロードキャストの受信時に呼び出される処理.
     * @param context 受信したコンテキスト
     * @param intent 受信したインテント
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //   ハンドラ上で処理するようにする
        ExtService.getMainHandler(service).post(new ReceiverRunnable(this,context, intent));
    }

}
