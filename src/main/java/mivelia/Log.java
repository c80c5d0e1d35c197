/*
 * Hands out SLF4J loggers, either plain per class or named under a category prefix, and links
 * logback to the Message Log window. The Recorder appender, attached to the root logger under its
 * configured name, collects each event into a Swing list model on the event dispatch thread.
 * fetchLogRecorderInfo finds that appender through the logback LoggerContext and gives its model
 * and two layouts to the window as an untyped array. The recorder must have been started before
 * its layouts can format anything.
 */
package mivelia;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The logging front door: every class gets its logger here. Category loggers are named
 * "CATEGORY.name", so one category can be turned up or down in the logback configuration.
 */
public final class Log {

    /** Name of the recorder appender on the root logger, as logback.xml declares it. */
    public static final String RECORDER_NAME = "RECORDER";

    /** Logger categories. */
    public enum Cat {
        PREFS, PASSGEN, PLATFORM;

        /**
         * Whether this category's logger has debug enabled.
         *
         * @return true when debug output of this category is wanted
         */
        public boolean isActive() {
            // Asks the logger named by the bare category, which in logback's dotted hierarchy is
            // the parent of every "CAT.name" logger, so a level set on the category as a whole
            // decides the answer.
            return LoggerFactory.getLogger(name()).isDebugEnabled();
        }
    }

    private Log() {
    }

    /**
     * The logger of a class.
     *
     * @param c the class that logs
     * @return its logger
     */
    public static Logger getFor(Class<?> c) {
        return LoggerFactory.getLogger(c);
    }

    /**
     * The logger of a class within a category.
     *
     * @param cat the category
     * @param c the class that logs
     * @return the logger named "CAT.class name"
     */
    public static Logger getFor(Cat cat, Class<?> c) {
        return getFor(cat, c.getName());
    }

    /**
     * A named logger within a category.
     *
     * @param cat the category
     * @param name the logger's name within the category
     * @return the logger named "CAT.name"
     */
    public static Logger getFor(Cat cat, String name) {
        // The dot makes the result a child of the category logger: PREFS with name Store gives
        // PREFS.Store, which inherits the PREFS level unless it has one of its own.
        return LoggerFactory.getLogger(cat.name() + '.' + name);
    }

    /**
     * A named logger within a category, for a logger kept in a static field.
     *
     * @param cat the category
     * @param name the logger's name within the category
     * @param holder the class whose field holds the logger
     * @param field the name of that field
     * @return the logger named "CAT.name"
     */
    public static Logger getFor(Cat cat, String name, Class<?> holder, String field) {
        Logger logger = getFor(cat, name);
        // The line recording where the logger is kept appears only when trace is enabled for that
        // logger.
        logger.trace("logger held in {}.{}", holder.getName(), field);
        return logger;
    }

    /**
     * A short description of a throwable, for a "{}" argument.
     *
     * @param t the throwable
     * @return its simple class name and message
     */
    public static String d(Throwable t) {
        // Null gives the text null, and a throwable with no message gives, for example,
        // IOException: null.
        return t == null ? "null" : t.getClass().getSimpleName() + ": " + t.getMessage();
    }

    /**
     * What the log window needs of the recorder: the event model, the base layout of a row and
     * the PatternLayout used when saving, in that order.
     *
     * @return the three objects, or null when no recorder is attached
     */
    public static Object[] fetchLogRecorderInfo() {
        ILoggerFactory factory = LoggerFactory.getILoggerFactory();
        // When SLF4J is bound to something other than logback there is no logback context to
        // search, so the window gets nothing.
        if (!(factory instanceof LoggerContext)) {
            return null;
        }
        // Only the root logger is searched, so a recorder attached to any other logger is not
        // found.
        Appender<ILoggingEvent> appender = ((LoggerContext) factory)
                .getLogger(Logger.ROOT_LOGGER_NAME).getAppender(RECORDER_NAME);
        // The name alone is not enough: an appender of another type under the same name also
        // yields null.
        if (!(appender instanceof Recorder)) {
            return null;
        }
        Recorder r = (Recorder) appender;
        // Callers read the array by position: model first, then base layout, then file layout.
        return new Object[] {r.model, r.baseLayout, r.fileLayout};
    }

    /**
     * A logback appender that keeps every event in a list model, added on the event dispatch
     * thread, for the Message Log window.
     */
    public static class Recorder extends AppenderBase<ILoggingEvent> {
        /**
         * logback's PatternLayout adds exception output itself when a pattern names none, which is
         * how a row from the base pattern can still span several lines.
         */
        private static final String BASE_PATTERN = "%d{HH:mm:ss} %-5level %plogger - %msg";
        private static final String FILE_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %plogger - %msg%n%ex";

        private final DefaultListModel<ILoggingEvent> model = new DefaultListModel<>();
        private final PatternLayout baseLayout = new PatternLayout();
        private final PatternLayout fileLayout = new PatternLayout();

        @Override
        public void start() {
            baseLayout.setPattern(BASE_PATTERN);
            fileLayout.setPattern(FILE_PATTERN);
            // Each layout needs the appender's context before it starts, so start must run after
            // logback has given the appender its context.
            for (PatternLayout layout : new PatternLayout[] {baseLayout, fileLayout}) {
                layout.setContext(getContext());
                layout.start();
            }
            // AppenderBase drops events while not started, so starting the parent last keeps
            // append from running before both layouts are ready.
            super.start();
        }

        @Override
        protected void append(ILoggingEvent event) {
            // The event is handed to another thread, so its thread-bound values, such as the
            // thread name and MDC, are captured now while still on the logging thread.
            event.prepareForDeferredProcessing();
            // Swing requires model changes and their listeners on the event dispatch thread.
            // Nothing here removes events, so the model holds every event since start.
            SwingUtilities.invokeLater(() -> model.addElement(event));
        }
    }
}
