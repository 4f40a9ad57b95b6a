/*
 * A WebView subclass whose constructors all set up a chrome client, a web view client and fixed
 * settings, and which also collapses or expands the activity's toolbar and progress bar. Page
 * loads report progress to the progress bar, register the active view and navigation changes with
 * the application's view manager, and notify an optional PageLoadCompletedListener when a load
 * finishes. Each request passed to shouldInterceptRequest is checked against the application's
 * whitelist validator, and any host it rejects gets a plain-text refusal instead of network
 * content. Scrolling, fullscreen custom views, page starts and page finishes all resize the bars
 * through updateToolbar. That method applies a ConstraintSet to rootLayout with a 100 ms
 * transition, and the animation flag holds off scroll-driven changes while it is set.
 */
package proxy.browser.Bovada.app.ui.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.transition.AutoTransition;
import android.support.transition.TransitionManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import proxy.browser.Bovada.app.ProxyBrowserApplication;
import proxy.browser.Bovada.app.R;
import proxy.browser.Bovada.app.configuration.error.ErrorMessage;
import proxy.browser.Bovada.app.events.listeners.PageLoadCompletedListener;

public class ProxyWebView extends WebView {
    private static final String TAG = "ProxyWebView";

    /**
     * Optional; notifyListener skips the call when it is null.
     */
    private PageLoadCompletedListener listener;
    /**
     * When true, requests that the whitelist accepts do not post navigation updates; callers set
     * it through setBackground.
     */
    private boolean background = false;
    /**
     * Scroll distance in pixels accumulated since the last toolbar change or direction flip;
     * negative values mean upward scrolling and positive values mean downward scrolling.
     */
    private int direction = 0;
    /**
     * While true, onScrollChanged makes no toolbar change; it is set when a page starts loading
     * and cleared by updateToolbar or when the page finishes.
     */
    private boolean animation = false;
    /**
     * Starts true so the first onPageStarted forces the toolbar visible once; after that it is
     * cleared.
     */
    private boolean newTab = true;
    /**
     * Wall-clock time in milliseconds before which onScrollChanged ignores scroll input; 0 means
     * there is no suppression.
     */
    private long disableMilliseconds = 0L;

    public ProxyWebView(Context context) {
        super(context);
        init();
    }

