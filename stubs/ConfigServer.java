// Stand-in for the remote configuration server, which can't be had here: an HTTPS server that
// serves the configuration file at the path SplashActivity fetches, and a page for the
// configuration's pingUrl. Alone: java stubs/ConfigServer.java [port] [config file] (as root for 443).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConfigServer {

    public static final String CONFIG_PATH = "/config/proxy-config.json";
    public static final String PING_PATH = "/ping";
    public static final String PING_BODY = "pong";

    private final HttpsServer server;

    /**
     * Serves configFile at CONFIG_PATH, 404 while it does not exist, and PING_BODY at PING_PATH.
     */
    public ConfigServer(int port, Path configFile) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext(CONFIG_PATH, exchange -> {
            if (Files.isRegularFile(configFile)) {
                reply(exchange, 200, Files.readAllBytes(configFile));
            } else {
                reply(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext(PING_PATH, exchange -> {
            // Closes the connection, so that no later check passes through a kept-alive tunnel.
            exchange.getResponseHeaders().set("Connection", "close");
            reply(exchange, 200, PING_BODY.getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The stand-ins' one certificate, stubs/standin.p12 (run from the project's folder). */
    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        Path config = args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs/proxy-config.json");
        new ConfigServer(port, config);
        System.out.println("Configuration server on https://127.0.0.1:" + port + CONFIG_PATH + " serving " + config);
    }
}
