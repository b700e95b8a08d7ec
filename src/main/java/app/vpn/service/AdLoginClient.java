/*
 * Runs the login, the ad-setting upload and the ad-recommendation download against HTTPS endpoints
 * on AsyncTask background threads, and reports each outcome as an integer status code. startLogin
 * stores the login URL, hashes the password with md5Hex and starts a LoginRequestTask. The task
 * first calls resolveDns, which blocks while DnsCheckTask lookups run on the thread pool and set
 * the shared dnsResolved flag. It then sends the request and parses the JSON reply into a code.
 * onPostExecute hands that code, plus LoginInfo or the ad status, to LoginCallback or
 * StatusListener. The three URL fields must be set before a task runs, because doInBackground
 * reads them from the enclosing instance.
 */
package app.vpn.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import jp.co.galsalia.vpnclient.standalone.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import security.util.codec.strings.StringCipher;
import app.util.AppLogger;

/**
 * ログインサーバー・ad設定サーバーとの通信をするクラス
 */
public class AdLoginClient {

    /**
     * ログイン結果をコールバックするインタフェース
     */
    public interface LoginCallback {
        /**
         * loginInfo is non-null only when stscode is 200. Other codes are a raw HTTP status, a
         * code parsed from the server reply, or one of the local codes 100, 101, 300 and 600 set
         * by LoginRequestTask.
         */
        void onLoginResult(LoginInfo loginInfo, int stscode);
    }

    /**
     * ad設定の取得・送信結果をコールバックするインタフェース
     */
    public interface StatusListener {
        /**
         * pnewStatus is the task's adStatus. In mode 1 it is the value that was sent. In mode 2,
         * once DNS resolves, it is -1 unless a code-200 reply held an optnum 1 entry.
         */
        void onStatusChanged(int pnewStatus, int stscode);
    }

    /**
     * ログイン成功時の結果を保持するクラス
     */
    public static class LoginInfo {
        public String vpnId;
        public String vpnPassword;
        public String certText;

        /**
         * Filled by resultCheckLogin from the vpn_id, vpn_pwd and cert_txt strings of a code-200
         * login reply.
         */
        public LoginInfo(String vpnId, String vpnPassword, String certText) {
            this.vpnId = vpnId;
            this.vpnPassword = vpnPassword;
            this.certText = certText;
        }
    }

    /**
     * ログイン用に動作するバックグランドタスク
     */
    public LoginRequestTask loginTask = null;

    /**
     * DNSチェック実行用に動作するバックグランドタスク
     */
    public DnsCheckTask dnsTask = null;

    /**
     * ログインURL
     */
    public String loginUrl = "";

    /**
     * ad推奨取得用のURL
     */
    public String adReferUrl = "";

    /**
     * ad設定送信用のURL
     */
    public String adSettingUrl = "";

    /**
     * DNS解決完了フラグ
     */
    public boolean dnsResolved = false;

    /**
     * md5認証文字列を作成する
     * @param id ID
     * @param password パスワード
     * @return 作成した認証文字列
     */
    public String md5Hex(String id, String password) {
        // Builds id:value:password, where the middle value is decrypted by StringCipher. Changing
        // the order or the separator changes every hash produced.
        String md5PlainText = String.format( "%s:%s:%s", id, StringCipher.decrypt("DQgJFGJZzFJfK76JJ6GF8N==", "Example Tunnel"), password);
        try {
            byte[] plainByte = md5PlainText.getBytes( "UTF-8");
            MessageDigest messageDigest = MessageDigest.getInstance( "MD5");
            byte[] digestByte = messageDigest.digest( plainByte);
            // Signum 1 makes the 16 digest bytes read as a non-negative number, so the hex output
            // never has a minus sign.
            BigInteger hOutput = new BigInteger( 1, digestByte);
            // %032x left-pads with zeros to 32 hex digits. Without it, a digest whose first byte
            // is 0x0a would print only 31 digits.
            return String.format( "%032x", hOutput);
        } catch (Exception e) {
            // Any failure yields an empty string. doInBackground then sees an empty password,
            // skips the request and returns 100.
            return "";
        }
    }

