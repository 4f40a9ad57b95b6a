/*
 * Keeps two in-memory lists of error messages, one for JavaScript errors and one for system
 * exceptions; appends are synchronized on the handler, while the getters hand out the lists
 * themselves.
 */
package proxy.browser.Bovada.app.configuration.error;

import java.util.ArrayList;
import java.util.List;

public class ErrorHandler {

    private List <ErrorMessage> javascriptExceptions = new ArrayList<>();
    private List <ErrorMessage> systemExceptions = new ArrayList<>();

    /**
     * Returns the backing list, so callers see later appends; reading it does not take the
     * handler's lock.
     */
    public List<ErrorMessage> getJavascriptExceptions() {
        return javascriptExceptions;
    }

    public List<ErrorMessage> getSystemExceptions() {
        return systemExceptions;
    }

    public synchronized void appendJavascriptError(ErrorMessage errorMessage) {
        javascriptExceptions.add(errorMessage);
    }

    public synchronized void appendSystemException(ErrorMessage errorMessage) {
        systemExceptions.add(errorMessage);
    }
}
