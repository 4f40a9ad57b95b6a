/*
 * Compiles a whitelist of regular expressions and checks host names against it, so setWhitelist
 * must run before validateHost can reject anything.
 */
package proxy.browser.Bovada.app.validation;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class WhitelistValidator {

    private final static String TAG = "WhitelistValidator";

    private List<Pattern> compiledExpressions = new ArrayList<Pattern>();

    public void setWhitelist(Set<String> expressions) {
        // Each call replaces the previous patterns instead of adding to them.
        compiledExpressions.clear();
        if (expressions != null && expressions.size() > 0) {
            for (String expression : expressions) {
                try {
                    compiledExpressions.add(Pattern.compile(expression));
                } catch (PatternSyntaxException exception) {
                    // A bad expression is only logged and skipped; the remaining expressions still
                    // compile.
                    Log.e(TAG, "Can not compile expression: " + expression);
                }
            }
        }
    }

    public boolean validateHost(String host) {
        // With no usable patterns, every host passes.
        if (compiledExpressions.size() == 0) {
            return true;
        }
        // A null or empty host passes without any pattern check.
        if (host == null || host.length() == 0) {
            return true;
        }
        for (Pattern pattern : compiledExpressions) {
            if (pattern.matcher(host).matches()) {
                return true;
            }
        }
        return false;
    }

}
