/*
 * Shared string constants: words for connection state and label prefixes for a host and a proxy
 * server.
 */
package proxy.browser.Bovada.app.configuration;

public class ConnectionsConstants {
    public static final String CONNECTED = "Connected";
    public static final String HOST = "Host: ";
    public static final String PROXY = "Proxy Server: ";
    public static final String DISCONNECTED = "DISCONNECTED";
}
