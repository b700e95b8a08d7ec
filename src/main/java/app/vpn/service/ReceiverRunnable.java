/*
 * Carries one received context and intent to NetworkReceiver.handleIntent when a handler runs it,
 * so the broadcast is handled on that handler's thread.
 */
package app.vpn.service;

import android.content.Context;
import android.content.Intent;

/**
 * 受信したインテントをハンドラ上で処理するためのRunnable.
 */
public class ReceiverRunnable implements Runnable {

    /**
     * 受信処理を行うレシーバ
     */
    public final NetworkReceiver networkReceiver;

    public final Context context;
    public final Intent intent;

    public ReceiverRunnable(NetworkReceiver pNetworkReceiver, Context pContext, Intent pIntent){
        networkReceiver = pNetworkReceiver;
        context = pContext;
        intent = pIntent;
    }

    @Override
    public void run() { networkReceiver.handleIntent(context, intent); }

};
