package proxy.browser.Bovada.app.networks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * Points the process, and with it the web views, at a proxy.
 */
public class ProxyUtils {

    private static final String TAG = "ProxyUtils";
    // android.net.Proxy.EXTRA_PROXY_INFO, which the SDK hides
    private static final String EXTRA_PROXY_INFO = "android.intent.extra.PROXY_INFO";

    /**
     * Sets the process's http and https proxy, with the exclusion list as non-proxy hosts, then
     * hands a PROXY_CHANGE_ACTION intent carrying the new ProxyInfo to the proxy-change receivers
     * (the web view's ProxyChangeListener) registered in the application of the given class.
     */
    public static void setProxy(Context context, String host, int port, String applicationClassName,
                                List<String> exclusionList) {
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", TextUtils.join("|", exclusionList));

        Context appContext = context.getApplicationContext();
        try {
            Field loadedApkField = Class.forName(applicationClassName).getField("mLoadedApk");
            Object loadedApk = loadedApkField.get(appContext);
            Field receiversField = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
            receiversField.setAccessible(true);
            Map<?, ?> receivers = (Map<?, ?>) receiversField.get(loadedApk);

            Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);
            intent.putExtra(EXTRA_PROXY_INFO, ProxyInfo.buildDirectProxy(host, port, exclusionList));
            for (Object contextReceivers : receivers.values()) {
                for (Object receiver : ((Map<?, ?>) contextReceivers).keySet()) {
                    if (receiver.getClass().getName().contains("ProxyChangeListener")) {
                        ((BroadcastReceiver) receiver).onReceive(appContext, intent);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Can't hand the proxy to the web views.", e);
        }
    }
}