    /**
     * DNSチェック
     */
    private class DnsCheckTask extends AsyncTask {

        /**
         * DNS解決処理を行う対象のホスト名
         */
        public String hostName;

        /**
         * コンストラクタ
         * @param url DNSチェック対象のホスト名
         */
        public DnsCheckTask(String url) {
            super();
            hostName = url;
        }

        /**
         * DNSチェック実施の処理
         * @param param 使用しない
         * @return なし
         */
        @Override
        public Object doInBackground( Object[] param ) {

            InetAddress address = null;

            try {
                // Clears the shared flag first, so resolveDns sees false until this lookup
                // succeeds. A failed lookup leaves the flag false.
                dnsResolved = false;
                // Blocks this pool thread until the resolver answers or throws
                // UnknownHostException, which is swallowed below.
                address = InetAddress.getByName( hostName );

                if( address != null ) {
                    dnsResolved = true;
                }

            } catch ( UnknownHostException exc ) {
            }

            return null;
        }

    };

    /**
     * バックグランドでログイン・ad設定の通信を実施するタスク
     */
    public class LoginRequestTask extends AsyncTask {

        public Context context;

        /**
         * Selects the request in doInBackground and the callback in onPostExecute. Mode 0 needs
         * the callback constructor, and modes 1 and 2 need the listener constructor, since the
         * other reference stays null.
         */
        public int mode = 0; //0:login、1:adpost、2:adget

        public String id;
        public String password;
        public int adStatus;

        public LoginCallback callback;
        public StatusListener listener;

        /**
         * Set only by resultCheckLogin on a code-200 reply, and read by onPostExecute.
         */
        public LoginInfo loginInfo;

        /**
         * HTTPS通信用のインスタンス
         */
        public HttpsURLConnection connection = null;

        /**
         * コンストラクタ
         * @param context コンテキスト
         * @param mode リモートサーバーの処理種別
         * @param id ユーザID
         * @param password ユーザパスワード
         * @param callback コールバック
         */
        public LoginRequestTask( Context context, int mode, String id, String password, LoginCallback callback ) {
            super();
            this.context = context;
            this.mode = mode;
            this.id = id;
            this.password = password;
            this.callback = callback;

            this.connection = null;
        }

        /**
         * コンストラクタ
         * @param context コンテキスト
         * @param mode リモートサーバーの処理種別
         * @param id ユーザID
         * @param password ユーザパスワード
         * @param adStatus 送信する設定状態
         * @param listener コールバック
         */
        public LoginRequestTask( Context context, int mode, String id, String password, int adStatus, StatusListener listener ) {
            super();
            this.context = context;
            this.mode = mode;
            this.id = id;
            this.password = password;
            this.adStatus = adStatus;
            this.listener = listener;

            this.connection = null;
        }

