/*
 * Shows a startup screen while a background task downloads a JSON configuration, looks for a
 * working proxy in its list, and then either moves on or offers a retry. Before the task starts,
 * it writes a disabled flag to shared preferences. In the background it fetches the file, reads
 * the ping URL, support address, home page and proxy list, and tests proxies round by round
 * through checkProxy. Back on the main thread, a found proxy starts the proxy service, applies the
 * proxy and whitelist to the app, and is stored in preferences before the main screen opens;
 * otherwise the flag stays false and a retry button appears.
 */
package proxy.browser.Bovada.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import proxy.browser.Bovada.app.BuildConfig;
import proxy.browser.Bovada.app.ProxyBrowserApplication;
import proxy.browser.Bovada.app.R;
import proxy.browser.Bovada.app.configuration.AppSettings;
import proxy.browser.Bovada.app.networks.ProxyUtils;
import proxy.browser.Bovada.app.networks.listeners.ProxyListener;
import proxy.browser.Bovada.app.networks.services.ProxyService;

public class SplashActivity extends AppCompatActivity {

    private final static String TAG = "SplashActivity";
    /**
     * Hidden while a task runs and shown again when a task ends without a proxy; pressing it
     * starts a fresh task.
     */
    private Button retryButton;
    private ProgressBar progressBar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView labelContactingServerText = findViewById(R.id.contacting_server);
        TextView labelEstablishingConnectionText = findViewById(R.id.establishing_connection);
        TextView labelCheckingConnectionText = findViewById(R.id.checking_connection);
        retryButton = findViewById(R.id.retry_button);
        progressBar = findViewById(R.id.progressBar);

