/*
 * Runs the splash screen's configuration task against a local config server, and in most tests a
 * local proxy, then checks what was saved and logged and what the user sees. runUntil pumps the
 * main looper while the task runs in the background, and systemLogHas searches the system
 * exceptions for a message. Each test saves and restores the system properties, because a passing
 * proxy sets the http and https proxy properties. The tests cover a first proxy that fails
 * followed by one that passes, a wrong password, incomplete proxy entries with a plain http ping
 * URL, and a configuration answer other than 200 followed by a retry.
 */
package proxy.browser.Bovada.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import proxy.browser.Bovada.app.activities.MainActivity;
import proxy.browser.Bovada.app.activities.SplashActivity;
import proxy.browser.Bovada.app.configuration.error.ErrorMessage;
import proxy.browser.Bovada.app.networks.services.ProxyService;
import stubs.ConfigServer;
import stubs.ProxyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    private ConfigServer configServer;
    private ProxyServer proxyServer;
    private Properties savedProperties;

    @Before
    public void startStandIns() throws Exception {
        // Copied before any test can set the proxy properties, and put back in stopStandIns.
        savedProperties = (Properties) System.getProperties().clone();
        // Started on port 443, where the app fetches its configuration; tests that need another
        // file stop it and start a new one.
        configServer = new ConfigServer(443, Paths.get("stubs/proxy-config.json"));
    }

    @After
    public void stopStandIns() throws Exception {
        System.setProperties(savedProperties);
        configServer.stop();
        // Not every test starts a proxy server, so this stays null in those tests.
        if (proxyServer != null) {
            proxyServer.shutdown();
        }
    }

    /** Plays the main looper until the configuration task has ended. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Waits for up to 1200 rounds of 50 ms (about 60 seconds); the sleep gives the background
        // task time, and idle runs whatever it has posted to the main thread.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop, so finishing on the last round still passes.
        if (!done.getAsBoolean()) {
            fail("the configuration task did not end");
        }
    }

    static boolean systemLogHas(String text) {
        for (ErrorMessage error : ProxyBrowserApplication.getInstance().getErrorHandler().getSystemExceptions()) {
            // Matches on a substring, so a test needs only a distinctive part of the message.
            if (error.getMessage().contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theFirstProxyThatPassesIsSavedAndBrowsingStarts() throws Exception {
        // Uses the build's credentials, so the proxy on port 8443 passes its check.
        proxyServer = new ProxyServer(8443, BuildConfig.PROXY_LOGIN, BuildConfig.PROXY_PASSWORD);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        runUntil(splash::isFinishing);

        Application app = RuntimeEnvironment.getApplication();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The proxy on port 8442 failed and was logged, and the check went on to the next proxy
        // instead of stopping.
        assertTrue(systemLogHas("Proxy is unavailable(could not connect). Host: localhost:8442"));

        // The relay service is asked for with the proxy that passed.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ProxyService.class.getName(), service.getComponent().getClassName());
        assertEquals("localhost", service.getStringExtra("proxyHost"));
        assertEquals(8443, service.getIntExtra("proxyPort", 0));

        SharedPreferences prefs = app.getSharedPreferences("proxyConfiguration", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("proxyEnable", false));
        assertEquals("localhost", prefs.getString("proxyHost", null));
        assertEquals(8443, prefs.getInt("proxyPort", 0));
        assertEquals("https://cdn.example/home", prefs.getString("homePage", null));
        assertEquals("support@cdn.example", prefs.getString("supportEmail", null));
        // Whitelist entries are saved as patterns, which is why the dot is escaped.
        assertEquals(new HashSet<>(Arrays.asList("cdn\\.example", "localhost")), prefs.getStringSet("whitelistSet", null));
        assertEquals(new HashSet<>(Arrays.asList("localhost", "127.0.0.1")), prefs.getStringSet("exclusionSet", null));

        assertFalse(ProxyBrowserApplication.getInstance().getWhitelistValidator().validateHost("elsewhere.example"));
        assertTrue(ProxyBrowserApplication.getInstance().getWhitelistValidator().validateHost("cdn.example"));
        // Only a passing proxy sets these properties, which is why each test restores them.
        assertEquals("localhost", System.getProperty("https.proxyHost"));
        assertEquals("8443", System.getProperty("https.proxyPort"));
    }

    @Test
    public void aWrongProxyPasswordFailsEveryRound() throws Exception {
        // A wrong password makes the only reachable proxy fail, so the round ends in a toast and
        // the retry button.
        proxyServer = new ProxyServer(8443, BuildConfig.PROXY_LOGIN, "another password");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View retry = splash.findViewById(R.id.retry_button);

        runUntil(() -> retry.getVisibility() == View.VISIBLE);

        assertTrue(systemLogHas("Proxy is unavailable(could not connect). Host: localhost:8443"));
        assertEquals(splash.getString(R.string.toastMessage), ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
        // No proxy passed, so the https proxy host was never set.
        assertEquals(null, System.getProperty("https.proxyHost"));
    }

    @Test
    public void proxiesWithoutHostOrPortAndAPlainHttpPingUrlFailTheirChecks() throws Exception {
        proxyServer = new ProxyServer(8443, BuildConfig.PROXY_LOGIN, BuildConfig.PROXY_PASSWORD);
        Path config = Files.createTempFile("proxy-config", ".json");
        // Lists three proxies: a port with no host, a host with no port, and a complete one,
        // followed by a ping over plain http.
        Files.write(config, ("{\"pingUrl\": \"http://cdn.example/ping\", \"proxiesList\": "
                + "[{\"port\": 8443}, {\"host\": \"localhost\"}, {\"host\": \"localhost\", \"port\": 8443}]}")
                .getBytes(StandardCharsets.UTF_8));
        // Stopped first because the new server takes the same port.
        configServer.stop();
        configServer = new ConfigServer(443, config);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View retry = splash.findViewById(R.id.retry_button);

        runUntil(() -> retry.getVisibility() == View.VISIBLE);

        // The entry with a host but no port is logged with port 0.
        assertTrue(systemLogHas("Proxy is unavailable(could not connect). Host: localhost:0"));
        // The proxy stand-in relays only tunnels, so it refuses a plain http request.
        assertTrue(systemLogHas("Proxy is unavailable(bad response code). Response code is: 405"));
        Files.delete(config);
    }

    @Test
    public void aConfigurationAnswerThatIsNot200OffersRetry() throws Exception {
        configServer.stop();
        // Pointing at a file that does not exist makes the server answer 404.
        configServer = new ConfigServer(443, Paths.get("stubs/no-such-file.json"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View retry = splash.findViewById(R.id.retry_button);

        runUntil(() -> retry.getVisibility() == View.VISIBLE);

        assertTrue(systemLogHas("Configuration file is unavailable. Response code is 404"));
        assertEquals(splash.getString(R.string.toastMessage), ShadowToast.getTextOfLatestToast());
        // The progress bar is hidden once the retry button appears.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.progressBar).getVisibility());

        // Retry hides the button, shows the progress bar and runs the task again; a second 404
        // brings the system log to two entries.
        retry.performClick();
        assertEquals(View.INVISIBLE, retry.getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progressBar).getVisibility());
        runUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(2, ProxyBrowserApplication.getInstance().getErrorHandler().getSystemExceptions().size());
    }
}
