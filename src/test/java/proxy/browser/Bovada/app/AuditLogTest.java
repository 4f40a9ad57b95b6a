/*
 * Checks that the browser records console errors and system exceptions, and that both the
 * diagnostics menu and the audit log screen report them along with the proxy state. Before each
 * test, a proxy configuration is committed to the "proxyConfiguration" preferences and then the
 * main activity is set up. logAnError feeds one console error through the web view's chrome client
 * and one system exception through the application. openDiagnostics clicks the toolbar's sixth
 * child and reads the items of the popup list that opens.
 */
package proxy.browser.Bovada.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import proxy.browser.Bovada.app.activities.AuditLogActivity;
import proxy.browser.Bovada.app.activities.MainActivity;
import proxy.browser.Bovada.app.configuration.error.ErrorMessage;
import proxy.browser.Bovada.app.ui.toolbar.NavigationToolbar;
import proxy.browser.Bovada.app.ui.views.ProxyWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuditLogTest {

    /**
     * The application's preferences are where the screens read the proxy state from.
     */
    private Application app;
    private MainActivity main;
    private ProxyWebView browser;

    @Before
    public void browseThroughTheProxy() {
        app = RuntimeEnvironment.getApplication();
        // Written before the activity is set up, so the configuration is already in place during
        // creation.
        saveConfiguration(true);
        main = Robolectric.setupActivity(MainActivity.class);
        browser = main.findViewById(R.id.my_browser);
    }

    private void saveConfiguration(boolean proxyEnable) {
        // commit writes synchronously, so a menu opened right after this call sees the new values.
        app.getSharedPreferences("proxyConfiguration", Context.MODE_PRIVATE).edit()
                .putBoolean("proxyEnable", proxyEnable).putString("homePage", "https://cdn.example/home")
                .putString("proxyHost", "localhost").putInt("proxyPort", 8443)
                .putString("supportEmail", "support@cdn.example").commit();
    }

    private void logAnError() {
        shadowOf(browser).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("boom is not defined", "https://cdn.example/app.js", 12, ConsoleMessage.MessageLevel.ERROR));
        ProxyBrowserApplication.getInstance().addSystemException("relay failed", "ProxyListener", null);
    }

    /** Opens the diagnostics menu and returns its items. */
    private List<MenuItem> openDiagnostics() {
        NavigationToolbar toolbar = main.findViewById(R.id.navigationToolbar);
        // Relies on the diagnostics button staying at child index 5 of the toolbar; reordering the
        // toolbar breaks this lookup.
        toolbar.getChildAt(5).performClick();
        // Reads the most recent popup, which is the menu this click just opened.
        ListView list = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        List<MenuItem> items = new ArrayList<>();
        // Each adapter item is the MenuItem behind one row, in row order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((MenuItem) list.getAdapter().getItem(i));
        }
        return items;
    }

    /**
     * Walks down only the first child at each level; reaching a view that is neither a ListView
     * nor a ViewGroup makes the cast throw.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        return findList(((ViewGroup) view).getChildAt(0));
    }

    @Test
    public void consoleErrorsAndSystemExceptionsAreLogged() {
        WebChromeClient chrome = shadowOf(browser).getWebChromeClient();
        // A WARNING message is sent first so the count below shows that only the ERROR level is
        // logged.
        chrome.onConsoleMessage(new ConsoleMessage("just a warning", "https://cdn.example/app.js", 3, ConsoleMessage.MessageLevel.WARNING));
        logAnError();

        List<ErrorMessage> javascript = ProxyBrowserApplication.getInstance().getErrorHandler().getJavascriptExceptions();
        // Exactly one entry proves that the warning was skipped.
        assertEquals(1, javascript.size());
        assertEquals("boom is not defined", javascript.get(0).getMessage());
        assertEquals("https://cdn.example/app.js", javascript.get(0).getSource());
        assertEquals("12", javascript.get(0).getLineNumber());
        List<ErrorMessage> system = ProxyBrowserApplication.getInstance().getErrorHandler().getSystemExceptions();
        assertEquals("relay failed", system.get(0).getMessage());
        assertEquals("ProxyListener", system.get(0).getSource());
    }

    @Test
    public void diagnosticsMenuShowsTheProxyAndOpensTheAuditLog() {
        List<MenuItem> items = openDiagnostics();
        // Rows are status, host and audit log, in that order, and the first two are built from the
        // saved proxy settings.
        assertEquals("Proxy Server: Connected", items.get(0).getTitle().toString());
        assertEquals("Host: localhost:8443", items.get(1).getTitle().toString());

        assertEquals("Audit Log", items.get(2).getTitle().toString());
        ListView list = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        // Clicks row 2 (the audit log), with position and id both 2.
        list.performItemClick(null, 2, 2);
        assertEquals(AuditLogActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Turns the proxy off in the preferences; reopening the menu then shows the disconnected
        // status and no host, which shows the menu reads the preferences each time it opens.
        saveConfiguration(false);
        items = openDiagnostics();
        assertEquals("Proxy Server: DISCONNECTED", items.get(0).getTitle().toString());
        assertEquals("Not connected", items.get(1).getTitle().toString());
    }

    @Test
    public void auditLogShowsTheConnectionAndBothLogsAndSendsThem() {
        // Logged before the audit screen is created, so the screen has entries to show.
        logAnError();
        AuditLogActivity audit = Robolectric.setupActivity(AuditLogActivity.class);

        // The audit screen and the mail body are both expected to carry the web view's user agent
        // exactly.
        String userAgent = browser.getSettings().getUserAgentString();
        assertEquals("Proxy Server: Connected", ((TextView) audit.findViewById(R.id.connectionStatus)).getText().toString());
        assertEquals("Host: localhost:8443", ((TextView) audit.findViewById(R.id.hostStatus)).getText().toString());
        assertEquals(userAgent, ((TextView) audit.findViewById(R.id.userAgentTemp)).getText().toString());
        TextView javascript = audit.findViewById(R.id.javascript);
        ViewGroup screen = (ViewGroup) javascript.getParent();
        // Finds the system log as the view right after the JavaScript one under the same parent,
        // so this depends on the layout keeping the two adjacent.
        TextView system = (TextView) screen.getChildAt(screen.indexOfChild(javascript) + 1);
        // Each JavaScript entry is written as message, source, then "at line:" and the line
        // number.
        assertTrue(javascript.getText().toString().contains("boom is not defined https://cdn.example/app.js at line:12"));
        assertTrue(system.getText().toString().contains("relay failed"));

        TabLayout tabs = audit.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("JavaScript", tabs.getTabAt(0).getText().toString());
        assertEquals("System", tabs.getTabAt(1).getText().toString());
        // Selecting a tab shows its log as VISIBLE and hides the other as GONE, in both
        // directions.
        tabs.getTabAt(1).select();
        assertEquals(View.GONE, javascript.getVisibility());
        assertEquals(View.VISIBLE, system.getVisibility());
        tabs.getTabAt(0).select();
        assertEquals(View.VISIBLE, javascript.getVisibility());
        assertEquals(View.GONE, system.getVisibility());

        // Registers a mail app for the mailto intent, so the send action has an activity to
        // resolve to.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.example";
        mailApp.activityInfo.name = "mail.example.Compose";
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@cdn.example"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        audit.findViewById(R.id.sendLog).performClick();

        Intent sent = shadowOf(audit).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:support@cdn.example", sent.getDataString());
        String body = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The message passed with each assertion names the part that is missing from the body.
        for (String part : new String[]{"Proxy Server: Connected", "Host: localhost:8443", userAgent, "boom is not defined", "relay failed"}) {
            assertTrue(part, body.contains(part));
        }

        // With no support address saved, a click on send starts no activity at all.
        app.getSharedPreferences("proxyConfiguration", Context.MODE_PRIVATE).edit().remove("supportEmail").commit();
        audit.findViewById(R.id.sendLog).performClick();
        assertNull(shadowOf(audit).getNextStartedActivity());
    }
}
