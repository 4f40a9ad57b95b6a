/*
 * Callback contract for a parameterless notice that a page finished loading.
 */
package proxy.browser.Bovada.app.events.listeners;

public interface PageLoadCompletedListener {

    void pageLoadCompleted();
}
