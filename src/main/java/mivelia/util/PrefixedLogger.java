/*
 * Wraps an SLF4J Logger so that every message format string gets a "[prefix] " in front, with the
 * prefix computed by a caller-supplied function on each call. The name and level checks come
 * straight from the wrapped logger. Each logging method rewrites only the format string through P
 * and passes its other arguments on unchanged. Extending MarkerIgnoringBase means the Marker
 * variants drop the marker and reach these same methods.
 */
package mivelia.util;

import java.util.Objects;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.helpers.MarkerIgnoringBase;

public class PrefixedLogger extends MarkerIgnoringBase {

    /** Actual logger */
    private final Logger real;
    /** Generates the prefixed text */
    private final BiFunction<Logger, Object, String> prefix_fn;
    /** The second parameter to all calls to prefix_fn */
    private final Object prefix_data;

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * @param real actual logger
     * @param prefix_fn generates the prefix string from the immediately above
     * @param prefix_data the metadata pointer is passed into prefix_fn as-is */
    public PrefixedLogger(Logger real, BiFunction<Logger, Object, String> prefix_fn, Object prefix_data) {
        // The logger and the function are both required; prefix_data may be null.
        this.real = Objects.requireNonNull(real, "Cannot pass a null Logger instance.");
        this.prefix_fn = Objects.requireNonNull(prefix_fn, "What's the point of a PrefixedLogger with no prefix?");
        this.prefix_data = prefix_data;
    }

    /**
     * Public constructor
     * @param real actual logger
     * @param prefix_fn generates the prefix string from the immediately above.  This
     * is invoked with null as the second argument in this form. */
    public PrefixedLogger(Logger real, BiFunction<Logger, Object, String> prefix_fn) {
        this(real, prefix_fn, null);
    }

    /** @return prefix(args) */
    protected String P(String args) {
        // The prefix is computed on every call and before the wrapped logger checks its level, so
        // prefix_fn runs even for disabled levels.
        String p;
        try {
            // Receives the wrapped logger and prefix_data; e.g. a function returning "db" turns
            // "opened {}" into "[db] opened {}".
            p = this.prefix_fn.apply(real, this.prefix_data);
        } catch(Exception ex) {
            // A failing prefix function is reported on stderr and replaced by "<null>", so the
            // message is still logged.
            ex.printStackTrace();
            p = "<null>";
        }
        // The prefix becomes part of the format string, so any "{}" in it would consume one of the
        // message arguments.
        return "[" + p + "] " + args;
    }

    @Override
    public String getName() {
        // The name and enabled checks come from the wrapped logger, so this wrapper follows its
        // configuration.
        return this.real.getName();
    }

    @Override
    public boolean isTraceEnabled() {
        return this.real.isTraceEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return this.real.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return this.real.isInfoEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return this.real.isWarnEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return this.real.isErrorEnabled();
    }

    @Override
    public void error(String arg1) {
        // Each logging method sends only its format string through P; the arguments reach the
        // wrapped logger untouched.
        this.real.error(P(arg1));
    }

    @Override
    public void error(String arg1, Object arg2) {
        this.real.error(P(arg1), arg2);
    }

    @Override
    public void error(String arg1, Object arg2, Object arg3) {
        this.real.error(P(arg1), arg2, arg3);
    }

    @Override
    public void error(String arg1, Object... arg2s) {
        // The varargs array is forwarded as one array, so argument positions stay the same.
        this.real.error(P(arg1), arg2s);
    }

    @Override
    public void error(String arg1, Throwable arg2) {
        // The Throwable overloads hand the exception to the wrapped logger's matching overload, so
        // it is still treated as a throwable rather than a format argument.
        this.real.error(P(arg1), arg2);
    }

    @Override
    public void warn(String arg1) {
        this.real.warn(P(arg1));
    }

    @Override
    public void warn(String arg1, Object arg2) {
        this.real.warn(P(arg1), arg2);
    }

    @Override
    public void warn(String arg1, Object arg2, Object arg3) {
        this.real.warn(P(arg1), arg2, arg3);
    }

    @Override
    public void warn(String arg1, Object... arg2s) {
        this.real.warn(P(arg1), arg2s);
    }

    @Override
    public void warn(String arg1, Throwable arg2) {
        this.real.warn(P(arg1), arg2);
    }

    @Override
    public void info(String arg1) {
        this.real.info(P(arg1));
    }

    @Override
    public void info(String arg1, Object arg2) {
        this.real.info(P(arg1), arg2);
    }

    @Override
    public void info(String arg1, Object arg2, Object arg3) {
        this.real.info(P(arg1), arg2, arg3);
    }

    @Override
    public void info(String arg1, Object... arg2s) {
        this.real.info(P(arg1), arg2s);
    }

    @Override
    public void info(String arg1, Throwable arg2) {
        this.real.info(P(arg1), arg2);
    }

    @Override
    public void debug(String arg1) {
        this.real.debug(P(arg1));
    }

    @Override
    public void debug(String arg1, Object arg2) {
        this.real.debug(P(arg1), arg2);
    }

    @Override
    public void debug(String arg1, Object arg2, Object arg3) {
        this.real.debug(P(arg1), arg2, arg3);
    }

    @Override
    public void debug(String arg1, Object... arg2s) {
        this.real.debug(P(arg1), arg2s);
    }

    @Override
    public void debug(String arg1, Throwable arg2) {
        this.real.debug(P(arg1), arg2);
    }

    @Override
    public void trace(String arg1) {
        // The trace methods follow the same pattern as the other levels, each prefixing via P and
        // delegating to the same trace overload.
        this.real.trace(P(arg1));
    }

    @Override
    public void trace(String arg1, Object arg2) {
        this.real.trace(P(arg1), arg2);
    }

    @Override
    public void trace(String arg1, Object arg2, Object arg3) {
        this.real.trace(P(arg1), arg2, arg3);
    }

    @Override
    public void trace(String arg1, Object... arg2s) {
        this.real.trace(P(arg1), arg2s);
    }

    @Override
    public void trace(String arg1, Throwable arg2) {
        this.real.trace(P(arg1), arg2);
    }

}
