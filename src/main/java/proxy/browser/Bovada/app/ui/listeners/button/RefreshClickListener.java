package proxy.browser.Bovada.app.ui.listeners.button;

import android.view.View;

import proxy.browser.Bovada.app.ProxyBrowserApplication;
import proxy.browser.Bovada.app.ui.views.ProxyWebView;

/**
 * Listener to reload the current web page on the selected tab
 */

public class RefreshClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        ProxyWebView view = ProxyBrowserApplication.getInstance().getViewManager().getCurrentView();
        // Does nothing when no tab is active. Otherwise it reloads the page shown in the active
        // tab.
        if(view!=null) {
            view.reload();
        }
    }
}
