package proxy.browser.Bovada.app.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import proxy.browser.Bovada.app.BuildConfig;
import proxy.browser.Bovada.app.ProxyBrowserApplication;
import proxy.browser.Bovada.app.R;
import proxy.browser.Bovada.app.events.listeners.ViewChangeListener;
import proxy.browser.Bovada.app.managers.ViewManager;
import proxy.browser.Bovada.app.ui.tab.NavigationContainer;
import proxy.browser.Bovada.app.ui.toolbar.NavigationToolbar;
import proxy.browser.Bovada.app.ui.views.ProxyWebView;

/**
 * Main activity of the browser
 */
public class MainActivity extends AppCompatActivity implements ViewChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        NavigationToolbar toolbar = findViewById(R.id.navigationToolbar);
        NavigationContainer buttonsContainer = findViewById(R.id.buttonsLayouts);
        ViewManager viewManager = ProxyBrowserApplication.getInstance().getViewManager();

        viewManager.addListener(this);
        viewManager.addNavigationListener(toolbar);
        viewManager.addListener(buttonsContainer);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ProxyWebView browser = findViewById(R.id.my_browser);
        String defaultUserAgent = browser.getSettings().getUserAgentString() + " PROXYBROWSER";
        browser.getSettings().setUserAgentString(defaultUserAgent);

        SharedPreferences preferences = getSharedPreferences(getString(R.string.proxyConfiguration), MODE_PRIVATE);
        boolean proxyEnable = preferences.getBoolean(getString(R.string.proxyEnable), false);

        if(proxyEnable) {
            String homePage = preferences.getString(getString(R.string.homePage), null);

            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie(BuildConfig.COOKIE_DOMAIN);
            cookies = (cookies != null ? cookies : "");
            if(!cookies.contains("SpoofedCountry")) {
                cookies = "SpoofedCountry=" + BuildConfig.SPOOFED_COUNTRY + "; " + cookies;
                cookieManager.setCookie(BuildConfig.COOKIE_DOMAIN, cookies);
            }



            //Main page
            if(homePage != null && homePage.length() > 0) {

                if (savedInstanceState == null) {
                    browser.loadUrl(homePage);
                }

                viewManager.registerActiveView(browser);
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            ProxyWebView currentView = ProxyBrowserApplication.getInstance().getViewManager().getCurrentView();

            if(currentView != null && currentView.canGoBack()) {
                currentView.goBack();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        ViewManager viewManager = ProxyBrowserApplication.getInstance().getViewManager();
        viewManager.removeListener(this);
        viewManager.removeNavigationListener(findViewById(R.id.navigationToolbar));
        viewManager.removeListener(findViewById(R.id.buttonsLayouts));
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ConstraintLayout constraintLayout = findViewById(R.id.webviewContainer);
        for (int i = 0; i < constraintLayout.getChildCount(); i++) {
            View view = constraintLayout.getChildAt(i);
            if (view instanceof ProxyWebView) {
                ((ProxyWebView)view).saveState(outState);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ConstraintLayout constraintLayout = findViewById(R.id.webviewContainer);
        for (int i = 0; i < constraintLayout.getChildCount(); i++) {
            View view = constraintLayout.getChildAt(i);
            if (view instanceof ProxyWebView) {
                ((ProxyWebView)view).restoreState(savedInstanceState);
            }
        }
    }

    @Override
    public void viewChanged(ProxyWebView newView) {
        ConstraintLayout constraintLayout = findViewById(R.id.webviewContainer);

        //If the requested view is already the current one, skip removing and adding
        View previousView = constraintLayout.getChildAt(0);
        if(previousView == newView) {
            return;
        }

        if(previousView != null) {
            constraintLayout.removeView(previousView);
        }

        if(newView.getParent() != null) {
            ((ViewGroup)newView.getParent()).removeView(newView);
        }
        constraintLayout.addView(newView, 0);
    }

    @Override
    public void viewRemoved(ProxyWebView removedView) {

    }
}
