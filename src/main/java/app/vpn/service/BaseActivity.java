/*
 * Makes a preference screen use the extension service's assets, resources and theme. It falls back
 * to the activity's own when ExtService.instance was null as the object was built. The service
 * reference is read only once, at construction, so every override and the refresh and disconnect
 * calls follow that one choice.
 */
package app.vpn.service;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import jp.co.galsalia.vpnclient.extension.ExtService;
import jp.co.galsalia.vpnclient.standalone.R;

/**
 * サービスのリソースとテーマを使う PreferenceActivityクラス.<br>
 * setTheme(int)はテーマIDが現在と異なる場合にのみテーマを作り直す.
 */
public abstract class BaseActivity extends PreferenceActivity {

    /**
     * 独自処理用のサービスインスタンス
     */
    public ExtService service = ExtService.instance;

    /**
     * 最終設定されたテーマID
     */
    public int themeResId;

    /**
     * テーマクラス
     */
    public Resources.Theme theme;

    /**
     * サービスの requestVpnStatus() を呼び出す.
     */
    public void refreshState(){
        if( service != null ) service.requestVpnStatus();
    }

    /**
     * サービスの requestDisconnect() を呼び出す.
     */
    public void disconnectVpn(){
        if( service != null ) service.requestDisconnect();
    }

    @Override
    public AssetManager getAssets()
    {
        if( service == null ) return super.getAssets();
        else return service.getAssets();
    }

    @Override
    public Resources getResources()
    {
        if( service == null ) return super.getResources();
        else return service.getResources();
    }

    @Override
    public Resources.Theme getTheme()
    {
        if( service == null ) return super.getTheme();
        else if( theme == null ) return super.getTheme();
        else return theme;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The app theme is set before the base onCreate, so it is built from the service's
        // resources before any view is inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }

    /**
     * テーマリソースIDを比較して変更された場合のみ、ApplyThemeを行う。
     * @param resId 設定するテーマリソースID
     */
    @Override
    public void setTheme(int resId)
    {
        if( service == null ) super.setTheme(resId);
        else {
            // Rebuilding only on the first call or a changed ID keeps a repeated call with the
            // same ID from discarding the theme already built.
            if( (theme == null) || (themeResId != resId) ) {
                themeResId = resId;
                // cur is read before theme is replaced. On the first call getTheme falls back to
                // the activity's own theme; on later calls it returns the previous one, whose
                // attributes then carry over into the new theme.
                Resources.Theme cur = getTheme();
                theme = getResources().newTheme();
                if( cur != null ) theme.setTo(cur);
                onApplyThemeResource(theme, themeResId, true);
            }
        }
    }

}