        /**
         * バックグランド処理の実施
         * @param param 使用しない
         * @return 結果コード
         */
        @Override
        public Object doInBackground( Object[] param ) {

            // Default result 100. It is returned unchanged when id or password is empty, when mode
            // is not 0, 1 or 2, and in mode 1 when there is nothing to send.
            int ret = 100;

            String loginresult = "";

            if ( id.length() > 0 && password.length() > 0 ) {

                Uri loginuri = null;
                String host = "";

                switch ( mode ) {
                    case 0://login
                        loginuri = Uri.parse( loginUrl );
                        host = loginuri.getHost();
                        // Each mode resolves the target host first. If that fails, it returns 101
                        // without opening a connection.
                        if ( resolveDns( host ) == false ) {
                            ret = 101;
                        }
                        else {
                            try {
                                loginuri = Uri.parse( loginUrl );

                                URL url = new URL( loginUrl );
                                connection = (HttpsURLConnection)url.openConnection();
                                connection.setRequestMethod( "POST" );
                                connection.setDoOutput( true );
                                connection.setUseCaches( false );
                                // Redirects are not followed, so 301, 302 and 303 can be reported
                                // as 300 below instead of being chased.
                                connection.setInstanceFollowRedirects( false );
                                // Connect and read each wait up to 6300 ms, the same limit
                                // resolveDns uses for its polling.
                                connection.setConnectTimeout( 6300 );
                                connection.setReadTimeout( 6300 );
                                connection.addRequestProperty( "User-Agent", getUserAgent() );
                                connection.addRequestProperty( "Content-Type", "application/json" );
                                connection.addRequestProperty( "Host", loginuri.getHost() );
                                connection.addRequestProperty( "ID", id );
                                // The login sends no body. The id and the md5Hex value from
                                // startLogin travel in the ID and PWD headers.
                                connection.addRequestProperty( "PWD", password );

                                // The factory is swapped only on API 19 (KITKAT), so that TLSv1.1
                                // and TLSv1.2 are the enabled protocols for this connection.
                                if( Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ){
                                    connection.setSSLSocketFactory(new TlsSocketFactory());
                                }

                                // Sends the request. Any status other than 200 or the three
                                // redirect codes is returned as-is; for example, 404 reaches the
                                // callback as 404.
                                ret = connection.getResponseCode();

                                if ( ret == HttpURLConnection.HTTP_OK ) {
                                    BufferedReader br = new BufferedReader( new InputStreamReader( connection.getInputStream() ) );
                                    String line = "";

                                    // Each line overwrites the previous one, so only the last line
                                    // of the body is parsed. A body with no lines parses as an
                                    // empty string and gives 100.
                                    while ( (line = br.readLine()) != null ) {
                                        loginresult = line;
                                    }

                                    ret = resultCheckLogin( loginresult );

                                    br.close();
                                }
                                else if ( ret == HttpURLConnection.HTTP_MOVED_TEMP ||
                                        ret == HttpURLConnection.HTTP_MOVED_PERM ||
                                        ret == HttpURLConnection.HTTP_SEE_OTHER ) {
                                    ret = 300;
                                }

                                connection.disconnect();

                            } catch ( SocketTimeoutException e ) {
                                // Timeouts, refused connections, FileNotFoundException and any
                                // other throwable all collapse to 101.
                                AppLogger.error( "PostLogin http socket time out for info_btn e=", e );
                                ret = 101;
                            } catch ( ConnectException e ) {
                                AppLogger.error( "PostLogin http access time out for info_btn e=", e );
                                ret = 101;
                            } catch ( FileNotFoundException e ) {
                                AppLogger.error( "PostLogin http password error for info_btn e=", e );
                                ret = 101;
                            } catch ( Throwable e ) {
                                AppLogger.error( "PostLogin http error for info_btn e=", e );
                                ret = 101;
                            }
                        }
                        break;
                    case 1://ad設定送信
                        loginuri = Uri.parse( adSettingUrl );
                        host = loginuri.getHost();
                        if ( resolveDns( host ) == false ) {
                            ret = 101;
                        }
                        else {
                            // -1 marks that there is no setting to send, so the request is skipped
                            // and 100 is returned.
                            if(adStatus == -1)
                                ret = 100;
                            else {
                                String postData = null;

                                try {
                                    // Builds {"optst":[{"optnum":1,"status":adStatus}]}; for
                                    // example, adStatus 0 gives
                                    // {"optst":[{"optnum":1,"status":0}]}.
                                    JSONObject json = new JSONObject();
                                    json.put("optnum", 1);
                                    json.put("status", adStatus);

                                    JSONArray jsonary = new JSONArray();
                                    jsonary.put(json);

                                    JSONObject json2 = new JSONObject();
                                    json2.put("optst", jsonary);

                                    postData = json2.toString();

                                } catch ( JSONException e1 ) {

                                }

                                // A JSONException leaves postData null. That is reported as 100
                                // rather than sending an empty body.
                                if ( postData == null || postData.length() <= 0 ) {
                                    ret = 100;
                                }
                                else {
                                    try {
                                        loginuri = Uri.parse( adSettingUrl );

                                        URL url = new URL( adSettingUrl );
                                        connection = (HttpsURLConnection)url.openConnection();

                                        connection.setRequestMethod( "POST" );
                                        connection.setDoOutput( true );
                                        connection.setUseCaches( false );
                                        connection.setConnectTimeout( 6300 );
                                        connection.setReadTimeout( 6300 );
                                        connection.addRequestProperty( "User-Agent", getUserAgent() );
                                        connection.addRequestProperty( "Content-Type", "application/json" );
                                        connection.addRequestProperty( "Host", loginuri.getHost() );
                                        connection.addRequestProperty( "ID", id );
                                        connection.addRequestProperty( "PWD", password );

                                        if( Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ){
                                            connection.setSSLSocketFactory(new TlsSocketFactory());
                                        }

                                        // The body must be written and the stream closed before
                                        // getResponseCode, which completes the request and reads
                                        // the reply.
                                        PrintStream ps = new PrintStream( connection.getOutputStream() );
                                        ps.print( postData );
                                        ps.close();

                                        ret = connection.getResponseCode();

                                        if ( ret == HttpURLConnection.HTTP_OK ) {
                                            BufferedReader br = new BufferedReader( new InputStreamReader( connection.getInputStream() ) );
                                            String line = "";

                                            while ( (line = br.readLine()) != null ) {
                                                loginresult = line;
                                            }

                                            // With bset false, only the reply code is checked, and
                                            // adStatus keeps the value that was sent.
                                            ret = resultCheckAd( loginresult, false );

                                            br.close();
                                        }

                                        connection.disconnect();

                                    } catch ( SocketTimeoutException e ) {
                                        AppLogger.error( "postAdSetting http socket time out for info_btn e=", e );
                                        ret = 101;
                                    } catch ( ConnectException e ) {
                                        AppLogger.error( "postAdSetting http access time out for info_btn e=", e );
                                        ret = 101;
                                    } catch ( FileNotFoundException e ) {
                                        AppLogger.error( "postAdSetting http password error for info_btn e=", e );
                                        ret = 101;
                                    } catch ( Throwable e ) {
                                        AppLogger.error( "postAdSetting http error for info_btn e=", e );
                                        ret = 101;
                                    }
                                }
                            }
                        }
                        break;
                    case 2://ad推奨取得
                        loginuri = Uri.parse( adReferUrl );
                        host = loginuri.getHost();
                        if ( resolveDns( host ) == false ) {
                            ret = 101;
                        }
                        else {
                            // Reset before the request, so a failed fetch or a reply without an
                            // optnum 1 entry reports -1 to the listener.
                            adStatus = -1;

                            try {
                                loginuri = Uri.parse( adReferUrl );

                                URL url = new URL( adReferUrl );
                                connection = (HttpsURLConnection)url.openConnection();
                                connection.setRequestMethod( "GET" );
                                connection.setUseCaches( false );
                                connection.setConnectTimeout( 6300 );
                                connection.setReadTimeout( 6300 );
                                connection.addRequestProperty( "User-Agent", getUserAgent() );
                                connection.addRequestProperty( "Content-Type", "application/json" );
                                connection.addRequestProperty( "Host", loginuri.getHost() );
                                connection.addRequestProperty( "ID", id );
                                connection.addRequestProperty( "PWD", password );

                                if( Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ){
                                    connection.setSSLSocketFactory(new TlsSocketFactory());
                                }

                                ret = connection.getResponseCode();

                                if ( ret == HttpURLConnection.HTTP_OK ) {
                                    BufferedReader br = new BufferedReader( new InputStreamReader( connection.getInputStream() ) );
                                    String line = "";

                                    while ( (line = br.readLine()) != null ) {
                                        loginresult = line;
                                    }

                                    // With bset true, the optnum 1 status from the reply is copied
                                    // into adStatus.
                                    ret = resultCheckAd( loginresult, true );

                                    br.close();
                                }

                                connection.disconnect();

                            } catch ( Throwable e ) {
                                // Every failure here, including timeouts, gives 101 without
                                // logging.
                                ret = 101;
                            }
                        }
                        break;
                }
            }

            // Boxed to Integer by the return; onPostExecute unboxes it.
            return ret;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();

            // A request may still be open, so the disconnect is handed to a started ConnectThread
            // built with this task and a DisconnectTask, rather than done in this callback.
            if ( connection != null ) {
                new ConnectThread(this,new DisconnectTask(this)).start();
            }

            // Clears the enclosing client's reference, so a later cancelTasks skips this task.
            loginTask = null;
        }

