/*
 * Keeps a registry of navigation listeners and notifies each of them, in the order they were
 * added, about the ProxyWebView whose navigation changed. Adding and removing are synchronized.
 * Neither changes the list in place: each builds a new fixed-size copy and replaces the field.
 * Firing is protected and takes no lock, so it reads whichever list is current when the loop
 * starts.
 */
package proxy.browser.Bovada.app.events.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import proxy.browser.Bovada.app.events.listeners.NavigationChangeListener;
import proxy.browser.Bovada.app.ui.views.ProxyWebView;

public class NavigationChangeSupport {
    /**
     * Null until the first add. After that it is an empty ArrayList or an Arrays.asList view over
     * a new array, and it is replaced rather than mutated on every change.
     */
    private List<NavigationChangeListener> listeners;

    public synchronized void addNavigationListener(NavigationChangeListener l) {
        if (l == null) return;
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // A listener that is already present by equals is ignored. Example: with [a, b], adding c
        // copies a and b into a three-slot array and puts c in slot 2.
        if (!listeners.contains(l)) {
            int i = listeners.size();
            NavigationChangeListener[] tmp = listeners.toArray(new NavigationChangeListener[listeners.size()]);
            NavigationChangeListener[] cpy = new NavigationChangeListener[i + 1];
            cpy[i] = l;
            if (i > 0) System.arraycopy(tmp, 0, cpy, 0, i);
            listeners = Arrays.asList(cpy);
        }
    }


    public synchronized void removeNavigationListener(NavigationChangeListener l) {
        if (l == null) return;
        if (listeners == null || listeners.size() == 0) return;
        if (listeners.contains(l)) {
            NavigationChangeListener[] al = listeners.toArray(new NavigationChangeListener[listeners.size()]);
            int i = 0;
            for (; i < al.length; i++) {
                // The loop stops at the first match by equals. The contains check above guarantees
                // a match, so i stays below al.length.
                if (l.equals(al[i])) {
                    break;
                }
            }
            int n = al.length - 1;
            if (n > 0) {
                NavigationChangeListener[] cpy = new NavigationChangeListener[n];
                System.arraycopy(al, 0, cpy, 0, i);
                // Example: removing b from [a, b, c] gives i = 1 and n = 2. The first copy takes
                // a, and the second moves c from index 2 down to index 1.
                System.arraycopy(al, i + 1, cpy, i, n - i);
                listeners = Arrays.asList(cpy);
            } else {
                // Removing the last listener leaves an empty list rather than null.
                listeners = new ArrayList<>();
            }
        }
    }

    protected void fireNavigationEvent(ProxyWebView view) {
        if (listeners != null && listeners.size() > 0) {
            for (NavigationChangeListener listener : listeners) {
                listener.updateNavigation(view);
            }
        }
    }
}
