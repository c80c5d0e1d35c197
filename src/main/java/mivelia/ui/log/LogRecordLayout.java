/*
 * Adapts the recorder's base layout for list rows. The base text is stripped of outer whitespace,
 * and only text of several lines is escaped and turned into HTML, so a label shows all its lines.
 */
package mivelia.ui.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.LayoutBase;

/**
 * Makes one list row of each event through a base layout. Text of several lines, such as a
 * message with a stack trace, becomes one HTML row with line breaks.
 */
public class LogRecordLayout extends LayoutBase<ILoggingEvent> {
    private final Layout<ILoggingEvent> base;

    /**
     * Creates the layout.
     *
     * @param baseLayout the started logback layout that formats each event
     */
    @SuppressWarnings("unchecked")
    public LogRecordLayout(Object baseLayout) {
        // Anything that is not a Layout throws ClassCastException here, but whether it formats
        // ILoggingEvent is not checked.
        this.base = (Layout<ILoggingEvent>) baseLayout;
        start();
    }

    @Override
    public String doLayout(ILoggingEvent event) {
        // strip removes the trailing line end a pattern or stack trace may add, so a single-line
        // event ending in a newline stays plain.
        String text = base.doLayout(event).strip();
        if (text.indexOf('\n') < 0) {
            return text;
        }
        // The ampersand goes first, or the &lt; and &gt; added next would be escaped a second
        // time.
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // Both \n and \r\n become <br>, so a message followed by two trace lines gives three lines
        // inside one html label.
        return "<html>" + escaped.replaceAll("\r?\n", "<br>") + "</html>";
    }
}