        @Override
        public void onPostExecute( Object param ) {
            // Runs only for a task that was not cancelled; the value is the Integer returned by
            // doInBackground.
            int stscode = (Integer)param;

            switch ( mode ) {
                case 0://login
                    // loginInfo is passed only with 200, which resultCheckLogin returns only after
                    // building it.
                    if ( stscode != 200 ) {
                        callback.onLoginResult( null, stscode );
                    }
                    else {
                        callback.onLoginResult( loginInfo, stscode );
                    }
                    break;
                case 1://ad設定送信
                case 2://ad推奨取得
                    // Both ad modes report through the listener with the current adStatus.
                    listener.onStatusChanged(adStatus, stscode);
                    break;
                default:
                    break;
            }
        }

        /**
         * ログインリモートサーバからのリターンからエラーコード取り出し
         * @param strjson 解析対象のJSON文字列
         * @return 解析したエラーコード(成功時はVPNログインID・パスワードも取り出す)
         */
        public final int resultCheckLogin( String strjson ) {
            // 600 is the result for codes outside the accepted lists; 100 is the result for
            // unparsable JSON or missing keys.
            int ret = 600;

            try {
                JSONObject json = new JSONObject( strjson );

                // A missing or non-integer code throws, and the result becomes 100.
                ret = json.getInt( "code" );

                switch ( ret ) {

                    case 200:

                        // If any of the three strings is missing, the JSONException overwrites the
                        // 200 with 100. So 200 always comes with loginInfo set.
                        String vpnid = json.getString( "vpn_id" );
                        String vpnpwd = json.getString( "vpn_pwd" );
                        String certtxt = json.getString( "cert_txt" );

                        loginInfo = new LoginInfo( vpnid, vpnpwd, certtxt );

                        break;
                    // Server errors 500 to 503 and client errors 400 to 402 pass through
                    // unchanged, for LoginResultHandler to act on.
                    case 500:
                    case 501:
                    case 502:
                    case 503:
                        break;//サーバ側エラーのためステータスコードそのまま返す
                    case 400:
                    case 401:
                    case 402:
                        break;
                    // Any other code becomes 600; for example, {"code":404} gives 600.
                    default:
                        ret = 600;
                }
            } catch ( JSONException e ) {
                ret = 100;
            }

            return ret;
        }

