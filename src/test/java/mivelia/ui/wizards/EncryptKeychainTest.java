/*
 * Runs Encrypt Keychain four times in one program, with Options set to Delete, Keep, then Ask
 * twice, and checks the delete answer each run logs and that the last choice is saved.
 */
package mivelia.ui.wizards;

import static mivelia.TestUi.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JPasswordField;

import mivelia.ui.bits.PostProcInputHandling;
import mivelia.util.FileUtils;
import mivelia.wizard.prefs.ConfigManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File -> Encrypt Keychain... and the delete answer for each Options choice. */
class EncryptKeychainTest {
    @TempDir
    static Path home;
    static JFrame frame;

    @BeforeAll
    static void startProgram() throws Exception {
        frame = start(home);
    }

    private KeyChooserTabPanel runKeychainWithPassphrase() throws Exception {
        click(menuItem(frame, "File", "Encrypt Keychain..."));
        waitFor("the key chooser", () -> frame.getGlassPane() instanceof KeyChooserTabPanel && frame.getGlassPane().isShowing());
        KeyChooserTabPanel k = (KeyChooserTabPanel) frame.getGlassPane();
        // The same text goes into every passphrase field, so entry and confirmation match.
        for (JPasswordField f : all(k, JPasswordField.class, f -> true)) {
            type(f, "keychain pass");
        }
        click(button(k, "Add"));
        waitFor("the passphrase kept", () -> k.getPasswords().size() == 1);
        click(button(k, "OK"));
        return k;
    }

    private void choose(String option) throws Exception {
        click(menuItem(frame, "Options", "Original Files After Encrypting", option));
    }

    private DeleteFilePanel deleteQuestion() throws Exception {
        waitFor("the delete question", () -> frame.getGlassPane() instanceof DeleteFilePanel && frame.getGlassPane().isShowing());
        return (DeleteFilePanel) frame.getGlassPane();
    }

    @Test
    void keychainPassphrasesStayUnstretchedAndEachOptionGivesItsAnswer() throws Exception {
        choose("Delete");
        KeyChooserTabPanel k = runKeychainWithPassphrase();
        waitForLog("Encrypt Keychain: delete the input files: true");
        // Keychain passphrases are checked not to have started stretching.
        assertFalse(k.getPasswords().get(0).hasStartedStretching());
        assertTrue(logLines().contains("Encrypt Keychain: passphrase 1, not stretched"));
        assertTrue(logLines().contains("Encrypt Keychain: metadata none"));

        choose("Keep");
        // The log size before the run lets waitForLine ignore answers logged by earlier runs.
        int before = logLines().size();
        runKeychainWithPassphrase();
        waitForLine(before, "Encrypt Keychain: delete the input files: false");

        choose("Ask");
        int asked = logLines().size();
        runKeychainWithPassphrase();
        // Under Ask the run stops at the delete question until it is answered.
        click(button(deleteQuestion(), "Delete files"));
        waitForLine(asked, "Encrypt Keychain: delete the input files: true");

        // Options is still Ask, so this run also asks, and Cancel ends it with nothing returned.
        runKeychainWithPassphrase();
        click(button(deleteQuestion(), "Cancel"));
        waitForLog("Encrypt Keychain: cancelled, nothing returned");

        // A fresh manager on the prefs file shows the menu choice was written to disk.
        assertEquals(PostProcInputHandling.ASK,
                new ConfigManager(FileUtils.getConfigFile("prefs.xml")).get_post_proc_inputs(),
                "the choice is saved for the next start");
    }
}
