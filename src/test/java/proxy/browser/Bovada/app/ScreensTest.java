/*
 * Exercises the app's screens and its proxy helper under Robolectric. The splash test checks the
 * labels, font, progress bar and hidden retry button, then drives the configuration task with no
 * server running until the retry button appears and the connection failure is logged. The second
 * test seeds the shared preferences the main screen reads, with the proxy enabled but no home
 * page, and checks that the back key is consumed and the audit log screen shows its placeholder
 * and accepts a click on send. The last test calls ProxyUtils.setProxy and checks the JVM proxy
 * properties and the proxy-change broadcast delivered to a registered receiver.
 */
package proxy.browser.Bovada.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Properties;

import proxy.browser.Bovada.app.activities.AuditLogActivity;
import proxy.browser.Bovada.app.activities.MainActivity;
import proxy.browser.Bovada.app.activities.SplashActivity;
import proxy.browser.Bovada.app.networks.ProxyUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void splashShowsItsLabelsFontsAndProgressWhileTheConfigurationTaskRuns() throws Exception {
        // Only create is run, so the views are inflated but the activity is not yet resumed.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();

        TextView contacting = splash.findViewById(R.id.contacting_server);
        assertEquals("Contacting server", contacting.getText().toString());
        assertEquals("Establishing connection", ((TextView) splash.findViewById(R.id.establishing_connection)).getText().toString());
        assertEquals("Checking connection", ((TextView) splash.findViewById(R.id.checking_connection)).getText().toString());
        // A non-null typeface only shows some font was set, not which one.
        assertNotNull(contacting.getTypeface());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progressBar).getVisibility());
        View retry = splash.findViewById(R.id.retry_button);
        // The retry button starts invisible rather than gone, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, retry.getVisibility());

        // No configuration server is running: the task ends with the retry button.
        ConfigurationTest.runUntil(() -> retry.getVisibility() == View.VISIBLE);
        // The message is read from the system log that ConfigurationTest exposes.
        assertTrue(ConfigurationTest.systemLogHas("Can't connect to the configuration url."));
    }

    @Test
    public void withoutAHomePageNoViewIsActiveAndTheBackKeyAndTheLogMailStillWork() {
        // commit writes synchronously, so MainActivity sees the values when setupActivity creates
        // it; no home page key is stored.
        RuntimeEnvironment.getApplication().getSharedPreferences("proxyConfiguration", Context.MODE_PRIVATE).edit()
                .putBoolean("proxyEnable", true).putString("supportEmail", "support@cdn.example").commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // True means the activity consumed the back key instead of finishing.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        AuditLogActivity audit = Robolectric.setupActivity(AuditLogActivity.class);
        assertEquals("Unknown", ((TextView) audit.findViewById(R.id.userAgentTemp)).getText().toString());
        // The click only has to run without throwing; nothing about the outgoing mail is asserted.
        audit.findViewById(R.id.sendLog).performClick();
    }

    /** Stands for the web view's proxy-change receiver, which the page engine registers. */
    static class ProxyChangeListener extends BroadcastReceiver {
        /**
         * Holds the last intent delivered, so the test can read it after setProxy returns.
         */
        Intent received;

        @Override
        public void onReceive(Context context, Intent intent) {
            received = intent;
        }
    }

    @Test
    public void setProxyPointsTheProcessAndTheWebViewsAtTheProxy() {
        Application app = RuntimeEnvironment.getApplication();
        ProxyChangeListener webViewReceiver = new ProxyChangeListener();
        // The receiver is registered in the application's loaded-APK dispatcher table keyed to
        // app, rather than through registerReceiver; the assertions below require setProxy to
        // reach it there.
        app.mLoadedApk.getReceiverDispatcher(webViewReceiver, app, new Handler(), null, true);
        // setProxy changes process-wide system properties, so a copy is kept and restored in the
        // finally block to stop later tests from routing through this proxy.
        Properties saved = (Properties) System.getProperties().clone();
        try {
            ProxyUtils.setProxy(app, "proxy.example", 8443, app.getClass().getName(),
                    Arrays.asList("localhost", "cdn.example"));

            assertEquals("proxy.example", System.getProperty("http.proxyHost"));
            // System properties hold strings, so port 8443 is compared as "8443".
            assertEquals("8443", System.getProperty("http.proxyPort"));
            assertEquals("proxy.example", System.getProperty("https.proxyHost"));
            assertEquals("8443", System.getProperty("https.proxyPort"));
            // The two excluded hosts are joined with a pipe, the separator http.nonProxyHosts
            // uses.
            assertEquals("localhost|cdn.example", System.getProperty("http.nonProxyHosts"));
            assertEquals(Proxy.PROXY_CHANGE_ACTION, webViewReceiver.received.getAction());
            // The broadcast carries the same host, port and exclusion list as a ProxyInfo under
            // the platform's proxy-info extra key.
            ProxyInfo info = webViewReceiver.received.getParcelableExtra("android.intent.extra.PROXY_INFO");
            assertEquals("proxy.example", info.getHost());
            assertEquals(8443, info.getPort());
            assertEquals(Arrays.asList("localhost", "cdn.example"), Arrays.asList(info.getExclusionList()));
        } finally {
            System.setProperties(saved);
        }
    }
}