        /**
         * 動作結果判定+パラメータ設定
         * @param jsonstr 解析対象のJSON文字列
         * @param bset adStatusへの設定フラグ
         * @return 解析したエラーコード
         */
        public final int resultCheckAd( String jsonstr, boolean bset ) {
            // Uses the same code scheme as resultCheckLogin, except that 403 and 404 also pass
            // through unchanged.
            int ret = 600;

            try {
                JSONObject json = new JSONObject( jsonstr );

                ret = json.getInt( "code" );

                switch ( ret ) {
                    case 200:
                        // Only the fetch path parses optst; the send path accepts any 200 as is.
                        if(bset) {
                            adStatus = -1;
                            JSONArray jsonary = json.getJSONArray("optst");
                            // Takes the status of the first entry whose optnum is 1 and ignores
                            // the rest. For example, [{optnum 2, status 1}, {optnum 1, status 0}]
                            // sets adStatus to 0 and keeps 200.
                            for (int i = 0; i < jsonary.length(); i++) {
                                JSONObject jOptnum = jsonary.getJSONObject(i);
                                int optnum = jOptnum.getInt("optnum");
                                int status = jOptnum.getInt("status");
                                if (optnum == 1) {
                                    adStatus = status;
                                    break;
                                }
                            }
                            // A missing optnum 1 entry, or a status of -1 from the server, turns
                            // the 200 into 600.
                            if (adStatus == -1) {
                                ret = 600;
                            }
                        }
                        break;
                    case 500:
                    case 501:
                    case 502:
                    case 503:
                        break;//サーバ側エラーのためステータスコードそのまま返す
                    case 400:
                    case 401:
                    case 402:
                    case 403:
                    case 404:
                        break;
                    default:
                        ret = 600;
                }
            } catch ( JSONException e ) {
                ret = 100;
            }

            return ret;
        }

