/*
 * Drives the browser screen under Robolectric by calling the web view's clients directly wherever
 * the page engine would call them. Each test first commits a home page and proxy flag to the
 * preferences, whitelists a single host pattern, and sets up the main activity, which keeps one
 * ProxyWebView. request and visit replay the engine's calls for a page load, which is what prompts
 * the toolbar to refresh. The tests cover the toolbar, tabs opened for new windows, the host
 * whitelist, scrolling and progress, full-screen video, and state restored after recreation.
 */
package proxy.browser.Bovada.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import proxy.browser.Bovada.app.activities.MainActivity;
import proxy.browser.Bovada.app.ui.tab.NavigationContainer;
import proxy.browser.Bovada.app.ui.tab.NavigationTab;
import proxy.browser.Bovada.app.ui.toolbar.NavigationToolbar;
import proxy.browser.Bovada.app.ui.views.ProxyWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test builds its own activity, but the whitelist is set on the application's shared
 * validator.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * HOME and NEXT share one host, which matches the whitelist pattern set before each test.
     */
    private static final String HOME = "https://cdn.example/home";
    private static final String NEXT = "https://cdn.example/next";

    /**
     * Kept so the rotation test can recreate the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ProxyWebView browser;

    @Before
    public void openBrowser() {
        RuntimeEnvironment.getApplication().getSharedPreferences("proxyConfiguration", Context.MODE_PRIVATE).edit()
                .putBoolean("proxyEnable", true).putString("homePage", HOME).commit();
        // The entry is a pattern with an escaped dot, so it matches cdn.example as a host name.
        ProxyBrowserApplication.getInstance().getWhitelistValidator().setWhitelist(Collections.singleton("cdn\\.example"));
        // setup runs the activity through create, start and resume, so the home page has already
        // been requested by the time a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        browser = main.findViewById(R.id.my_browser);
    }

    /** A request as the page engine hands it to shouldInterceptRequest. */
    private static WebResourceResponse request(WebView view, String url) {
        // Stands in for a main-frame GET with no headers, which is the only kind of request these
        // tests need.
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /** The engine's part of a page load: history, then the request. */
    private static void visit(WebView view, String url) {
        // Pushes history before the request so that, when the request arrives, back and forward
        // already reflect the new page.
        shadowOf(view).pushEntryToHistory(url);
        request(view, url);
    }

    private NavigationContainer tabs() {
        return main.findViewById(R.id.buttonsLayouts);
    }

    private View shownView() {
        // The page container shows one view at a time, at child 0.
        return ((ViewGroup) main.findViewById(R.id.webviewContainer)).getChildAt(0);
    }

    private static int icon(ImageButton button) {
        // Gives the resource id the drawable was created from, which is how active and inactive
        // icons are told apart.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void browsingStartsOnTheHomePageThroughTheProxy() {
        assertTrue(browser.getSettings().getUserAgentString().endsWith(" PROXYBROWSER"));
        assertFalse(browser.getSettings().getAllowUniversalAccessFromFileURLs());
        // The cookie for the build's cookie domain is expected to include SpoofedCountry=AU.
        assertTrue(CookieManager.getInstance().getCookie(BuildConfig.COOKIE_DOMAIN).contains("SpoofedCountry=AU"));
        assertEquals(HOME, shadowOf(browser).getLastLoadedUrl());
        assertSame(browser, ProxyBrowserApplication.getInstance().getViewManager().getCurrentView());
        // Starts with a single tab that holds the same view the activity shows.
        assertEquals(1, tabs().getChildCount());
        assertSame(browser, ((NavigationTab) tabs().getChildAt(0)).getView());
    }

    @Test
    public void toolbarButtonsAndBackKeyActOnTheActiveView() {
        NavigationToolbar toolbar = main.findViewById(R.id.navigationToolbar);
        // Toolbar children 1 to 4 are home, back, refresh and forward, in that order.
        ImageButton home = (ImageButton) toolbar.getChildAt(1);
        ImageButton back = (ImageButton) toolbar.getChildAt(2);
        ImageButton refresh = (ImageButton) toolbar.getChildAt(3);
        ImageButton forward = (ImageButton) toolbar.getChildAt(4);
        ShadowWebView engine = shadowOf(browser);
        // After two pages, back is enabled with its active icon, while forward stays disabled with
        // its plain icon.
        visit(browser, HOME);
        visit(browser, NEXT);
        assertTrue(back.isEnabled());
        assertEquals(R.drawable.ic_toolbar_back_active, icon(back));
        assertFalse(forward.isEnabled());
        assertEquals(R.drawable.ic_toolbar_forward, icon(forward));

        back.performClick();
        // The click only asks the engine to go back, so the test replays the engine's request for
        // HOME before checking the buttons again.
        request(browser, HOME);
        assertEquals(1, engine.getGoBackInvocations());
        assertFalse(back.isEnabled());
        assertEquals(R.drawable.ic_toolbar_back, icon(back));
        assertTrue(forward.isEnabled());
        assertEquals(R.drawable.ic_toolbar_forward_active, icon(forward));

        forward.performClick();
        assertEquals(1, engine.getGoForwardInvocations());
        refresh.performClick();
        assertEquals(1, engine.getReloadInvocations());
        // The hardware back key goes to the active view as well, bringing the goBack count to 2.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, engine.getGoBackInvocations());

        // Loads NEXT first, so the home button visibly loads HOME again.
        browser.loadUrl(NEXT);
        home.performClick();
        assertEquals(HOME, engine.getLastLoadedUrl());
    }

    /** A page of the active view opens a link in a new window; returns the new window's view. */
    private ProxyWebView openWindow() {
        // The page engine's part: its handler and the link's url for the new window.
        ProxyWebView opener = new ProxyWebView(main) {
            // The handler and the href are what the real engine would provide for a link opened in
            // a new window.
            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }

            @Override
            public void requestFocusNodeHref(Message href) {
                // Sets the "url" entry of the message's data bundle to NEXT.
                href.getData().putString("url", NEXT);
            }
        };
        // The transport is created from the existing browser only because an inner-class instance
        // needs an outer WebView; the chrome client then puts the new view into it.
        WebView.WebViewTransport transport = browser.new WebViewTransport();
        // The transport is carried as the message's obj on the main-looper handler.
        Message resultMsg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);

        // Calls with isDialog false and isUserGesture true.
        shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true, resultMsg);
        return (ProxyWebView) transport.getWebView();
    }

    @Test
    public void newWindowsOpenTabsThatCanBeSelectedTitledAndClosed() {
        // A new window adds a second tab, is shown, becomes the current view, and makes the tab
        // strip wrap its content.
        ProxyWebView newView = openWindow();
        assertEquals(2, tabs().getChildCount());
        assertSame(newView, shownView());
        assertSame(newView, ProxyBrowserApplication.getInstance().getViewManager().getCurrentView());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, tabs().getLayoutParams().height);

        NavigationTab newTab = (NavigationTab) tabs().getChildAt(1);
        shadowOf(newView).pushEntryToHistory(NEXT);
        // A finished page load sets the tab's title, which is child 0, to the view's title.
        shadowOf(newView).getWebViewClient().onPageFinished(newView, NEXT);
        assertEquals(newView.getTitle(), ((TextView) newTab.getChildAt(0)).getText().toString());

        ProxyWebView thirdView = openWindow();
        assertEquals(3, tabs().getChildCount());
        NavigationTab firstTab = (NavigationTab) tabs().getChildAt(0);
        // Clicking a tab's title selects that tab, and the toolbar then follows the view it
        // selects.
        firstTab.getChildAt(0).performClick();
        assertSame(browser, shownView());
        NavigationToolbar toolbar = main.findViewById(R.id.navigationToolbar);
        visit(browser, HOME);
        visit(browser, NEXT);
        assertEquals(R.drawable.ic_toolbar_back_active, icon((ImageButton) toolbar.getChildAt(2)));

        // Closing a tab that is not shown leaves the shown one, whatever its neighbour.
        newTab.getChildAt(1).performClick();
        assertEquals(2, tabs().getChildCount());
        assertSame(browser, shownView());
        assertSame(browser, ProxyBrowserApplication.getInstance().getViewManager().getCurrentView());

        // Child 1 of a tab is its close button; closing the shown first tab shows the remaining
        // third view.
        firstTab.getChildAt(1).performClick();
        assertEquals(1, tabs().getChildCount());
        assertSame(thirdView, shownView());
    }

    @Test
    public void onlyWhitelistedHostsAreOpenedAndAuthenticated() throws Exception {
        // A host outside the whitelist gets a made-up response whose body is the refusal text.
        WebResourceResponse refused = request(browser, "https://elsewhere.example/page");
        assertEquals("You are not allowed to open this URL.",
                new String(refused.getData().readAllBytes(), StandardCharsets.UTF_8));
        // A whitelisted host gets null, which leaves the engine to load the page itself.
        assertNull(request(browser, NEXT));

        // Records the calls in order, so one string shows both answers.
        StringBuilder answers = new StringBuilder();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.append("proceed ");
            }

            @Override
            public void cancel() {
                answers.append("cancel ");
            }
        };
        WebViewClient client = shadowOf(browser).getWebViewClient();
        client.onReceivedHttpAuthRequest(browser, handler, "cdn.example", "realm");
        client.onReceivedHttpAuthRequest(browser, handler, "elsewhere.example", "realm");
        // The whitelisted host gets proceed and the other host gets cancel.
        assertEquals("proceed cancel ", answers.toString());
    }

    @Test
    public void chromeFollowsScrollingProgressAndFullScreenVideo() {
        NavigationToolbar toolbar = main.findViewById(R.id.navigationToolbar);
        // Scrolling down to 1000 collapses the toolbar to height 0, and scrolling back to the top
        // restores wrap_content.
        browser.scrollTo(0, 1000);
        assertEquals(0, toolbar.getLayoutParams().height);
        browser.scrollTo(0, 0);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, toolbar.getLayoutParams().height);

        WebChromeClient chrome = shadowOf(browser).getWebChromeClient();
        ProgressBar progress = main.findViewById(R.id.webViewProgressbar);
        chrome.onProgressChanged(browser, 40);
        assertEquals(40, progress.getProgress());
        // Reaching 100 resets the bar to 0 rather than leaving it full.
        chrome.onProgressChanged(browser, 100);
        assertEquals(0, progress.getProgress());

        View video = new View(main);
        boolean[] hidden = {false};
        // The custom view goes into the browser's parent while the browser turns INVISIBLE; hiding
        // removes it, runs the callback and shows the browser again.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(browser.getParent(), video.getParent());
        assertEquals(View.INVISIBLE, browser.getVisibility());
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, browser.getVisibility());
    }

    @Test
    public void webViewsKeepTheirStateAcrossRotation() {
        // Two entries give a back-forward list of size 2, which lets the restore be told apart
        // from a fresh load.
        shadowOf(browser).pushEntryToHistory(HOME);
        shadowOf(browser).pushEntryToHistory(NEXT);
        NavigationContainer oldTabs = tabs();

        // Recreation destroys the old activity and builds a new one, as a rotation does.
        MainActivity rotated = controller.recreate().get();

        // The destroyed screen no longer hears of the new screen's view.
        assertEquals(1, oldTabs.getChildCount());
        ProxyWebView restored = rotated.findViewById(R.id.my_browser);
        // The restored view carries over both entries, can go back, and is still on NEXT.
        assertEquals(2, restored.copyBackForwardList().getSize());
        assertTrue(restored.canGoBack());
        assertEquals(NEXT, restored.getOriginalUrl());
    }
}
