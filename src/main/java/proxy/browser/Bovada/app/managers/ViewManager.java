package proxy.browser.Bovada.app.managers;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import proxy.browser.Bovada.app.events.helpers.ViewChangeSupport;
import proxy.browser.Bovada.app.ui.views.ProxyWebView;

public class ViewManager extends ViewChangeSupport {
    /**
     * Sorted by tab key; iterating this synchronized map still requires holding its lock.
     */
    private Map<Integer, ProxyWebView> tabStore = Collections.synchronizedSortedMap(new TreeMap<Integer, ProxyWebView>());

    private ProxyWebView currentView;


    public void registerActiveView(ProxyWebView webView) {
        // Only a different, previously active view is sent to the background, and the new active
        // view is brought out of it; listeners are notified even for null or the same view.
        if (webView != null && webView != currentView && currentView != null) {
            currentView.setBackground(true);
        }
        if (webView != null) {
            webView.setBackground(false);
        }
        this.currentView = webView;
        fireChangeViewEvent(this.currentView);

    }


    public void triggerUpdateNavigation(ProxyWebView webView) {
        fireNavigationEvent(webView);
    }

    /**
     * Only notifies listeners; the tab store entry must be dropped with removeTab.
     */
    public void removeView(ProxyWebView webView) {
        fireDeleteViewEvent(webView);
    }

    public Map<Integer, ProxyWebView> getTabStore() {
        return tabStore;
    }

    public void addTab(Integer key, ProxyWebView webView) {
        tabStore.put(key, webView);
    }

    public void removeTab(Integer key) {
        tabStore.remove(key);
    }

    public ProxyWebView getCurrentView() {
        return currentView;
    }
}
