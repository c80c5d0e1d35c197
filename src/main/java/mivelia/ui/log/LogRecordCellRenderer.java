/*
 * Renders each logging event in a list as the text a logback layout makes of it, through the
 * default label renderer, so selection colours and focus borders stay standard.
 */
package mivelia.ui.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows each logging event of a list through a layout.
 */
public class LogRecordCellRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;

    private final transient Layout<ILoggingEvent> layout;

    /**
     * Creates the renderer.
     *
     * @param layout formats each event
     */
    public LogRecordCellRenderer(Layout<ILoggingEvent> layout) {
        this.layout = layout;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        // Every value must be an ILoggingEvent, or the cast throws ClassCastException; the layout
        // runs again on each repaint of the cell.
        return super.getListCellRendererComponent(list, layout.doLayout((ILoggingEvent) value),
                index, isSelected, cellHasFocus);
    }
}
