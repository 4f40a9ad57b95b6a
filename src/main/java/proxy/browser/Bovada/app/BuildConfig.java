package proxy.browser.Bovada.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "proxy.browser.Bovada.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final boolean ENABLE_VIEW_DEBUG = false;
  public static final Integer DEFAULT_TEST_TIMEOUT = Integer.parseInt("10000");
  public static final Integer DEFAULT_TIMEOUT = Integer.parseInt("30000");
  public static final String PROXY_LOGIN = "app";
  public static final String PROXY_PASSWORD = "PROXY_PASSWORD_PLACEHOLDER";
  public static final String CONFIGURATION_URL = "https://cdn.config.example/settings/conf.json";
  public static final Integer LOCAL_PROXY_PORT = Integer.parseInt("6128");
  public static final String COOKIE_DOMAIN = "www.casino-site.example";
  public static final Integer RETRY_COUNT = Integer.parseInt("3");
  public static final Integer RETRY_PERIOD = Integer.parseInt("2000");
  public static final String SPOOFED_COUNTRY = "AU";
}
