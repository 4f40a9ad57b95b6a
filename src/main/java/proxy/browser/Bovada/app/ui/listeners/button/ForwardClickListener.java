package proxy.browser.Bovada.app.ui.listeners.button;

import android.view.View;

import proxy.browser.Bovada.app.ProxyBrowserApplication;
import proxy.browser.Bovada.app.ui.views.ProxyWebView;

/**
 * Listener to move forward to the next page in navigation history
 */
public class ForwardClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            ProxyWebView view = ProxyBrowserApplication.getInstance().getViewManager().getCurrentView();
            // Does nothing when no tab is active or there is no later page in history.
            if(view!=null && view.canGoForward()){
                view.goForward();
            }
        }
}
