/*
 * Holds the values read from the remote configuration together with the host and port of the proxy
 * that passed the check, as plain mutable properties with no checks. Every field starts at its
 * Java default (false, null or 0) until its setter runs, and toString prints all eight fields in
 * declaration order.
 */
package proxy.browser.Bovada.app.configuration;

import java.util.Set;

/**
 * Settings read from the remote configuration and the proxy that passed the check.
 */
public class AppSettings {

    /**
     * Stays false until set, so a fresh instance reports the proxy as off.
     */
    private boolean enableProxy;
    /**
     * Has a setter and appears in toString, but has no getter.
     */
    private String pingUrl;
    private String supportEmail;
    private String homeUrl;
    private String proxyHost;
    /**
     * Stays 0 until a proxy has been set.
     */
    private int proxyPort;
    /**
     * The setter stores the given set reference itself, so later changes to that set show through
     * getWhitelist.
     */
    private Set<String> whitelist;
    /**
     * Stored by reference like whitelist, with null as the value until a set is given.
     */
    private Set<String> exclusionList;

    public boolean isEnableProxy() {
        return enableProxy;
    }

    public void setEnableProxy(boolean enableProxy) {
        this.enableProxy = enableProxy;
    }

    public void setPingUrl(String pingUrl) {
        this.pingUrl = pingUrl;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public Set<String> getWhitelist() {
        return whitelist;
    }

    public void setWhitelist(Set<String> whitelist) {
        this.whitelist = whitelist;
    }

    public Set<String> getExclusionList() {
        return exclusionList;
    }

    public void setExclusionList(Set<String> exclusionList) {
        this.exclusionList = exclusionList;
    }

    /**
     * Quotes the string fields and prints the sets through their own toString, so a null field
     * shows as the bare word null.
     */
    @Override
    public String toString() {
        return "AppSettings{" +
                "enableProxy=" + enableProxy +
                ", pingUrl='" + pingUrl + '\'' +
                ", supportEmail='" + supportEmail + '\'' +
                ", homeUrl='" + homeUrl + '\'' +
                ", proxyHost='" + proxyHost + '\'' +
                ", proxyPort=" + proxyPort +
                ", whitelist=" + whitelist +
                ", exclusionList=" + exclusionList +
                '}';
    }
}