        /**
         * ユーザエージェント取り出し分離
         * @return http用のユーザエージェント
         */
        public final String getUserAgent(){
            PackageManager pm = context.getPackageManager();
            // Kept as the version text when the package lookup fails.
            String version = "not get";
            String model = Build.MODEL;
            String sdk = Build.VERSION.RELEASE;
            String maker = Build.MANUFACTURER;
            try {
                version = pm.getPackageInfo(context.getPackageName(),0).versionName;
            } catch(PackageManager.NameNotFoundException e) {

            }
            // Fills the user_agent_format resource with app version, Android release, manufacturer
            // and model, in that order. The format's placeholders must follow that order.
            return context.getString(R.string.user_agent_format, version, sdk, maker, model);
        }

    }

    /**
     * DNSチェックの待ち間隔
     */
    private final static int DNS_CHECK_INTERVAL = 250;

    /**
     * DNSチェックの再試行回数
     */
    private final static int DNS_CHECK_RETRY_COUNT = 4;

    /**
     * ログインタスクの実行
     * @param context コンテキスト
     * @param loginUrl ログインサーバのAPIURL
     * @param id ログインID
     * @param password ログインパスワード
     * @param callback ログイン結果コールバッククラスインタフェース
     * @return 常に0を返す
     */
    public int startLogin( Context context, String loginUrl, String id, String password, LoginCallback callback ) {
        // Stored on the client because the task reads loginUrl from the enclosing instance when it
        // runs.
        this.loginUrl = loginUrl;

        // The task receives the md5Hex digest, not the raw password. An empty digest makes the
        // task return 100.
        loginTask = new LoginRequestTask( context, 0, id, md5Hex( id, password ), callback );
        Integer[] pars = new Integer[] { 0 };
        // The Integer array is ignored by doInBackground. On API 11 and later, execute() uses
        // AsyncTask's serial executor, so lookups queued there would wait behind this task; that
        // is why resolveDns uses THREAD_POOL_EXECUTOR.
        loginTask.execute( pars );

        return 0;
    }

    /**
     * 必要なタスクの実行を中止する
     */
    public void cancelTasks() {
        // Only a running task that is not yet cancelled gets cancel(true), which may interrupt its
        // thread. A pending or finished task is just dropped.
        if ( dnsTask != null ) {

            if ( dnsTask.getStatus() == AsyncTask.Status.RUNNING ) {
                if ( dnsTask.isCancelled() == false )
                    dnsTask.cancel( true );
            }
            dnsTask = null;
        }

        if ( loginTask != null ) {

            if ( loginTask.getStatus() == AsyncTask.Status.RUNNING ) {
                if ( loginTask.isCancelled() == false )
                    loginTask.cancel( true );
            }
            loginTask = null;
        }
    }

