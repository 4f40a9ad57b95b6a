/*
 * Adds a second registry, for view listeners, on top of the navigation registry it extends, using
 * the same copy-on-change add and remove. It fires two events to these listeners: a view became
 * current, or a view was removed. Its private listeners field is separate from the parent's, so
 * the two kinds of listener are registered and notified independently.
 */
package proxy.browser.Bovada.app.events.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import proxy.browser.Bovada.app.events.listeners.ViewChangeListener;
import proxy.browser.Bovada.app.ui.views.ProxyWebView;

public class ViewChangeSupport extends NavigationChangeSupport {
    /**
     * Goes through the same states as the parent's list: null, an empty ArrayList, or a fixed-size
     * array copy that is replaced on each change.
     */
    private List<ViewChangeListener> listeners;


    public synchronized void addListener(ViewChangeListener l) {
        if (l == null) return;
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // A listener already present by equals is ignored. A new one goes last, so notifications
        // follow registration order.
        if (!listeners.contains(l)) {
            int i = listeners.size();
            ViewChangeListener[] tmp = listeners.toArray(new ViewChangeListener[listeners.size()]);
            ViewChangeListener[] cpy = new ViewChangeListener[i + 1];
            cpy[i] = l;
            if (i > 0) System.arraycopy(tmp, 0, cpy, 0, i);
            listeners = Arrays.asList(cpy);
        }
    }


    public synchronized void removeListener(ViewChangeListener l) {
        if (l == null) return;
        if (listeners == null || listeners.size() == 0) return;
        if (listeners.contains(l)) {
            ViewChangeListener[] al = listeners.toArray(new ViewChangeListener[listeners.size()]);
            int i = 0;
            for (; i < al.length; i++) {
                if (l.equals(al[i])) {
                    break;
                }
            }
            int n = al.length - 1;
            if (n > 0) {
                ViewChangeListener[] cpy = new ViewChangeListener[n];
                // Copies the entries before the match, then shifts those after it down one slot to
                // close the gap.
                System.arraycopy(al, 0, cpy, 0, i);
                System.arraycopy(al, i + 1, cpy, i, n - i);
                listeners = Arrays.asList(cpy);
            } else {
                listeners = new ArrayList<>();
            }
        }
    }

    /**
     * The loop works on the list that is current when it starts. An add or remove during the loop
     * swaps in a new list and does not change this pass.
     */
    protected void fireChangeViewEvent(ProxyWebView view) {
        if (listeners != null && listeners.size() > 0) {
            for (ViewChangeListener listener : listeners) {
                listener.viewChanged(view);
            }
        }
    }

    /**
     * Only notifies listeners; no view is removed here.
     */
    protected void fireDeleteViewEvent(ProxyWebView view) {
        if (listeners != null && listeners.size() > 0) {
            for (ViewChangeListener listener : listeners) {
                listener.viewRemoved(view);
            }
        }
    }
}
