/*
 * Callback contract for being told which ProxyWebView's navigation state changed.
 */
package proxy.browser.Bovada.app.events.listeners;

import java.util.EventListener;

import proxy.browser.Bovada.app.ui.views.ProxyWebView;

public interface NavigationChangeListener extends EventListener {

    void updateNavigation(ProxyWebView view);
}
