package proxy.browser.Bovada.app;

import android.app.Application;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import proxy.browser.Bovada.app.configuration.error.ErrorHandler;
import proxy.browser.Bovada.app.configuration.error.ErrorMessage;
import proxy.browser.Bovada.app.managers.ViewManager;
import proxy.browser.Bovada.app.validation.WhitelistValidator;

public class ProxyBrowserApplication extends Application {

    private static ProxyBrowserApplication singleton;
    private ViewManager viewManager;
    private WhitelistValidator whitelistValidator;
    private ErrorHandler errorHandler;

    public static ProxyBrowserApplication getInstance() {
        return singleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;

        this.viewManager = new ViewManager();
        this.whitelistValidator = new WhitelistValidator();
        this.errorHandler = new ErrorHandler();
    }

    public ViewManager getViewManager() {
        return viewManager;
    }

    public WhitelistValidator getWhitelistValidator() {
        return whitelistValidator;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public String createStackString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    public void addSystemException(String message, String source, String stackTrace) {
        ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.setMessage(message);
        errorMessage.setSource(source);
        errorMessage.setStackTrace(stackTrace);
        errorMessage.setExceptionDate(new Date());
        ProxyBrowserApplication.getInstance().getErrorHandler().appendSystemException(errorMessage);
    }

}
