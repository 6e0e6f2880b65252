/*
 * Rhino reports each syntax problem through error, which appends "message at line N" to a list.
 * getErrors returns that same list, so callers see entries added later and can change it.
 */
package lorlerix.analysis.rhino.babel.parser;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * Keeps Rhino's syntax errors instead of throwing them; warnings are dropped.
 */
public class Reporter implements ErrorReporter {
    private final List<String> errors = new ArrayList<>();

    @Override
    public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
    }

    @Override
    public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
        errors.add(message + " at line " + line);
    }

    @Override
    public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
        // Builds and returns the exception without throwing it here.
        return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
    }

    public List<String> getErrors() {
        return errors;
    }
}
