/*
 * Relays one direction of a proxied connection on its own thread, moving data through a 16 KB
 * direct buffer between NIO channels wrapped around the two sockets' streams. A SocketException,
 * the usual way a relay ends once the other direction has closed, is only logged at debug level.
 * Any other exception is also recorded in the application's exception log.
 */
package proxy.browser.Bovada.app.networks.handlers;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import proxy.browser.Bovada.app.ProxyBrowserApplication;

/**
 * Copies bytes one way from sender to receiver until end of stream; closing the channels closes the
 * underlying streams and with them both sockets.
 */
public class ProxyHandler extends Thread {

    private Socket sender;
    private Socket receiver;
    private static String LOG_TAG = "ProxyHandler";

    public ProxyHandler(Socket senderSocket, Socket receiverSocket, String name) {
        this.sender = senderSocket;
        this.receiver = receiverSocket;
        setName(name);
    }

    public void run() {
        final int BUFFER_SIZE = 16384;
        ReadableByteChannel input = null;
        WritableByteChannel output = null;
        ByteBuffer buffer = null;
        try {
            buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
            input = Channels.newChannel(sender.getInputStream());
            output = Channels.newChannel(receiver.getOutputStream());

            // Keep reading data from the stream and sending it down
            while (input.read(buffer) != -1) {
                ((Buffer) buffer).flip();
                // A write may send only part of the buffer. compact then keeps the unsent bytes at
                // the front, and the next read appends after them.
                output.write(buffer);
                buffer.compact();
            }
            // Flush the contents of the buffer
            ((Buffer) buffer).flip();
            // After end of stream, bytes left over from partial writes are sent before closing.
            // Example: if 100 bytes remained unsent, flip sets the limit to 100 and this loop
            // writes them out.
            while (buffer.hasRemaining()) {
                output.write(buffer);
            }
        } catch (SocketException e) {
            // Expected when the peer or the opposite relay closes a socket, so it is not recorded
            // as an application error.
            Log.d(LOG_TAG, "Socket Exception: " + e.toString(), e);

        } catch (Exception e) {

            String msg = "Exception:: " + e.toString();
            String stack = ProxyBrowserApplication.getInstance().createStackString(e);
            ProxyBrowserApplication.getInstance().addSystemException(msg, ProxyHandler.class.getName(), stack);
            Log.e(LOG_TAG, msg, e);

        } finally {
            // After these closes, the opposite relay's blocked read or write fails with a
            // SocketException, and that thread ends too.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) { /* Ignore */ }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) { /* Ignore */ }
            }
        }
    }
}
