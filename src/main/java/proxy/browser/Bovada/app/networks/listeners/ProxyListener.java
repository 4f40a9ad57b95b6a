/*
 * Accepts client connections on a local loopback port and hands each one to its own
 * ConnectionWrapper thread, together with the target proxy host, port, timeout and a shared TLS
 * socket factory. start() binds the server socket on the caller's thread and keeps any bind error,
 * which run() then rethrows so it is logged and recorded as a system exception. run() loops on
 * accept() until stopProxyListener() clears the running flag, closes the socket and interrupts the
 * thread. The accept timeout makes the loop wake up regularly to check for a stop.
 */
package proxy.browser.Bovada.app.networks.listeners;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import proxy.browser.Bovada.app.BuildConfig;
import proxy.browser.Bovada.app.ProxyBrowserApplication;
import proxy.browser.Bovada.app.networks.handlers.ConnectionWrapper;

/**
 * An listener that is used by all incoming connections to get redirect to a destination server
 */

public class ProxyListener extends Thread {

    private static String LOG_TAG = "ProxyListener";

    /**
     * Built lazily by getSocketFactory(), which only the listener thread calls; it stays null if
     * the TLS context cannot be set up.
     */
    private SSLSocketFactory sslSocketFactory;
    public ServerSocket server = null;
    /**
     * Set by start() when binding fails; in that case server stays null and run() exits at its
     * first check.
     */
    private IOException bindException;
    /**
     * Volatile because stopProxyListener() writes it from another thread while run() reads it on
     * every loop pass.
     */
    private volatile boolean running = true;
    private int timeout;
    private String proxyHost;
    private int proxyPort;

    public ProxyListener(String host, int port,int timeout) {
        this.proxyHost = host;
        this.proxyPort = port;
        this.timeout = timeout;
    }

    /**
     * Creates a TLS context with the default key and trust managers on first use and reuses it
     * afterwards; on failure it logs and returns null, and the next call tries again.
     */
    public final SSLSocketFactory getSocketFactory() {
        if (sslSocketFactory == null) {
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                // Default trust managers validate the server certificate chain
                sc.init(null, null, new SecureRandom());
                sslSocketFactory = sc.getSocketFactory();
            } catch (KeyManagementException e) {
                Log.d(LOG_TAG,"No SSL algorithm support: " + e.toString());
            } catch (NoSuchAlgorithmException e) {
                Log.d(LOG_TAG,"No common SSL algorithm found: " + e.toString());
            }
        }
        return sslSocketFactory;
    }

    /**
     * Closing the server socket makes a blocked accept() throw a SocketException, so run() goes
     * round the loop once more, sees running is false and ends.
     */
    public synchronized void stopProxyListener()
    {
        running = false;

        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                // Ignored, because we cannot handle it
            }
        }

        super.interrupt();

        Log.d(LOG_TAG,"Stopped listener " + getName());
    }

    /**
     * Binds before the thread starts, so the port is listening when start() returns; a bind
     * failure is reported by run().
     */
    @Override
    public synchronized void start() {
        try {
            server = new ServerSocket(BuildConfig.LOCAL_PROXY_PORT, 50, InetAddress.getLoopbackAddress());
        } catch (IOException exception) {
            bindException = exception;
        }
        super.start();
    }

    @Override
    public void run() {
        int threadNumber = 1;

        try
        {
            // Rethrowing sends a bind failure to the outer catch, so it is reported in the same
            // way as any other fatal I/O error.
            if (bindException != null) {
                throw bindException;
            }
            // With a timeout, accept() throws SocketTimeoutException, which the inner IOException
            // catch logs; the loop then rechecks running and the interrupt flag instead of
            // blocking forever.
            server.setSoTimeout(timeout);

            while (running) {
                if (isInterrupted()) {
                    Log.d(LOG_TAG,"Interrupted server thread, closing sockets.");

                    if (server != null) {
                        server.close();
                    }

                    return;
                }

                Log.d(LOG_TAG,"Waiting for a connection. " + getName() + "-----Host:"+proxyHost);
                try {
                    Socket socket = server.accept();
                    Log.d(LOG_TAG,"Client connection accepted");

                    if(socket!=null && socket.isConnected()){
                        // Connection threads are named Thread1, Thread2 and so on; the counter
                        // belongs to this listener and is reset only when a new listener is
                        // created.
                        ConnectionWrapper connection = new ConnectionWrapper(getSocketFactory(), socket,proxyHost,proxyPort,timeout, "Thread" + threadNumber++);
                        connection.start();
                    }
                } catch(SocketException exception) {
                    // Per-connection errors are logged and the loop keeps accepting; only errors
                    // outside this inner try end the thread.
                    Log.d(LOG_TAG,"Accept failure: " + exception.toString(), exception);
                } catch (IOException exception) {
                    Log.d(LOG_TAG,"IOException: " + exception.toString(), exception);
                }
            }
        }
        catch(IOException exception)
        {
            String description = "IOException: " + exception.getMessage();
            String stackTrace  = ProxyBrowserApplication.getInstance().createStackString(exception);

            ProxyBrowserApplication.getInstance().addSystemException(description,ProxyListener.class.getName(),stackTrace );
            Log.e(LOG_TAG,description, exception);
        }
    }
}