        // A retry hides the button and shows the spinner before starting a new task object, since
        // an AsyncTask instance can run only once.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.INVISIBLE);
                new ConfigurationTask().execute();
            }
        });

        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/bold.ttf");
        labelContactingServerText.setTypeface(boldTypeface);
        labelEstablishingConnectionText.setTypeface(boldTypeface);
        labelCheckingConnectionText.setTypeface(boldTypeface);
        retryButton.setTypeface(boldTypeface);

        // The first attempt starts as soon as the screen is built, with no user action.
        new ConfigurationTask().execute();
    }

    /**
     * Returns settings whose proxy flag is true only when some listed proxy answered the ping URL
     * with status 200; every other path returns the same object with the flag still false.
     */
    private class ConfigurationTask extends AsyncTask<Void, Void, AppSettings> {

        /**
         * Holds the listener of the proxy being checked; each checkProxy call replaces it and
         * stops it before returning.
         */
        private ProxyListener listener;

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "Starting fetching configuration properties");
            // Clearing the stored flag first means anything reading preferences during the fetch
            // sees the proxy as off until onPostExecute writes the result.
            SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.proxyConfiguration),
                    Context.MODE_PRIVATE).edit();
            editor.putBoolean(getString(R.string.proxyEnable), false);
            editor.commit();
        }

        @Override
        protected AppSettings doInBackground(Void... voids) {
            // Starts disabled so that each early exit, including caught exceptions, returns a
            // result that sends the screen to the retry state.
            AppSettings appSettings = new AppSettings();
            appSettings.setEnableProxy(false);
            try {
                URL url = new URL("https://cdn.example/config/proxy-config.json");
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.connect();
                int responseCode = connection.getResponseCode();
                // Any status other than 200 leaves the settings disabled and records the code as a
                // system exception.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    JsonNode root;
                    try {
                        InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                        ObjectMapper mapper = new ObjectMapper();
                        root = mapper.readTree(inputStream);
                    } finally {
                        connection.disconnect();
                    }
                    if (root != null) {
                        URL pingUrl = null;

                        if (root.has("pingUrl")) {
                            String textValue = root.get("pingUrl").textValue();
                            pingUrl = new URL(textValue);
                            appSettings.setPingUrl(textValue);
                        }
                        if (root.has("supportEmail")) {
                            appSettings.setSupportEmail(root.get("supportEmail").textValue());
                        }
                        if (root.has("homeUrl")) {
                            appSettings.setHomeUrl(root.get("homeUrl").textValue());
                        }
                        // Without a ping URL no proxy can be checked, so the proxy list is ignored
                        // and the result stays disabled.
                        if (pingUrl != null) {
                            if (root.has("proxiesList") && root.get("proxiesList").isArray()) {
                                ArrayNode proxiesList = (ArrayNode) root.get("proxiesList");

                                // Each round walks the list in order and takes the first proxy
                                // that passes. For example, with a retry count of 3 and proxies A
                                // and B, round 1 tries A then B; if both fail the thread sleeps
                                // for the retry period, and if A passes in round 2 the labelled
                                // break ends the search with A chosen.
                                loop:
                                for (int i = 1; i <= BuildConfig.RETRY_COUNT; i++) {
                                    for (JsonNode proxy : proxiesList) {

                                        String host = proxy.path("host").textValue();
                                        // A missing or non-numeric port reads as 0; a proxy without
                                        // a host is not checked.
                                        int port = proxy.path("port").asInt(0);

                                        if (host != null && checkProxy(host, port, pingUrl)) {
                                            appSettings.setEnableProxy(true);
                                            appSettings.setProxyHost(host);
                                            appSettings.setProxyPort(port);
                                            // This break leaves only the inner loop; the check
                                            // below ends the outer one.
                                            break;
                                        }
                                    }

                                    if (appSettings.isEnableProxy()) {
                                        Log.d(TAG, i + " iteration was success.");
                                        Log.d(TAG, appSettings.toString());
                                        break loop;
                                    } else {
                                        Log.d(TAG, i + " iteration failed.");
                                        Thread.sleep(BuildConfig.RETRY_PERIOD);
                                    }
                                }
                            }
                            // The whitelist and exclusion list are filled in only for a chosen
                            // proxy.
                            if (appSettings.isEnableProxy()) {
                                appSettings.setWhitelist(createValueSet(root, "whitelist"));
                                appSettings.setExclusionList(createValueSet(root, "exclusionList"));
                            }
                        }
                    }
                } else {
                    connection.disconnect();
                    String message = "Configuration file is unavailable. Response code is " + String.valueOf(responseCode);
                    ProxyBrowserApplication.getInstance().addSystemException(message,
                            ConfigurationTask.class.getName(), null);
                    Log.e(TAG, message);
                }
            } catch (MalformedURLException e) {
                String exception = ProxyBrowserApplication.getInstance().createStackString(e);
                ProxyBrowserApplication.getInstance().addSystemException(
                        "Can't create URL to retrieve DATA. Check configuration file.",
                        ConfigurationTask.class.getName(), exception);
                Log.e(TAG, "Can't create URL to retrieve DATA. Check configuration file.", e);
            } catch (IOException e) {
                String exception = ProxyBrowserApplication.getInstance().createStackString(e);
                ProxyBrowserApplication.getInstance().addSystemException(
                        "Can't connect to the configuration url.",
                        ConfigurationTask.class.getName(), exception);
                Log.e(TAG, "Can't connect to the configuration url.", e);
            } catch (InterruptedException e) {
                String exception = ProxyBrowserApplication.getInstance().createStackString(e);
                ProxyBrowserApplication.getInstance().addSystemException("Configuration loop was interrupted.",
                        ConfigurationTask.class.getName(), exception);
                Log.e(TAG, "Configuration loop was interrupted.", e);
            }
            return appSettings;
        }

        /**
         * Collects the text of each element of the named array into a set, so repeated entries
         * collapse to one; a missing key or a non-array value gives an empty set.
         */
        private Set<String> createValueSet(JsonNode root, String value) {
            Set<String> set = new HashSet<>();
            if (root.has(value) && root.get(value).isArray()) {
                ArrayNode arrayNode = (ArrayNode) root.get(value);
                for (JsonNode url : arrayNode) {
                    set.add(url.asText());
                }
            }
            return set;
        }

        /**
         * Reports whether a request to the ping URL succeeds with status 200 for the given
         * upstream host and port. It starts a listener for that host and port, then sends the
         * request through an HTTP proxy at the loopback address on the local proxy port, answering
         * any authentication challenge with the build's login.
         */
        private boolean checkProxy(String host, int port, URL pingUrl) {
            try {
                listener = new ProxyListener(host, port, BuildConfig.DEFAULT_TEST_TIMEOUT);
                listener.start();

                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", BuildConfig.LOCAL_PROXY_PORT));

                // This replaces the process-wide default authenticator, so every later java.net
                // connection that asks for credentials gets the same login.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(BuildConfig.PROXY_LOGIN, BuildConfig.PROXY_PASSWORD.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) pingUrl.openConnection(proxy);
                try {
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    // A reply other than 200 counts as a failed proxy and is recorded before
                    // returning false.
                    if (responseCode != HttpsURLConnection.HTTP_OK) {
                        String message = "Proxy is unavailable(bad response code). Response code is: " + String.valueOf(responseCode);
                        ProxyBrowserApplication.getInstance().addSystemException(message,
                                ConfigurationTask.class.getName(), null);
                        Log.e(TAG, message);
                        return false;
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (MalformedURLException e) {
                String message = "Proxy url is not valid. Host: " + host + ":" + String.valueOf(port);
                String exception = ProxyBrowserApplication.getInstance().createStackString(e);
                ProxyBrowserApplication.getInstance().addSystemException(message,
                        ConfigurationTask.class.getName(), exception);
                Log.e(TAG, message, e);
                return false;

            } catch (IOException e) {
                String message = "Proxy is unavailable(could not connect). Host: " + host + ":" + String.valueOf(port);
                String exception = ProxyBrowserApplication.getInstance().createStackString(e);
                ProxyBrowserApplication.getInstance().addSystemException(message,
                        ConfigurationTask.class.getName(), exception);
                Log.e(TAG, message, e);
                return false;
            } finally {
                // The listener is stopped on every path, and the thread waits up to 500 ms for it
                // to end; an interruption during that wait is ignored.
                if (listener != null) {
                    listener.stopProxyListener();
                    try {
                        listener.join(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // Reached only when the ping returned 200.
            return true;
        }

        @Override
        protected void onPostExecute(AppSettings appSettings) {
            if (appSettings.isEnableProxy()) {
                Log.d(TAG, "Starting initializing proxy for web view");

                // The service receives the chosen host and port as extras named proxyHost and
                // proxyPort.
                Intent intent = new Intent(SplashActivity.this, ProxyService.class);
                intent.putExtra("proxyHost", appSettings.getProxyHost());
                intent.putExtra("proxyPort", appSettings.getProxyPort());
                startService(intent);

                // Applies the chosen proxy to the application context, passing the application
                // class name and the exclusion entries as a list.
                ProxyUtils.setProxy(getApplicationContext(),
                        appSettings.getProxyHost(),
                        appSettings.getProxyPort(),
                        getApplication().getClass().getName(),
                        new ArrayList<String>(appSettings.getExclusionList()));

                ProxyBrowserApplication.getInstance().getWhitelistValidator().setWhitelist(appSettings.getWhitelist());
            }
            // The flag is always written; the host, port, home page, lists and support address are
            // written only when enabled, so a failed run leaves earlier values of those keys in
            // place.
            SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.proxyConfiguration),
                    Context.MODE_PRIVATE).edit();
            editor.putBoolean(getString(R.string.proxyEnable), appSettings.isEnableProxy());
            if (appSettings.isEnableProxy()) {
                editor.putString(getString(R.string.proxyHost), appSettings.getProxyHost());
                editor.putInt(getString(R.string.proxyPort), appSettings.getProxyPort());
                editor.putString(getString(R.string.homePage), appSettings.getHomeUrl());
                editor.putStringSet(getString(R.string.whitelistSet), appSettings.getWhitelist());
                editor.putStringSet(getString(R.string.exclusionSet), appSettings.getExclusionList());
                editor.putString(getString(R.string.supportEmail), appSettings.getSupportEmail());
            }
            // commit writes synchronously, so the values are stored before the next screen starts.
            editor.commit();

            // On success the splash is finished so back navigation does not return to it; on
            // failure it stays with the retry button shown.
            if (appSettings.isEnableProxy()) {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);

                finish();
            } else {
                Toast.makeText(getApplicationContext(), R.string.toastMessage, Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.INVISIBLE);
                retryButton.setVisibility(View.VISIBLE);
            }
            Log.i(TAG, "Configuration completed");
        }
    }

}