    public ProxyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProxyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ProxyWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setWebChromeClient(new WebChromeClient() {
            // Hold the fullscreen view and its callback between onShowCustomView and
            // onHideCustomView.
            private View mCustomView;
            private WebChromeClient.CustomViewCallback mCustomViewCallback;

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Context context = view.getContext();

                // Only an Activity context can look up the progress bar; with any other context,
                // progress is not shown.
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressBar progressbar = activity.findViewById(R.id.webViewProgressbar);
                            progressbar.setProgress(newProgress);

                            // Reaching 100 resets the bar so a finished load leaves it empty;
                            // reports of 40, 80 and 100 show 40%, then 80%, then 0.
                            if (newProgress == 100) {
                                progressbar.setProgress(0);
                            }
                        }
                    });
                }
            }

            @Override
            public void onShowCustomView(View customView, WebChromeClient.CustomViewCallback viewCallback) {
                // The toolbar is collapsed first, with a forced redraw, so the custom view can
                // take over the whole parent.
                hideBar(ProxyWebView.this, true);

                // The parent must be a ConstraintLayout, since it is cast to one below.
                ViewGroup parent = (ViewGroup) getParent();
                // A generated id is needed because ConstraintSet connections address views by id.
                customView.setId(View.generateViewId());

                mCustomView = customView;
                mCustomViewCallback = viewCallback;

                parent.addView(customView, new ConstraintLayout.LayoutParams(getLayoutParams()));
                ConstraintSet newConstraintSet = new ConstraintSet();

                ConstraintLayout constraintLayout = (ConstraintLayout) parent;

                newConstraintSet.clone(constraintLayout);
                // Pinning all four sides to the parent with zero margins stretches the custom view
                // across the parent, on top of the web view's copied layout params.
                newConstraintSet.connect(customView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
                newConstraintSet.connect(customView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
                newConstraintSet.connect(customView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
                newConstraintSet.connect(customView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
                newConstraintSet.applyTo(constraintLayout);

                // The web view is hidden rather than removed, so onHideCustomView can show it
                // again with its page intact.
                ProxyWebView.this.setVisibility(View.INVISIBLE);

                parent.bringToFront();
            }

            @Override
            public void onHideCustomView() {
                // If no custom view is showing, there is nothing to undo.
                if (mCustomView == null)
                    return;

                mCustomView.setVisibility(View.INVISIBLE);
                ((ViewGroup) getParent()).removeView(mCustomView);
                mCustomView = null;
                // The callback is told only after the view is removed; the toolbar is then shown
                // again with a forced redraw before the web view becomes visible.
                mCustomViewCallback.onCustomViewHidden();

                showBar(ProxyWebView.this, true);

                ProxyWebView.this.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // requestFocusNodeHref fills the message's data with the focused link under the
                // "url" key, and that URL decides whether a new window is created.
                Message href = view.getHandler().obtainMessage();
                view.requestFocusNodeHref(href);
                String url = href.getData().getString("url");


                // When no URL is found, no view is created and resultMsg is not sent; the method
                // returns true in either case.
                if (url != null && url.length() > 0) {
                    Log.d(TAG, "We should open a new window(activity) with URL: " + url);

                    // The new view copies the old view's id and layout params. Handing it to the
                    // transport and sending resultMsg lets WebView load the new window into it,
                    // and the new view is then registered as the active view.
                    ProxyWebView newWebView = new ProxyWebView(view.getContext());
                    newWebView.setId(view.getId());
                    newWebView.setLayoutParams(view.getLayoutParams());
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);

                    resultMsg.sendToTarget();

                    triggerUpdateViewEvent(newWebView, view.getContext());
                }

                return true;
            }

            @Override
            public void onRequestFocus(WebView view) {
                super.onRequestFocus(view);

                // A page that asks for focus makes its view the active one and shows the toolbar
                // without a forced redraw.
                triggerUpdateViewEvent(view, view.getContext() );

                if(view instanceof ProxyWebView ) {
                    ((ProxyWebView)view).showBar(view, false);
                }

            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Only ERROR-level messages are recorded, as an ErrorMessage holding the text, the
                // source, the line number as a string and the current time; every message still
                // goes on to the default handling.
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    ErrorMessage errorMessage = new ErrorMessage();
                    errorMessage.setMessage(consoleMessage.message());
                    errorMessage.setSource(consoleMessage.sourceId());
                    errorMessage.setLineNumber(String.valueOf(consoleMessage.lineNumber()));
                    errorMessage.setExceptionDate(new Date());

                    ProxyBrowserApplication.getInstance().getErrorHandler().appendJavascriptError(errorMessage);
                }
                return super.onConsoleMessage(consoleMessage);
            }

            /**
             * Registers the given view as the active view of the main Activity
             *
             * @param view The view to register as active.
             * @param context The Context whose UI thread performs the registration
             */
            private void triggerUpdateViewEvent(WebView view, Context context) {
                // Registration runs on the UI thread; with a non-Activity context the view is
                // never registered.
                if (context instanceof Activity) {

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProxyBrowserApplication.getInstance().getViewManager().registerActiveView((ProxyWebView) view);
                        }
                    });
                }
            }
        });

        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i(TAG, "Page Start Loading");

                // Setting the flag while the page loads blocks scroll-driven toolbar changes until
                // onPageFinished clears it or updateToolbar runs.
                modifyAnimation(view, true);

                ProxyWebView proxyWebView = (ProxyWebView)view;

                // Only the first page start after creation, while newTab is still true, forces the
                // toolbar visible.
                if(proxyWebView.isNewTab()) {
                    proxyWebView.showBar(view, false);
                    proxyWebView.setNewTab(false);
                }



            }

            // The flag is changed through runOnUiThread, so when this callback runs off the UI
            // thread, the change happens after it returns.
            private void modifyAnimation(WebView view, final boolean animation){
                if (view.getContext() instanceof Activity) {

                    ((Activity)view.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ProxyWebView)view).setAnimation(animation);
                        }
                    });
                }
            }

            private void notifyListener(WebView view) {
                if(view.getContext() instanceof Activity) {

                    ((Activity)view.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProxyWebView webView = ((ProxyWebView)view);

                            if(webView.getListener() != null) {
                                webView.getListener().pageLoadCompleted();
                            }
                        }
                    });
                }
            }

            private void triggerNavigation(WebView view) {
                if (view.getContext() instanceof Activity) {

                    ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProxyBrowserApplication.getInstance().getViewManager().triggerUpdateNavigation((ProxyWebView) view);
                        }
                    });
                }
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "Page Loading has been finished");

                // The flag is cleared, the listener is notified and the toolbar is shown, each
                // through runOnUiThread in that order.
                modifyAnimation(view, false);
                notifyListener(view);

                showBar(view, false);
            }

            // Blocks requests to hosts outside the whitelist
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Defaults to foreground when the view is not a ProxyWebView.
                boolean isBackground = false;

                if(view instanceof ProxyWebView) {
                    isBackground = ((ProxyWebView)view).isBackground();
                }

                final String text = "You are not allowed to open this URL.";
                // The refusal body is built for every request but is returned only for rejected
                // hosts.
                InputStream restrictedForbiddenPage = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));

                // Accepted hosts load normally through the null return; for a foreground view,
                // each accepted request also posts a navigation update to the view manager on the
                // UI thread.
                if(ProxyBrowserApplication.getInstance().getWhitelistValidator().validateHost(request.getUrl().getHost())) {

                    if(!isBackground) {
                        triggerNavigation(view);
                    }
                } else {
                    Log.d("RestrictedURL", request.getUrl().getHost());
                    // Returning a response replaces the network load with the text body, served as
                    // text/plain in UTF-8.
                    return new WebResourceResponse("text/plain", "UTF-8", restrictedForbiddenPage);
                }

                return null;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Credentials are supplied only for non-null hosts that the whitelist accepts;
                // every other host goes to the default handling, which cancels the request.
                if (host != null && ProxyBrowserApplication.getInstance().getWhitelistValidator().validateHost(host)) {
                    handler.proceed("app", "HTTP_AUTH_PASSWORD_PLACEHOLDER");
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets this WebView load every navigation itself instead of
                // handing it to another app.
                return false;
            }
        });

        // Multiple-window support together with automatic window opening is what routes new-window
        // requests to onCreateWindow.
        getSettings().setSupportMultipleWindows(true);
        getSettings().setMinimumFontSize(1);
        getSettings().setMinimumLogicalFontSize(1);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAppCacheEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // A wide viewport with overview mode lays the page out at its own viewport width and zooms
        // out to fit the screen.
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
    }

    /**
     * Gives the toolbar full width and wrap-content height, and the progress bar full width and 10
     * px height; it runs on the UI thread, does nothing for a non-Activity context, and casts the
     * context to AppCompatActivity.
     */
    private void showBar(final WebView view, final boolean invalidation) {
        if (view.getContext() instanceof Activity) {

            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Show the toolbar and the progress bar
                    ((ProxyWebView)view).updateToolbar(ViewGroup.LayoutParams.MATCH_PARENT, ConstraintSet.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 10, (AppCompatActivity)view.getContext(), invalidation);
                }
            });
        }
    }

    /**
     * Shrinks both the toolbar and the progress bar to zero width and height, through the same
     * UI-thread path as showBar.
     */
    private void hideBar(final WebView view, final boolean invalidation) {
        if (view.getContext() instanceof Activity) {

            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Collapse the toolbar and the progress bar
                    ((ProxyWebView)view).updateToolbar(0 , 0, 0, 0, (AppCompatActivity) view.getContext(), invalidation);
                }
            });
        }
    }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }


    @Override
    protected void onScrollChanged(int l, final int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The context must be an AppCompatActivity, since it is cast to one.
        final AppCompatActivity activity = (AppCompatActivity)getContext();

        ActionBar actionBar = activity.getSupportActionBar();

        if(actionBar != null ) {
            // A positive offset means the content scrolled down the page, and a negative offset
            // means it scrolled up.
            int offset = t - oldt;


            // On a direction flip, the accumulated distance restarts from this step's offset and
            // input is ignored for 600 ms. For example, after scrolling down to a direction of 50,
            // a step of -8 sets direction to -8 and blocks changes until 600 ms have passed.
            if( (offset > 0 && direction < 0) || (offset < 0 && direction > 0) ) {
                    direction = offset;

                /* Suppress toolbar changes for a short time after the scroll direction flips */
                disableMilliseconds = System.currentTimeMillis() + 600L;

                return;
            }

            if( System.currentTimeMillis() > disableMilliseconds) {


                // Each change resets direction to 0. For example, with a 150 px action bar,
                // scrolling down collapses the toolbar once direction exceeds 170, and scrolling
                // up shows it again once direction drops below -245.
                direction += offset;

                if (direction < (-95 - actionBar.getHeight()) && !animation) {
                    animation = true;
                    direction = 0;
                    updateToolbar(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 10, activity, false);

                } else if (direction > ((actionBar.getHeight() + 20)) && !animation) {
                    animation = true;
                    direction = 0;
                    updateToolbar(0, 0, 0, 0, activity, false);
                }
            }
        }
    }




    /**
     *
     * @param toolBarWidth Width setting for the whole Toolbar
     * @param toolBarHeight Height setting for disappearing the Toolbar
     * @param progressBarWidth Progress Bar with value on each iteration
     * @param progressBarHeight Progress Bar height value to display the bar
     * @param activity Current Activity
     * @param redraw Recalculate and redraw elements, this is interesting when transitions has been applied
     */
    public void updateToolbar(int toolBarWidth, int toolBarHeight, int progressBarWidth, int progressBarHeight, AppCompatActivity activity, boolean redraw) {
        /* With the hideBar and showBar we trigger an invalidation for the transition of views */

        ConstraintLayout constraintLayout = activity.findViewById(R.id.rootLayout);
        // Cloning the current constraints keeps every other view's layout and changes only the
        // sizes of the toolbar and the progress bar.
        ConstraintSet newConstraintSet = new ConstraintSet();

        newConstraintSet.clone(constraintLayout);
        newConstraintSet.constrainWidth(R.id.navigationToolbar, toolBarWidth);
        newConstraintSet.constrainHeight(R.id.navigationToolbar, toolBarHeight);
        newConstraintSet.constrainWidth(R.id.webViewProgressbar, progressBarWidth);
        newConstraintSet.constrainHeight(R.id.webViewProgressbar, progressBarHeight);

        AutoTransition autoTransition = new AutoTransition();
        autoTransition.setDuration(100);

        // beginDelayedTransition must come before applyTo so that the size change animates over
        // 100 ms instead of jumping.
        TransitionManager.beginDelayedTransition(constraintLayout, autoTransition);
        newConstraintSet.applyTo(constraintLayout);

        // Cleared here so that scroll handling can request the next toolbar change.
        animation = false;

        // With redraw, both the root layout and webviewContainer are invalidated and laid out
        // again; the fullscreen show and hide paths ask for this.
        if(redraw) {
            ConstraintLayout webviewContainer = activity.findViewById(R.id.webviewContainer);

            constraintLayout.invalidate();
            constraintLayout.requestLayout();

            webviewContainer.invalidate();
            webviewContainer.requestLayout();
        }

    }

    public boolean isAnimation() {
        return animation;
    }

    public void setAnimation(boolean animation) {
        this.animation = animation;
    }

    public boolean isNewTab() {
        return newTab;
    }

    public void setNewTab(boolean newTab) {
        this.newTab = newTab;
    }

    public PageLoadCompletedListener getListener() {
        return listener;
    }

    public void setListener(PageLoadCompletedListener listener) {
        this.listener = listener;
    }
}
