/*
 * Acts on the status code a LoginRequestTask delivers for a login. On 200 it starts the VPN
 * connection with the returned credentials. On 100, 101 and 300 it schedules message 1000 on the
 * service's connection handler. On account, service or any other error it clears the
 * init_finished_key preference and posts a notification. Every branch ends by clearing the
 * service's connector with setConnector(service, null).
 */
package app.vpn.service;

import android.content.SharedPreferences;

import jp.co.galsalia.vpnclient.extension.ExtService;
import jp.co.galsalia.vpnclient.standalone.R;

/**
 * ログイン結果の処理を行うクラス
 */
public class LoginResultHandler implements AdLoginClient.LoginCallback {

    public final ExtService service;
    public final String vpnId;
    public final SharedPreferences prefs;

    /**
     * コンストラクタ
     * @param service サービスインスタンス
     * @param vpnId 接続開始時に渡す文字列
     * @param prefs 設定の保存先
     */
    public LoginResultHandler(ExtService service, String vpnId, SharedPreferences prefs)
    {
        this.service = service;
        this.vpnId = vpnId;
        this.prefs = prefs;
    }

    @Override
    public void onLoginResult( AdLoginClient.LoginInfo loginInfo, int stscode ) {

        switch ( stscode ) {
            case 200:

                // loginInfo is non-null here because onPostExecute passes it only with 200. vpnId
                // is the value given at construction, separate from loginInfo.vpnId.
                service.startConnect(vpnId, loginInfo.vpnId, loginInfo.vpnPassword, loginInfo.certText);

                ExtService.setConnector(service, null);
                break;
            case 100:
            case 101:
            case 300:
                // Message 1000 is queued for 5 s only if none is pending, so repeated failures do
                // not stack retries.
                if( !ExtService.getConnectionHandler(service).hasMessages(1000) )
                    ExtService.getConnectionHandler(service).sendEmptyMessageDelayed( 1000, 5*1000 );
                ExtService.setConnector(service, null);
                break;
            case 400:
            case 401:
            case 402:
                // 初期処理を未完了とする
                prefs.edit().putBoolean("init_finished_key", false).commit();

                // 400 and 401 share the account message, while 402 gets the service message. With
                // init_finished_key now false, NetworkReceiver ignores its broadcasts.
                switch (stscode) {
                    case 400:
                    case 401:
                        ExtService.requestNotification(
                                service, service.getString(R.string.notify_err_login_title),
                                service.getString(R.string.notify_err_login_account_message));
                        break;
                    case 402:
                        ExtService.requestNotification(
                                service, service.getString(R.string.notify_err_login_title),
                                service.getString(R.string.notify_err_login_service_message));
                        break;
                }
                service.broadcastStatus( ExtService.vpnStatus );
                ExtService.setConnector(service, null);
                break;
            default:
                // 初期処理を未完了とする
                prefs.edit().putBoolean("init_finished_key", false).commit();

                // This case also receives server codes 500 to 503, 600 from the parsers, and any
                // raw HTTP status such as 404.
                ExtService.requestNotification( service,
                        service.getString(R.string.notify_err_login_title),
                        service.getString(R.string.notify_err_login_other_message)
                    );
                service.broadcastStatus( ExtService.vpnStatus );
                ExtService.setConnector(service, null);
                break;
        }
    }

}
