/*
 * Builds and shows a popup menu from the view that was clicked. The first two entries are disabled
 * and show the proxy status and host:port read from shared preferences. The third entry opens the
 * audit log activity.
 */
package proxy.browser.Bovada.app.ui.listeners.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;

import proxy.browser.Bovada.app.R;
import proxy.browser.Bovada.app.activities.AuditLogActivity;
import proxy.browser.Bovada.app.configuration.ConnectionsConstants;

/**
 * Click listener for a more menu that provide simple operations such as access log details
 */
public class PopupClickListener implements View.OnClickListener {

    @Override
    public void onClick(final View v) {
        Context context = v.getContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.proxyConfiguration), Context.MODE_PRIVATE);
        boolean connected = prefs.getBoolean(context.getString(R.string.proxyEnable), false);
        PopupMenu popup = new PopupMenu(context, v);

        // The status text is the PROXY prefix followed by the connected or disconnected word, and
        // the colour spans below rely on this layout.
        String statusText = ConnectionsConstants.PROXY + (connected ? ConnectionsConstants.CONNECTED : ConnectionsConstants.DISCONNECTED);
        MenuItem statusOption = popup.getMenu().add(statusText);
        statusOption.setEnabled(false);


        SpannableString spanText = new SpannableString(statusText);
        // The black span ends one character before the end of the prefix, and the green or red
        // span starts at that character. For example, with a 7-character prefix, indexes 0 to 5
        // are black and the colour starts at index 6.
        spanText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ConnectionsConstants.PROXY.length() - 1, 0);
        spanText.setSpan(
                new ForegroundColorSpan(connected ? Color.GREEN : Color.RED),
                (ConnectionsConstants.PROXY.length()-1),
                spanText.length(),
                0);

        statusOption.setTitle(spanText);

        // When connected, the port is read with a default of 0, so a host saved without a port is
        // shown as host:0.
        String infoText = (!connected) ? "Not connected" : (ConnectionsConstants.HOST + prefs.getString(context.getString(R.string.proxyHost), "") + ":" + Integer.toString(prefs.getInt(context.getString(R.string.proxyPort), 0)));
        MenuItem infoOption = popup.getMenu().add(infoText);
        infoOption.setEnabled(false);

        spanText = new SpannableString(infoText);
        spanText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanText.length(), 0);
        infoOption.setTitle(spanText);


        MenuItem auditOption = popup.getMenu().add("Audit Log");
        // Returning true marks the click as handled.
        auditOption.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(v.getContext(), AuditLogActivity.class);
                v.getContext().startActivity(intent);
                return true;
            }
        });

        popup.show();
    }

}
