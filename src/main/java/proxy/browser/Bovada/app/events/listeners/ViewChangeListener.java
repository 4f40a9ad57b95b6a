/*
 * Callback contract for two notices about a ProxyWebView: it became current, or it was removed.
 */
package proxy.browser.Bovada.app.events.listeners;

import java.util.EventListener;

import proxy.browser.Bovada.app.ui.views.ProxyWebView;

public interface ViewChangeListener extends EventListener {

    void viewChanged(ProxyWebView view);

    void viewRemoved(ProxyWebView view);
}
