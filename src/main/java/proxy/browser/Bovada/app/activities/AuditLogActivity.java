package proxy.browser.Bovada.app.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import proxy.browser.Bovada.app.ProxyBrowserApplication;
import proxy.browser.Bovada.app.R;
import proxy.browser.Bovada.app.configuration.ConnectionsConstants;
import proxy.browser.Bovada.app.configuration.error.ErrorMessage;
import proxy.browser.Bovada.app.ui.views.ProxyWebView;

/**
 * Activity that shows the browser errors in a log sheet
 */
public class AuditLogActivity extends AppCompatActivity {

    private TextView javascriptExceptions;
    private TextView systemExceptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audit_log);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.getTabAt(0).setText(R.string.javascript);
        tabs.getTabAt(1).setText(R.string.system);

        javascriptExceptions = findViewById(R.id.javascript);
        systemExceptions = findViewById(R.id.system);

        systemExceptions.setId(View.generateViewId());

        javascriptExceptions.setMovementMethod(new ScrollingMovementMethod());
        systemExceptions.setMovementMethod(new ScrollingMovementMethod());

        //Get javascript errors
        List<ErrorMessage> javascriptErrors = ProxyBrowserApplication.getInstance().getErrorHandler().getJavascriptExceptions();
        StringBuilder errorLog = new StringBuilder();
        fillLogComponents(javascriptErrors, errorLog, true, false);

        javascriptExceptions.setText(errorLog.toString());


        //Get system errors
        List<ErrorMessage> systemErrors = ProxyBrowserApplication.getInstance().getErrorHandler().getSystemExceptions();


        errorLog.setLength(0);
        fillLogComponents(systemErrors, errorLog, false, false);
        systemExceptions.setText(errorLog.toString());

        initBase();

        javascriptExceptions.setBackgroundResource(R.drawable.audit_view_border);
        systemExceptions.setBackgroundResource(R.drawable.audit_view_border);

        Typeface regularFont = Typeface.createFromAsset(getAssets(),"fonts/regular.ttf");
        systemExceptions.setTypeface(regularFont);
        javascriptExceptions.setTypeface(regularFont);

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                changeView(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                changeView(tab.getPosition());
            }
        });
    }

    private void changeView(int position) {
        if(position == 1) {
            javascriptExceptions.setVisibility(View.GONE);
            systemExceptions.setVisibility(View.VISIBLE);
        }
        else {
            javascriptExceptions.setVisibility(View.VISIBLE);
            systemExceptions.setVisibility(View.GONE);
        }
    }

    private void fillLogComponents(List<ErrorMessage> errorMessages, StringBuilder builder, boolean source, boolean stackTrace) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss");
        for(ErrorMessage error : errorMessages) {
            builder.append(dateFormat.format(error.getExceptionDate()));
            builder.append(" ");
            builder.append(error.getMessage());
            if(source) {
                builder.append(" ");
                builder.append(error.getSource());
                builder.append(" at line:");
                builder.append(error.getLineNumber());
                builder.append(System.getProperty("line.separator"));
            }
            if(stackTrace && error.getStackTrace() != null) {
                builder.append(System.getProperty("line.separator"));
                builder.append("Stack Trace:");
                builder.append(System.getProperty("line.separator"));
                builder.append(error.getStackTrace());
            }
            builder.append(System.getProperty("line.separator"));
        }
    }

    private void initBase() {
        Typeface boldFont = Typeface.createFromAsset(getAssets(),"fonts/bold.ttf");
        SharedPreferences preferences = getSharedPreferences(getString(R.string.proxyConfiguration), MODE_PRIVATE);
        boolean proxyEnable = preferences.getBoolean(getString(R.string.proxyEnable), false);

        String connectionStat = ConnectionsConstants.PROXY;
        if(proxyEnable) {
            connectionStat += ConnectionsConstants.CONNECTED;
        }
        else {
            connectionStat += ConnectionsConstants.DISCONNECTED;
        }

        SpannableString connectionStatString = new SpannableString(connectionStat);
        connectionStatString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ConnectionsConstants.PROXY.length()-1, 0);
        connectionStatString.setSpan(new ForegroundColorSpan(proxyEnable ? Color.GREEN: Color.RED), ConnectionsConstants.PROXY.length()-1, connectionStatString.length(), 0);
        TextView connectionStatusTextView = findViewById(R.id.connectionStatus);

        connectionStatusTextView.setText(connectionStatString);
        connectionStatusTextView.setTypeface(boldFont);
        connectionStatusTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        connectionStatusTextView.setLines(1);


        String host = "Not connected";
        SpannableString hostString = new SpannableString(host);
        hostString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, hostString.length(), 0);
        if(proxyEnable) {
            host = ConnectionsConstants.HOST+ preferences.getString(getString(R.string.proxyHost), "") + ":"
                    + Integer.toString(preferences.getInt(getString(R.string.proxyPort), 0));
            hostString = new SpannableString(host);
            hostString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, hostString.length(), 0);
            hostString.setSpan(new StyleSpan(Typeface.BOLD), ConnectionsConstants.HOST.length()-1, hostString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView hostStatusTextView = findViewById(R.id.hostStatus);
        hostStatusTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        hostStatusTextView.setText(hostString);
        hostStatusTextView.setLines(1);
        hostStatusTextView.setTypeface(boldFont);


        ProxyWebView currentWebView = ProxyBrowserApplication.getInstance().getViewManager().getCurrentView();

        String userAgent = "Unknown";
        if(currentWebView != null) {
            userAgent = currentWebView.getSettings().getUserAgentString();
        }

        TextView userAgentTextView = findViewById(R.id.userAgentTemp);
        userAgentTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        userAgentTextView.setText(userAgent);


        //Add email send button
        Button sendLogButton = findViewById(R.id.sendLog);
        Typeface regularFont2 = Typeface.createFromAsset(getAssets(),"fonts/regular2.ttf");
        sendLogButton.setTypeface(regularFont2);
        sendLogButton.setTextColor(getResources().getColor(R.color.colorDarkGrey));

        String finalConnectionStatus = connectionStat;
        String finalHost = host;
        String finalUserAgent = userAgent;
        sendLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences preferences = getSharedPreferences(getString(R.string.proxyConfiguration), MODE_PRIVATE);
                String supportEmail = preferences.getString(getString(R.string.supportEmail), null);
                if(supportEmail != null && supportEmail.length() > 0) {
                    StringBuilder emailBody = new StringBuilder();
                    emailBody.append(finalConnectionStatus);
                    emailBody.append(System.getProperty("line.separator"));
                    emailBody.append(finalHost);
                    emailBody.append(System.getProperty("line.separator"));
                    emailBody.append(finalUserAgent);
                    emailBody.append(System.getProperty("line.separator"));
                    emailBody.append("#Javascript error log: ");
                    emailBody.append(System.getProperty("line.separator"));
                    List<ErrorMessage> javascriptErrors = ProxyBrowserApplication.getInstance().getErrorHandler().getJavascriptExceptions();
                    fillLogComponents(javascriptErrors, emailBody, true ,true);
                    emailBody.append(System.getProperty("line.separator"));
                    emailBody.append(System.getProperty("line.separator"));
                    emailBody.append("#System error log: ");
                    emailBody.append(System.getProperty("line.separator"));
                    List<ErrorMessage> systemErrors = ProxyBrowserApplication.getInstance().getErrorHandler().getSystemExceptions();
                    fillLogComponents(systemErrors, emailBody, true ,true);
                    emailBody.append(System.getProperty("line.separator"));
                    emailBody.append("END");
                    Intent sendEmail = new Intent(Intent.ACTION_SENDTO);
                    sendEmail.setData(Uri.parse("mailto:" + supportEmail));
                    sendEmail.putExtra(Intent.EXTRA_SUBJECT, "Exception Log from APP");
                    sendEmail.putExtra(Intent.EXTRA_TEXT, emailBody.toString());
                    if (sendEmail.resolveActivity(getPackageManager()) != null) {
                        startActivity(sendEmail);
                    }
                }
            }
        });
    }
}
