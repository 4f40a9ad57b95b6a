/*
 * A single tab in the navigation bar, made of a title that can be clicked and a close button, and
 * linked to one ProxyWebView. setView links the tab to its view and registers the tab as the
 * view's page-load listener, so when a page finishes loading the title changes from the URL to the
 * page title. Clicking the title makes its view active in the view manager, and clicking close
 * removes the view through the manager. Both clicks are run on the Activity's UI thread.
 */
package proxy.browser.Bovada.app.ui.tab;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import proxy.browser.Bovada.app.ProxyBrowserApplication;
import proxy.browser.Bovada.app.R;
import proxy.browser.Bovada.app.events.listeners.PageLoadCompletedListener;
import proxy.browser.Bovada.app.ui.views.ProxyWebView;

/**
 * Web Navigation tab container used to display the title with an action icon button
 */
public class NavigationTab extends LinearLayout implements PageLoadCompletedListener {

    private ProxyWebView view;
    private TextView title;
    private ImageButton closeButton;


    public NavigationTab(Context context) {
        super(context);
        init();
    }

    public NavigationTab(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NavigationTab(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public NavigationTab(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // A width of zero with weight 1 makes the tabs share the bar's width equally.
        LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        params.weight= 1;
        setLayoutParams(params);
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.tab_border);


        title = new TextView(getContext());
        closeButton = new ImageButton(getContext());
        closeButton.setImageResource(R.drawable.ic_tab_close);

        if(view!=null) {
            title.setText(view.getUrl());
        }

        // The close button gets weight 1 and the title weight 10, so the title takes most of the
        // extra width in the tab.
        LayoutParams lpCloseButton = new LayoutParams(25, LayoutParams.MATCH_PARENT);
        lpCloseButton.gravity = Gravity.CENTER;
        lpCloseButton.weight = 1;
        lpCloseButton.setMargins(0,0,5,0);
        closeButton.setLayoutParams(lpCloseButton);
        closeButton.setPadding(0,0,5,0);
        closeButton.setBackgroundResource(R.color.colorGrey);
        // The view to remove is found through the title's parent, which is this tab; nothing
        // happens if the context is not an Activity.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (v.getContext() instanceof Activity) {
                    ((Activity) v.getContext()).runOnUiThread(new Runnable() {
                        public void run() {
                            ProxyBrowserApplication.getInstance().getViewManager().removeView(((NavigationTab)title.getParent()).getView());
                        }
                    });
                }
            }
        });



        LayoutParams lpTitle = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        lpTitle.gravity = Gravity.CENTER_VERTICAL;
        lpTitle.weight = 10;

        // The font file is read from assets again for each tab that is created.
        Typeface customFont = Typeface.createFromAsset(getContext().getAssets(),"fonts/regular.ttf");

        title.setTypeface(customFont);
        title.setLayoutParams(lpTitle);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundResource(R.color.colorGrey);
        title.setMaxLines(1);
        title.setPadding(10,0,0,0);
        title.setTextColor(Color.BLACK);
        // Clicking the title asks the view manager to make this tab's view the active one; the
        // container then redraws the tabs through viewChanged.
        title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (v.getContext() instanceof Activity) {
                    ((Activity) v.getContext()).runOnUiThread(new Runnable() {
                        public void run() {
                            ProxyBrowserApplication.getInstance().getViewManager().registerActiveView(((NavigationTab)title.getParent()).getView());
                        }
                    });
                }
            }
        });

        addView(title);
        addView(closeButton);
    }

    public ProxyWebView getView() {
        return view;
    }

    /**
     * The view must not be null, because setListener is called on it whether or not the null check
     * passes.
     */
    public void setView(ProxyWebView view) {
        this.view = view;
        if(view!=null) {
            this.title.setText(view.getUrl());
        }
        this.view.setListener(this);
    }

    /**
     * Called when a page has finished loading; the title then shows the page title in place of the
     * URL set in setView.
     */
    @Override
    public void pageLoadCompleted() {
        if(getView()!=null) {
            title.setText(getView().getTitle());
        }
    }
    /**
     * The argument is a colour resource ID such as R.color.white, not a packed colour value.
     */
    public void changeColor(int color) {
        title.setBackgroundResource(color);
        closeButton.setBackgroundResource(color);
    }
}