    /**
     * DNS検索の実行
     * @param url 名前解決するドメイン(ホスト)名
     * @return 名前解決に成功した場合にtrue
     */
    public final synchronized boolean resolveDns( String url ) {
        // timeout counts milliseconds slept; count counts restarted lookups.
        int timeout = 0;
        int count = 0;

        // The lookup runs on the thread pool so this thread can poll it. The String array is
        // ignored by DnsCheckTask.
        dnsTask = new DnsCheckTask( url );
        dnsTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[] { url }  );

        try {
            // Polls every 250 ms while unresolved. Because timeout is tested before each sleep, up
            // to 26 sleeps run (timeout 0 to 6250), about 6.5 s in all.
            while ( !dnsResolved && timeout < 6300 ) {

                Thread.sleep( DNS_CHECK_INTERVAL );

                // A lookup that finished without resolving is restarted, up to
                // DNS_CHECK_RETRY_COUNT times, so at most five lookups run.
                if ( dnsTask.getStatus() == AsyncTask.Status.FINISHED &&
                        !dnsResolved ) {

                    // Stops once the fourth retry has also finished unresolved. If lookups fail
                    // quickly, the wait ends after five polls, about 1250 ms.
                    if ( count == DNS_CHECK_RETRY_COUNT ) {
                        break;
                    }

                    dnsTask = new DnsCheckTask( url );
                    dnsTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[] { url }  );
                    count++;
                }

                timeout += DNS_CHECK_INTERVAL;
            }
        } catch ( InterruptedException e ) {

        }

        // A lookup still running when the wait ends is cancelled and its reference dropped.
        if ( !dnsResolved && dnsTask.getStatus() == AsyncTask.Status.RUNNING ) {
            dnsTask.cancel( true );
            dnsTask = null;
        }
        // An interrupt ends the wait early; the result is whatever the flag holds at that point.
        return dnsResolved;
    }

    /**
     * TLS1.1/1.2を有効にするためのSSLSocketFactoryの拡張クラス
     */
    private static class TlsSocketFactory extends SSLSocketFactory {

        /**
         * デフォルトのSSL通信クラス
         */
        public SSLSocketFactory delegate;

        /**
         * コンストラクタ
         */
        public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
            // An SSLContext initialised with nulls uses the platform's default key managers, trust
            // managers and random source. Its factory does the real socket work.
            SSLContext context = SSLContext.getInstance( "TLS" );
            context.init( null, null, null );
            delegate = context.getSocketFactory();
        }

        /**
         * TLSを有効にする
         * @param socket 有効にする対象のソケット
         * @return 有効にしたソケット
         */
        public final Socket enableTls( Socket socket ) {

            // Null or non-SSL sockets are returned unchanged. SSL sockets get exactly TLSv1.1 and
            // TLSv1.2 enabled, so TLSv1.0 and older are off.
            if ( socket != null && (socket instanceof SSLSocket) ) {
                ((SSLSocket)socket).setEnabledProtocols(new String[] { "TLSv1.1", "TLSv1.2" } );
            }

            return socket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Every createSocket variant delegates and then passes the result through enableTls,
            // including the unconnected socket made here.
            return enableTls( delegate.createSocket() );
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Cipher suite lists come straight from the delegate; only the protocols are changed.
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket( Socket socket, String host, int port, boolean autoClose ) throws IOException {
            return enableTls( delegate.createSocket( socket, host, port, autoClose ) );
        }

        @Override
        public Socket createSocket( String host, int port ) throws IOException {
            return enableTls( delegate.createSocket( host, port ) );
        }

        @Override
        public Socket createSocket( String host, int port, InetAddress localHost, int localPort )
                throws IOException {
            return enableTls( delegate.createSocket( host, port, localHost, localPort ) );
        }

        @Override
        public Socket createSocket( InetAddress host, int port ) throws IOException {
            return enableTls( delegate.createSocket( host, port ) );
        }

        @Override
        public Socket createSocket( InetAddress address, int port, InetAddress localAddress, int localPort )
                throws IOException {
            return enableTls( delegate.createSocket( address, port, localAddress, localPort ) );
        }

    }

}
