/*
 * Runs one proxied connection on its own thread. It opens a TLS socket to the proxy host and port,
 * completes a handshake with host-name checking, and then pairs that socket with the local socket
 * it was given. Two ProxyHandler threads copy bytes, one from local to proxy and one back, and
 * this thread waits for both before closing both sockets. If connecting or the handshake fails,
 * the error is recorded in the application's exception log and the sockets are closed, so the
 * local side is not left waiting.
 */
package proxy.browser.Bovada.app.networks.handlers;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import proxy.browser.Bovada.app.ProxyBrowserApplication;
import proxy.browser.Bovada.app.networks.listeners.ProxyListener;

public class ConnectionWrapper extends Thread {

    private static final String LOG_TAG = "ConnectionWrapper";
    /**
     * run casts the created socket to SSLSocket, so this factory must produce SSL sockets.
     */
    private SSLSocketFactory sf;
    private Socket localSocket;
    private String proxyHost;
    private int proxyPort;
    /**
     * Connect timeout in milliseconds for reaching the proxy; zero means wait without limit.
     */
    private int timeout;

    public ConnectionWrapper(SSLSocketFactory sf, Socket localSocket, String proxyHost, int proxyPort, int timeout, String name) {
        this.sf = sf;
        this.localSocket = localSocket;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.timeout = timeout;
        setName(name);
    }

    public void run() {
        Socket sslsocket = null;
        try {
            // An unconnected socket is created first so that the connect call can apply the
            // timeout.
            sslsocket = this.sf.createSocket();
            sslsocket.connect(new InetSocketAddress(this.proxyHost, this.proxyPort), this.timeout);
            sslsocket.setKeepAlive(true);
            // The handshake also checks that the proxy's certificate is for proxyHost.
            SSLParameters parameters = ((SSLSocket) sslsocket).getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ((SSLSocket) sslsocket).setSSLParameters(parameters);
            ((SSLSocket) sslsocket).startHandshake();
        } catch (IOException e) {
            // On connect or handshake failure both sockets are closed, so the local client stops
            // waiting.
            String msg = "Can't create a secure connection : " + e.toString();
            String stack = ProxyBrowserApplication.getInstance().createStackString(e);
            ProxyBrowserApplication.getInstance().addSystemException(msg, ProxyListener.class.getName(), stack);
            Log.d(LOG_TAG, msg, e);
            if (sslsocket != null) {
                try {
                    sslsocket.close();
                } catch (IOException ex) { /* Ignore */ }
            }
            try {
                this.localSocket.close();
            } catch (IOException ex) { /* Ignore */ }

            return;
        }

        if (this.localSocket == null) {
            ProxyBrowserApplication.getInstance().addSystemException("One of the socket is null. Stopping Execution", ProxyListener.class.getName(), null);
            Log.d(LOG_TAG, "One of the socket is null. Stopping Execution");
            return;
        } else if (sslsocket.isBound()) {
            // Thread names carry a direction suffix so the two relays can be told apart.
            Thread clientServer = new ProxyHandler(this.localSocket, sslsocket, getName() + "Upstream");
            clientServer.start();

            Thread serverClient = new ProxyHandler(sslsocket, this.localSocket,
                    getName() + "Downstream");
            serverClient.start();
            try {
                // When either direction ends, its handler closes its channels and with them the
                // sockets. That makes the other direction's read fail and end as well, so both
                // joins return.
                clientServer.join();
                serverClient.join();
            } catch (InterruptedException e) {
                String msg = "Connection thread was interrupted error : " + e.toString();
                String stack = ProxyBrowserApplication.getInstance().createStackString(e);
                ProxyBrowserApplication.getInstance().addSystemException(msg, ProxyListener.class.getName(), stack);
                Log.d(LOG_TAG, msg, e);
            } finally {

                // Closing a socket that is already closed has no effect. These closes also cover
                // the case where this thread is interrupted while the relays are still running.
                try {
                    sslsocket.close();
                } catch (IOException ex) { /* Ignore */ }
                try {
                    this.localSocket.close();
                } catch (IOException ex) { /* Ignore */ }
            }
        }
    }
}
