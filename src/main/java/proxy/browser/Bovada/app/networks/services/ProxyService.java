/*
 * An Android service that starts one ProxyListener for the proxy host and port passed in the start
 * intent, and stops it when the service is destroyed. Binding is not supported.
 */
package proxy.browser.Bovada.app.networks.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import proxy.browser.Bovada.app.BuildConfig;
import proxy.browser.Bovada.app.networks.listeners.ProxyListener;

/**
 * Service to instantiate a new ProxyListener with a specific Host and Port details for current Internet session
 */
public class ProxyService extends Service {

    private static String LOG_TAG = "ProxyService";
    private ProxyListener listener;

    @Override
    public void onDestroy() {
        if (listener != null) {
            listener.stopProxyListener();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must carry extras with proxyHost and proxyPort; if the port is missing,
        // getInt gives 0.
        String host = intent.getExtras().getString("proxyHost");
        int port = intent.getExtras().getInt("proxyPort");

        // Only the first start command creates a listener, so host and port values sent by later
        // starts are ignored.
        if(listener==null){
            listener = new ProxyListener(host,port,BuildConfig.DEFAULT_TIMEOUT);
            listener.start();
        }

        // After the process is killed, the system does not restart the service on its own.
        return START_NOT_STICKY;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
