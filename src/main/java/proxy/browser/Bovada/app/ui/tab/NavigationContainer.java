/*
 * A horizontal bar that holds one NavigationTab per ProxyWebView and reacts to view-manager
 * events. When a view changes, it finds or creates the matching tab, marks it white as the active
 * tab, greys out the previous one and records it in currentTab. When a view is removed, it picks a
 * neighbouring tab to activate. modifyVisibility resizes the buttonsLayouts area of the root
 * ConstraintLayout as the number of tabs crosses one.
 */
package proxy.browser.Bovada.app.ui.tab;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.transition.AutoTransition;
import android.support.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import proxy.browser.Bovada.app.ProxyBrowserApplication;
import proxy.browser.Bovada.app.R;
import proxy.browser.Bovada.app.events.listeners.ViewChangeListener;
import proxy.browser.Bovada.app.ui.views.ProxyWebView;

/**
 * Navigation Tab container used to hold many navigation tabs.
 */

public class NavigationContainer extends LinearLayout implements ViewChangeListener {

    /**
     * This is the tab drawn as active; it is null before the first view change and after its view
     * is removed.
     */
    private NavigationTab currentTab;

    public NavigationContainer(Context context) {
        super(context);
    }

    public NavigationContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NavigationContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void viewChanged(ProxyWebView newView) {
       if(drawTab(newView)){
           return;
       }

       modifyVisibility();
    }

    /**
     * Returns true when newView is already the current tab, so the caller can skip the resize. A
     * tab that does not exist yet is created and also added to the view manager.
     */
    private boolean drawTab(ProxyWebView newView){

        if (currentTab!=null && currentTab.getView() != null && currentTab.getView() == newView){
            return true;
        }

        NavigationTab newTab = findTab(newView);

        if(newTab==null){
            newTab = createNewTab(newView);
        }

        setActiveTab(newTab);

        // The previous tab is found again by its view, so if it was removed in the meantime
        // nothing gets greyed.
        if(currentTab!=null && currentTab.getView() != null){
            setInactiveTab(findTab(currentTab.getView()));
        }

        this.currentTab = newTab;

        return false;
    }

    /**
     * Resizes only when a change is needed: when the bar has no height and holds two or more tabs,
     * it grows to full width and content height; when it has height and holds at most one tab, its
     * size goes back to the layout constraints.
     */
    private void modifyVisibility() {
        if(getHeight() <=0 && getChildCount() > 1){
            updateTabContainer(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintSet.WRAP_CONTENT);
        }
        else if(getHeight() > 0 && getChildCount() <= 1){
            updateTabContainer(ConstraintSet.MATCH_CONSTRAINT, ConstraintSet.MATCH_CONSTRAINT);
        }
    }

    private void updateTabContainer(int width,int height ){
        // The context must be an Activity whose layout contains rootLayout, otherwise the cast or
        // the lookup fails.
        ConstraintLayout rootLayout = ((Activity)getContext()).findViewById(R.id.rootLayout);
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);

        set.constrainWidth(R.id.buttonsLayouts, width);
        set.constrainHeight(R.id.buttonsLayouts, height);

        AutoTransition transition = new AutoTransition();
        // The constraint change is animated over 100 milliseconds.
        transition.setDuration(100);


        TransitionManager.beginDelayedTransition(rootLayout,transition);
        set.applyTo(rootLayout);
    }

    private void setActiveTab(NavigationTab newTab){
        if(newTab!=null) {
            newTab.changeColor(R.color.white);
        }
    }

    private void setInactiveTab(NavigationTab tab){
        if(tab!=null) {
            tab.changeColor(R.color.colorGrey);
        }
    }


    /**
     * The tab is registered with the view manager at its child index, so the manager's order
     * follows the order of the bar.
     */
    private NavigationTab createNewTab(ProxyWebView newView){
        NavigationTab tab = new NavigationTab(getContext());
        tab.setView(newView);
        addView(tab);
        int index = indexOfChild(tab);
        ProxyBrowserApplication.getInstance().getViewManager().addTab(index, tab.getView());

        return tab;
    }

    private NavigationTab findTab(ProxyWebView newView) {
        View possibleTab;

        for(int i = 0; i<getChildCount(); i++){
            possibleTab = getChildAt(i);
            if(possibleTab instanceof NavigationTab){
                NavigationTab tab = (NavigationTab) possibleTab;

                if(tab.getView()==newView){
                    return tab;
                }
            }
        }

        return null;
    }

    /**
     * The right-hand neighbour is chosen first, then the left-hand one. For example, with three
     * tabs, removing index 1 picks index 2, and removing index 2 picks index 1.
     */
    @Override
    public void viewRemoved(ProxyWebView view) {
        NavigationTab tabToRemove = findTab(view);
        int index = indexOfChild(tabToRemove);

        NavigationTab tabToLoad;

        if (getChildAt(index + 1) != null){
            tabToLoad = getNavigationTabByIndex(index + 1);
        }
        else if (getChildAt(index - 1) != null){
            tabToLoad = getNavigationTabByIndex(index - 1);
        }
        else{
            tabToLoad = null;
        }

        // currentTab is cleared only when the removed view was the active one, and this decides
        // which branch below runs.
        if(currentTab != null && currentTab.getView()!=null && currentTab.getView()== view){
            currentTab = null;
        }

        removeView(tabToRemove);

        // If another tab is still current, only the bar size is updated. Otherwise the neighbour
        // is registered as the active view with the view manager.
        if(tabToLoad!=null && currentTab != null){
            modifyVisibility();
        }
        else if(tabToLoad != null){
            ProxyBrowserApplication.getInstance().getViewManager().registerActiveView(tabToLoad.getView());
        }
    }

    /**
     * Returns null for an index that does not hold a NavigationTab.
     */
    private NavigationTab getNavigationTabByIndex(int index) {
        View childAt = getChildAt(index);

        if(childAt instanceof NavigationTab){
            return (NavigationTab)childAt;
        }
        else{
            return null;
        }
    }
}
