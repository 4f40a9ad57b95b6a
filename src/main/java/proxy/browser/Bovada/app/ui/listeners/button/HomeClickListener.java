/*
 * A click handler that loads the user's saved home page into the current web view, but only when
 * the stored settings say the proxy is enabled.
 */
package proxy.browser.Bovada.app.ui.listeners.button;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import proxy.browser.Bovada.app.ProxyBrowserApplication;
import proxy.browser.Bovada.app.R;
import proxy.browser.Bovada.app.ui.views.ProxyWebView;

/**
 * Listener to load the home web site configured by the user
 */
public class HomeClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        ProxyWebView view = ProxyBrowserApplication.getInstance().getViewManager().getCurrentView();
        if(view !=null){
            SharedPreferences prefs = v.getContext().getSharedPreferences(v.getContext().getString(R.string.proxyConfiguration),Context.MODE_PRIVATE);
            boolean connected = prefs.getBoolean(v.getContext().getString(R.string.proxyEnable),false);
            // With the proxy disabled, or with no home page saved (the default is an empty
            // string), the click does nothing.
            if(connected){
                String home = prefs.getString(v.getContext().getString(R.string.homePage),"");
                if(home.length()>0){
                    view.loadUrl(home);
                }
            }
        }
    }
}
