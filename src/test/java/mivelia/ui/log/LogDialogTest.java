/*
 * Drives the Message Log dialog opened from the main window's Help menu: it checks the recorded
 * lines, saving them to a file, the error shown when saving fails and closing, then builds the
 * dialog with the recorder appender detached to see its disabled state.
 */
package mivelia.ui.log;

import static mivelia.TestUi.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;

import ch.qos.logback.classic.LoggerContext;
import mivelia.Log;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Help -> Message Log from the main window. */
class LogDialogTest {
    @TempDir
    static Path home;

    private void save(JDialog log, Path to) throws Exception {
        click(button(log, "Save to File"));
        JDialog chooserDialog = dialogWith(JFileChooser.class);
        // The chooser offers a default name starting EncryptionWizard_, replaced here by the
        // test's path before approving.
        onEdt(() -> {
            JFileChooser fc = find(chooserDialog, JFileChooser.class, x -> true);
            assertTrue(fc.getSelectedFile().getName().startsWith("EncryptionWizard_"));
            fc.setSelectedFile(to.toFile());
            fc.approveSelection();
            return null;
        });
    }

    @Test
    void theLogListsTheStartAndSavesWithSeparators() throws Exception {
        JFrame frame = start(home);
        Log.getFor(LogDialogTest.class).info("a second event");
        click(menuItem(frame, "Help", "Message Log"));
        JDialog log = dialogWith(JList.class);
        JList<?> list = find(log, JList.class, x -> true);
        // At least two lines: the program's start line and the event logged above.
        waitFor("the start's lines", () -> list.getModel().getSize() >= 2);

        Path to = home.resolve("saved.log");
        save(log, to);
        waitFor("the saved file", () -> Files.exists(to));
        List<String> lines = Files.readAllLines(to);
        assertTrue(lines.get(0).contains("mivelia.wizard.EncryptionWizard - Starting, preferences in"), lines::toString);
        // The saved file puts -- between entries but not after the last one.
        assertTrue(lines.contains("--"));
        assertNotEquals("--", lines.get(lines.size() - 1));

        // A folder that doesn't exist makes the save fail, which shows a message and logs the
        // error.
        save(log, home.resolve("no/such/folder/x.log"));
        assertEquals("There was an error saving the log.  Check the running log for more details.", takeMessage());
        waitForLog("Error while saving log to disk");

        click(button(log, "Close"));
        waitFor("the log hidden", () -> !log.isVisible());
    }

    @Test
    void withoutARecorderTheWindowSaysSo() throws Exception {
        var root = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(Logger.ROOT_LOGGER_NAME);
        var recorder = root.getAppender(Log.RECORDER_NAME);
        // Without the recorder the dialog has nothing to show; it is put back in finally, since
        // the tests share one logging setup.
        root.detachAppender(recorder);
        try {
            LogDialog d = onEdt(() -> new LogDialog(null));
            assertEquals(1, all(d, JLabel.class, l -> "Log window disabled.".equals(l.getText())).size());
            assertFalse(find(d, JButton.class, b -> "Save to File".equals(b.getText())).isEnabled(), "nothing to save");
        } finally {
            root.addAppender(recorder);
        }
    }
}
