/*
 * Checks that ProxyService, started with a proxy host and port in its intent, accepts plain HTTP
 * proxy connections on the local relay port and carries them over TLS to the proxy server. Each
 * test builds a fresh configuration server and TLS proxy in the constructor and stops both
 * afterwards. A page is fetched through the relay, and failures are recognised by the relay
 * closing the local connection and logging that no secure connection could be made. Each test
 * destroys the service and then waits until the relay port can be bound again, so the next test's
 * relay can listen on it.
 */
package proxy.browser.Bovada.app;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import javax.net.ssl.HttpsURLConnection;

import proxy.browser.Bovada.app.networks.services.ProxyService;
import stubs.ConfigServer;
import stubs.ProxyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ProxyServiceTest {

    private final ConfigServer pageServer;
    private final ProxyServer proxyServer;

    public ProxyServiceTest() throws Exception {
        pageServer = new ConfigServer(443, Paths.get("stubs/proxy-config.json"));
        // Port 8443 must match the proxyPort extra that startRelay puts in the intent; the
        // credentials are the ones the authenticator below answers with.
        proxyServer = new ProxyServer(8443, BuildConfig.PROXY_LOGIN, BuildConfig.PROXY_PASSWORD);
    }

    @After
    public void stopStandIns() throws IOException {
        pageServer.stop();
        proxyServer.shutdown();
    }

    private static String fetchThroughRelay() throws IOException {
        Proxy relay = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", BuildConfig.LOCAL_PROXY_PORT));
        // An https URL makes the client ask the relay for a CONNECT tunnel rather than a plain
        // forwarded request.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://cdn.example" + ConfigServer.PING_PATH).openConnection(relay);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void relaysLocalConnectionsOverTlsToTheProxyUntilDestroyed() throws Exception {
        // The default authenticator is process-wide; the client uses it to answer the proxy's
        // Basic challenge with the credentials ProxyServer was built with.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(BuildConfig.PROXY_LOGIN, BuildConfig.PROXY_PASSWORD.toCharArray());
            }
        });
        // localhost is the host the second test contrasts with another host, so here the proxy's
        // certificate is expected to be accepted.
        ServiceController<ProxyService> service = startRelay("localhost");

        assertEquals(ConfigServer.PING_BODY, fetchThroughRelay());

        // With the proxy closed the relay has nowhere to tunn el to, so the next fetch must fail
        // and the relay must log the failure.
        proxyServer.shutdown();
        assertTheRelayCantConnectSecurely("the relay answered without a proxy");

        service.destroy();
        // Rebinding the port proves the listener let go of it after destroy.
        waitForTheRelayPort();
    }

    @Test
    public void refusesAProxyWhoseCertificateIsForAnotherHost() throws Exception {
        ServiceController<ProxyService> service = startRelay("other-proxy.example");
        assertTheRelayCantConnectSecurely("the relay trusted a certificate for another host");
        service.destroy();
        waitForTheRelayPort();
    }

    private static ServiceController<ProxyService> startRelay(String proxyHost) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProxyService.class)
                .putExtra("proxyHost", proxyHost).putExtra("proxyPort", 8443);
        // Flags 0 and start id 1 deliver the intent to onStartCommand after onCreate.
        return Robolectric.buildService(ProxyService.class, intent).create().startCommand(0, 1);
    }

    private static void assertTheRelayCantConnectSecurely(String failure) {
        try {
            fetchThroughRelay();
            // fail throws an AssertionError, which the IOException catch does not swallow.
            fail(failure);
        } catch (IOException expected) {
            // the relay closed the local connection
        }
        assertTrue(ConfigurationTest.systemLogHas("Can't create a secure connection"));
    }

    /** The socket is closed for good once the listener's blocked accept() has returned. */
    private static void waitForTheRelayPort() throws Exception {
        // At most 20 binds, 100 ms apart, so about 1.9 seconds of sleeping before the last
        // BindException is rethrown.
        for (int tries = 1; ; tries++) {
            try {
                // Binding on loopback and closing at once only tests that the port is free.
                new ServerSocket(BuildConfig.LOCAL_PROXY_PORT, 50, InetAddress.getLoopbackAddress()).close();
                break;
            } catch (BindException stillHeld) {
                if (tries == 20) {
                    throw stillHeld;
                }
                Thread.sleep(100);
            }
        }
    }
}
