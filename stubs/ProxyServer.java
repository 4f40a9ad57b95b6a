// Stand-in for the remote proxy, which can't be had here: an HTTP proxy over TLS that asks for
// Basic proxy authentication with the user and password it was started with and relays CONNECT
// tunnels both ways. Alone: java stubs/ProxyServer.java <port> <user> <password>
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProxyServer extends Thread {

    private final ServerSocket server;
    private final String expectedAuthorization;

    public ProxyServer(int port, String user, String password) throws Exception {
        server = sslContext().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        expectedAuthorization = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        setDaemon(true);
        start();
    }

    public void shutdown() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                // closed by shutdown, or a failed handshake
            }
        }
    }

    /** Answers one request: an authorised CONNECT is relayed, anything else closes the connection. */
    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String head = readHead(in);
            if (head == null) {
                return;
            }
            String[] request = head.split("\r\n")[0].split(" ");
            if (!request[0].equals("CONNECT")) {
                write(out, "HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
            } else if (!authorised(head)) {
                // Closes the connection, so that no client keeps it for a later request.
                write(out, "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
                        + "Content-Length: 0\r\nConnection: close\r\n\r\n");
            } else {
                int colon = request[1].lastIndexOf(':');
                Socket target = new Socket(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1)));
                write(out, "HTTP/1.1 200 Connection established\r\n\r\n");
                Thread upstream = new Thread(() -> copy(in, target));
                upstream.start();
                copy(target.getInputStream(), client);
                upstream.join();
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            // the client or the target went away
        } finally {
            try {
                client.close();
            } catch (IOException e) { /* closed */ }
        }
    }

    /** Header names are case-insensitive. */
    private boolean authorised(String head) {
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).equalsIgnoreCase("Proxy-Authorization")
                    && line.substring(colon + 1).trim().equals(expectedAuthorization)) {
                return true;
            }
        }
        return false;
    }

    /** Copies until end of stream, then closes the receiving socket's output. */
    private static void copy(InputStream from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            int read;
            while ((read = from.read(buffer)) != -1) {
                to.getOutputStream().write(buffer, 0, read);
            }
            to.close();
        } catch (IOException e) {
            try {
                to.close();
            } catch (IOException ignored) { /* closed */ }
        }
    }

    /** Reads a request head up to its empty line; null at end of stream. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            String text = head.toString(StandardCharsets.ISO_8859_1);
            if (text.endsWith("\r\n\r\n")) {
                return text;
            }
        }
        return null;
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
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
        ProxyServer proxy = new ProxyServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("TLS proxy on 127.0.0.1:" + args[0]);
        proxy.join();
    }
}
