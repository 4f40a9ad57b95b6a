/*
 * Runs the app end to end under Robolectric against local config and proxy servers and prints what
 * each screen shows. It waits on the launcher activity until the configuration task either
 * finishes the splash or reveals the retry button. On success it starts the relay service, the
 * main activity and the saved proxy settings in turn and prints them; on failure it prints the
 * toast and the button text. The finally block restores the system properties and stops both
 * servers, whichever path was taken.
 */
package proxy.browser.Bovada.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.Properties;

import proxy.browser.Bovada.app.networks.services.ProxyService;
import proxy.browser.Bovada.app.ui.tab.NavigationContainer;
import proxy.browser.Bovada.app.ui.tab.NavigationTab;
import proxy.browser.Bovada.app.ui.views.ProxyWebView;
import stubs.ConfigServer;
import stubs.ProxyServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (not a test): `mvn test -Dtest=AppLauncher` starts the stand-ins, runs the
 * launcher activity under Robolectric until the configuration task ends and prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Serves the bundled JSON configuration on port 443, where the app fetches it.
        ConfigServer configServer = new ConfigServer(443, Paths.get("stubs/proxy-config.json"));
        // Uses the build's own proxy credentials, so the proxy check can pass.
        ProxyServer proxyServer = new ProxyServer(8443, BuildConfig.PROXY_LOGIN, BuildConfig.PROXY_PASSWORD);
        // Takes a copy because a passing proxy check writes the http and https proxy properties,
        // which would otherwise leak into later runs in the same JVM.
        Properties savedProperties = (Properties) System.getProperties().clone();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Resolves the launcher activity from the manifest, so the run follows whatever
            // activity the package declares as its entry point.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity splash = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            // Captured before the wait because the stop condition polls its visibility.
            View retry = splash.findViewById(R.id.retry_button);
            System.out.println("== " + splash.getClass().getSimpleName());
            // Prints the three status lines in the order the splash shows them.
            for (int id : new int[]{R.id.contacting_server, R.id.establishing_connection, R.id.checking_connection}) {
                System.out.println(((TextView) splash.findViewById(id)).getText());
            }

            // Polls for up to 1200 rounds of 50 ms (about 60 seconds) and fails if neither outcome
            // appears in that time.
            ConfigurationTest.runUntil(() -> splash.isFinishing() || retry.getVisibility() == View.VISIBLE);

            // A finishing splash means a proxy passed; otherwise the retry button is what ended
            // the wait.
            if (splash.isFinishing()) {
                // The host starts the service that the splash asked for.
                ServiceController<ProxyService> relay = Robolectric.buildService(ProxyService.class,
                        shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
                System.out.println("relay: 127.0.0.1:" + BuildConfig.LOCAL_PROXY_PORT);
                // The splash's next started activity is the browser screen, which is built from
                // that same intent.
                Intent next = shadowOf(splash).getNextStartedActivity();
                Activity main = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                System.out.println("== " + main.getClass().getSimpleName());
                // Reads the view that the application's view manager holds as current, which is
                // the one the home page was loaded into.
                ProxyWebView browser = ProxyBrowserApplication.getInstance().getViewManager().getCurrentView();
                System.out.println("loaded: " + shadowOf(browser).getLastLoadedUrl());
                NavigationContainer tabs = main.findViewById(R.id.buttonsLayouts);
                // Child 0 of each tab is its title view.
                for (int i = 0; i < tabs.getChildCount(); i++) {
                    System.out.println("tab " + (i + 1) + ": " + ((TextView) ((NavigationTab) tabs.getChildAt(i)).getChildAt(0)).getText());
                }
                SharedPreferences prefs = app.getSharedPreferences("proxyConfiguration", Context.MODE_PRIVATE);
                // Falls back to an empty host and port 0 if nothing was saved.
                System.out.println("proxy: " + prefs.getString("proxyHost", "") + ":" + prefs.getInt("proxyPort", 0));
                // Destroys the relay here because it exists only on the success path, so the
                // finally block cannot reach it.
                relay.destroy();
            } else {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                System.out.println("button: " + ((TextView) retry).getText());
            }
        } finally {
            // Restores the properties first, before both servers are shut down.
            System.setProperties(savedProperties);
            proxyServer.shutdown();
            configServer.stop();
        }
    }
}
