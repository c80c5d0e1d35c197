/*
 * Checks the text that Log's pattern layout gives for loggers of each category. It also checks
 * that a PinPanel call made while standard buttons are not in use writes a line tagged with the
 * panel's class and identifier.
 */
package mivelia.util;

import static mivelia.TestUi.*;
import static org.junit.jupiter.api.Assertions.*;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.LoggingEvent;

import mivelia.Log;
import mivelia.ui.smartcard.PinPanel;

import org.junit.jupiter.api.Test;

class LoggingTest {

    private static String layout(org.slf4j.Logger logger) {
        // The third slot of the recorder info is taken as the layout, and the cast fails if that
        // slot holds anything else.
        PatternLayout file = (PatternLayout) Log.fetchLogRecorderInfo()[2];
        // A bare INFO event with message "m", and no arguments or throwable, leaves only the
        // level, logger name and message to compare.
        return file.doLayout(new LoggingEvent(null, (Logger) logger, Level.INFO, "m", null, null));
    }

    @Test
    void platformLoggersPrintWithoutTheirPrefix() {
        assertTrue(layout(Log.getFor(Log.Cat.PLATFORM, "x")).contains(" INFO  x - m"));
        // A PLATFORM logger shows only its bare name, while PREFS keeps its category in front, and
        // a class logger shows the full class name.
        assertTrue(layout(Log.getFor(Log.Cat.PREFS, "CM")).contains(" INFO  PREFS.CM - m"));
        assertTrue(layout(Log.getFor(PinPanel.class)).contains(" INFO  mivelia.ui.smartcard.PinPanel - m"));
    }

    @Test
    void optionPanelLinesCarryTheClassAndIdentifier() throws Exception {
        PinPanel pin = onEdt(() -> new PinPanel("PIN"));
        // The lambda returns null only so that onEdt has a value to hand back.
        onEdt(() -> {
            pin.adjustButtonVisibility(0, 1, null);
            return null;
        });
        waitForLog("[PinPanel:PINPanel] standard adjustButtonVisibility called when standard buttons are not in use");
    }
}
