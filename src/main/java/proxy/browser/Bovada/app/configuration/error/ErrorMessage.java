/*
 * Carries one logged error as five independently set properties: message, source, stack trace,
 * line number and time, all null until set.
 */
package proxy.browser.Bovada.app.configuration.error;

import java.util.Date;

/**
 * One JavaScript error or system exception as the audit log shows it.
 */
public class ErrorMessage {

    private String message;
    private String source;
    private String stackTrace;
    private String lineNumber;
    /**
     * Nullable like the other fields, because nothing here fills it in automatically.
     */
    private Date exceptionDate;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(String lineNumber) {
        this.lineNumber = lineNumber;
    }

    public Date getExceptionDate() {
        return exceptionDate;
    }

    public void setExceptionDate(Date exceptionDate) {
        this.exceptionDate = exceptionDate;
    }
}
