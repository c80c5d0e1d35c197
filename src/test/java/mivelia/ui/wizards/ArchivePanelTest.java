/*
 * Runs the New Archive panel, shown as the main window's glass pane, through Finish and Cancel,
 * and checks that its checkbox's preference is saved to the prefs file.
 */
package mivelia.ui.wizards;

import static mivelia.TestUi.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

import mivelia.util.FileUtils;
import mivelia.wizard.prefs.ConfigManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File -> New Archive... from the main window. */
class ArchivePanelTest {
    @TempDir
    static Path home;

    private ArchivePanel open(JFrame frame) throws Exception {
        click(menuItem(frame, "File", "New Archive..."));
        waitFor("the archive panel", () -> frame.getGlassPane() instanceof ArchivePanel && frame.getGlassPane().isShowing());
        return (ArchivePanel) frame.getGlassPane();
    }

    @Test
    void finishGivesTheArchivePathAndTheCheckboxSetsItsPreference() throws Exception {
        JFrame frame = start(home);
        ArchivePanel panel = open(frame);
        AbstractButton finish = button(panel, "Finish!");
        // Back is taken to be the first button beside Cancel.
        assertFalse(button(panel, "Cancel").getParent().getComponent(0).isVisible(), "Back is hidden");
        assertFalse(finish.isEnabled());
        JCheckBox box = find(panel, JCheckBox.class, x -> true);
        assertFalse(box.isSelected());
        click(box);
        type(find(panel, JTextField.class, x -> true), "holiday.zip");
        assertTrue(finish.isEnabled());
        click(finish);
        // A bare name is placed in the Desktop folder under the home folder.
        waitForLog("New Archive: " + home.resolve("Desktop/holiday.zip"));

        panel = open(frame);
        // The second opening shows the value the first run's checkbox set.
        assertTrue(find(panel, JCheckBox.class, x -> true).isSelected(), "the box shows the saved value");
        click(button(panel, "Cancel"));
        waitForLog("New Archive: cancelled, nothing chosen");
        // A fresh manager on the prefs file reads what was saved to disk.
        assertEquals(Boolean.TRUE, new ConfigManager(FileUtils.getConfigFile("prefs.xml")).get_restore_archive_attributes());
    }
}
