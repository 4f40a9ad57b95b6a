/*
 * A toolbar that builds its own row of image buttons when it is constructed and keeps the back and
 * forward buttons in step with a web view's history. Each constructor calls init. That method
 * reads the theme's selectableItemBackground, creates the logo, home, back, refresh, forward and
 * popup buttons through configureButton, and adds them to the toolbar. The back and forward
 * buttons are kept in fields because updateNavigation, reached through the
 * NavigationChangeListener interface, later toggles their enabled state and swaps their icons.
 */
package proxy.browser.Bovada.app.ui.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import proxy.browser.Bovada.app.R;
import proxy.browser.Bovada.app.events.listeners.NavigationChangeListener;
import proxy.browser.Bovada.app.ui.listeners.button.BackClickListener;
import proxy.browser.Bovada.app.ui.listeners.button.ForwardClickListener;
import proxy.browser.Bovada.app.ui.listeners.button.HomeClickListener;
import proxy.browser.Bovada.app.ui.listeners.button.RefreshClickListener;
import proxy.browser.Bovada.app.ui.listeners.menu.PopupClickListener;
import proxy.browser.Bovada.app.ui.views.ProxyWebView;

public class NavigationToolbar extends Toolbar implements NavigationChangeListener {

    /**
     * Kept as fields, unlike the other buttons, because updateNavigationButtons changes them after
     * init; they are null until init has run.
     */
    private ImageButton goBackButton;
    private ImageButton forwardButton;

    // Constructors for Programmatically created
    public NavigationToolbar(Context context) {
        super(context);
        init();
    }

    // Constructors for non-Programmatically created
    public NavigationToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NavigationToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * This method adds and enables the buttons from and to the toolbar.
     */
    public void init() {
        // Resolves the theme's selectable background to a resource id so each button shows the
        // platform press feedback; getResourceId falls back to 0 if the attribute is absent, and a
        // background resource of 0 leaves the buttons without a background.
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
        int backgroundResourceId = typedArray.getResourceId(0, 0);

        Toolbar.LayoutParams buttonLayoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The logo gets its own params with a 15 px left margin and 5 px top and bottom margins,
        // since setMargins takes pixels.
        buttonLayoutParams.setMargins(15, 5, 0, 5);

        ImageButton logoButton = configureButton(null, buttonLayoutParams, R.drawable.logo, backgroundResourceId);
        logoButton.setPadding(0,0,0,0);
        // Disabled and not clickable so the logo acts as a plain image; it was given a null
        // listener, so configureButton attached no click handler.
        logoButton.setEnabled(false);
        logoButton.setClickable(false);


        // One params object is shared by home, back, forward and refresh, giving each a 30 px left
        // margin, so a change to it would affect all four buttons.
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(30, 0, 0, 0);
        ImageButton homeButton = configureButton(new HomeClickListener(), layoutParams, R.drawable.ic_toolbar_home, backgroundResourceId);
        goBackButton = configureButton(new BackClickListener(), layoutParams, R.drawable.ic_toolbar_back, backgroundResourceId);
        forwardButton = configureButton(new ForwardClickListener(), layoutParams, R.drawable.ic_toolbar_forward, backgroundResourceId);
        ImageButton refreshButton = configureButton(new RefreshClickListener(), layoutParams, R.drawable.ic_toolbar_refresh, backgroundResourceId);

        LayoutParams popupLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Gravity END places the popup button at the trailing edge of the toolbar instead of
        // directly after the other buttons.
        popupLayoutParams.gravity = Gravity.END;
        ImageButton popupButton = configureButton(new PopupClickListener(), popupLayoutParams, R.drawable.ic_toolbar_diagnostic, backgroundResourceId);
        popupButton.setPadding(5, 5, 5, 5);

        // Recycle the typed array
        typedArray.recycle();

        // Add the buttons to the Toolbar
        addView(logoButton);
        // The 10 px horizontal padding is set only on the four navigation buttons; the buttons are
        // added in display order, so refresh sits between back and forward even though it was
        // created after forward.
        homeButton.setPadding(10, 0, 10, 0);
        addView(homeButton);
        goBackButton.setPadding(10, 0, 10, 0);
        addView(goBackButton);
        refreshButton.setPadding(10, 0, 10, 0);
        addView(refreshButton);
        forwardButton.setPadding(10, 0, 10, 0);
        addView(forwardButton);
        addView(popupButton);
    }

    /**
     * @param clickListener      Callback Listener to set the button logic
     * @param lp                 Layout Parameters to define the style of a button
     * @param resourceIdentifier Image resource identifier
     * @param backgroundResource Background definition used to handle the button click ripple example when pressing
     * @return An already created button with some parameters.
     */
    private ImageButton configureButton(OnClickListener clickListener, LayoutParams lp, int resourceIdentifier, int backgroundResource) {
        // Creates a new button in the toolbar's context; the caller is responsible for adding it
        // to a parent.
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(resourceIdentifier);
        button.setBackgroundResource(backgroundResource);
        button.setLayoutParams(lp);
        // An 80 px minimum height keeps the button from collapsing, even though its params already
        // ask for MATCH_PARENT height.
        button.setMinimumHeight(80);
        button.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // A null listener leaves the button with no click handler, which is how the logo is built.
        if (clickListener != null) {
            button.setOnClickListener(clickListener);
        }

        return button;
    }

    /**
     * This method handles the state and icons of the Back and Forward buttons
     *
     * @param webView The web view whose history decides which buttons are active
     */
    private void updateNavigationButtons(WebView webView) {
        // The enabled flag, the clickable flag and the icon all follow the same history check. For
        // example, on the first page with no history, both buttons are disabled and show their
        // inactive icons; after one navigation, back turns active.
        goBackButton.setEnabled(webView.canGoBack());
        goBackButton.setClickable(webView.canGoBack());
        goBackButton.setImageResource(webView.canGoBack() ? R.drawable.ic_toolbar_back_active : R.drawable.ic_toolbar_back);

        forwardButton.setEnabled(webView.canGoForward());
        forwardButton.setClickable(webView.canGoForward());
        forwardButton.setImageResource(webView.canGoForward() ? R.drawable.ic_toolbar_forward_active : R.drawable.ic_toolbar_forward);
    }

    @Override
    public void updateNavigation(ProxyWebView webView) {
        // A null view is ignored, so the buttons keep whatever state they had before.
        if (webView != null) {
            updateNavigationButtons(webView);
        }
    }
}
