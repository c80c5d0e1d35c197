/*
 * Tests ConfigManager: typed values are saved to a prefs file and read back by a fresh instance,
 * command-line options change only the running instance, and ephemeral per-id entries notify
 * listeners and can be closed. One test also starts EncryptionWizard in a separate JVM, to see a
 * bad option end the process with status two and save nothing. Each test gets its own temp folder,
 * used as the prefs location or as user.home.
 */
package mivelia.wizard.prefs;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import mivelia.ui.bits.PostProcInputHandling;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigManagerTest {
    @TempDir
    Path dir;

    @Test
    void persistentValuesGoToThePrefsFileAndComeBackTyped() {
        // The conf folder does not exist yet; the first set creates it along with the file.
        Path file = dir.resolve("conf/prefs.xml");
        ConfigManager cm = new ConfigManager(file);
        // Unset entries read as null, not as a default.
        assertNull(cm.get_aes());
        cm.set_aes(192);
        cm.set_post_proc_inputs(PostProcInputHandling.DELETE);
        cm.set_file_output_fixed(dir.resolve("out"));
        cm.set_restore_archive_attributes(true);
        cm.set_hash_separator(" : ");
        // Each setter writes the file at once, with no save call.
        assertTrue(Files.exists(file));

        ConfigManager next = new ConfigManager(file);
        assertEquals(192, next.get_aes());
        assertEquals(PostProcInputHandling.DELETE, next.get_post_proc_inputs());
        assertEquals(dir.resolve("out"), next.get_file_output_fixed());
        assertEquals(Boolean.TRUE, next.get_restore_archive_attributes());
        assertEquals(" : ", next.get_hash_separator());
        assertNull(next.get_guilaf());
        // Setting null removes the entry, so a later instance reads null again.
        next.set_aes(null);
        assertNull(new ConfigManager(file).get_aes());
    }

    @Test
    void aRemovedNodeIsNoLongerListedNorMadeAgain() throws Exception {
        // The test relies only on removeNode dropping the child from childrenNames and nodeExists.
        PreferencesEW root = new PreferencesEW(true);
        root.node("gone").put("k", "v");
        root.node("gone").removeNode();
        assertArrayEquals(new String[0], root.childrenNames());
        assertFalse(root.nodeExists("gone"));
    }

    @Test
    void optionsSetTheirEntriesForThisRunOnly() {
        Path file = dir.resolve("prefs.xml");
        ConfigManager saved = new ConfigManager(file);
        // 128 is saved first, so the test can show that the option's 256 never replaces it on
        // disk.
        saved.set_aes(128);
        ConfigManager cm = new ConfigManager(file);
        // Options with no value, such as --meta and --delete-inputs, take their on value. The
        // --hash-sep value is trimmed, so " : " becomes ":".
        cm.applyOptions(new String[] {"--keysize=256", "--meta", "--hash-sep= : ", "--secure-delete=off",
            "--hash-case=lower", "--delete-inputs"});
        assertEquals(256, cm.get_aes());
        assertEquals(Boolean.TRUE, cm.get_prompt_for_metadata());
        assertEquals(":", cm.get_hash_separator());
        assertEquals(Boolean.FALSE, cm.get_delete_files_securely());
        assertEquals(Boolean.FALSE, cm.get_hash_upper());
        assertEquals(PostProcInputHandling.DELETE, cm.get_post_proc_inputs());

        // A new instance on the same file sees only what was saved.
        ConfigManager nextRun = new ConfigManager(file);
        assertEquals(128, nextRun.get_aes());
        assertNull(nextRun.get_prompt_for_metadata());
    }

    @Test
    void optionValuesFollowTheRulesOfPrCnf() {
        ConfigManager cm = new ConfigManager(dir.resolve("prefs.xml"));
        cm.applyOptions(new String[] {"--meta=no", "--secure-delete=OFF", "--hash-case=LOWER", "--delete-inputs=keep"});
        assertEquals(Boolean.TRUE, cm.get_prompt_for_metadata());
        assertEquals(Boolean.TRUE, cm.get_delete_files_securely());
        assertEquals(Boolean.TRUE, cm.get_hash_upper());
        assertEquals(PostProcInputHandling.DELETE, cm.get_post_proc_inputs());
        // A value that cannot be read, a missing value and an unknown option name each throw
        // IllegalArgumentException. The first and last carry the exact messages shown.
        IllegalArgumentException bad = assertThrows(IllegalArgumentException.class,
                () -> cm.applyOptions(new String[] {"--keysize=big"}));
        assertEquals("Bad value for --keysize: big", bad.getMessage());
        assertThrows(IllegalArgumentException.class, () -> cm.applyOptions(new String[] {"--keysize"}));
        assertEquals("Unknown option: --aes=1",
                assertThrows(IllegalArgumentException.class, () -> cm.applyOptions(new String[] {"--aes=1"})).getMessage());
    }

    @Test
    void theStartExitsWithStatusTwoOnABadOption() throws Exception {
        // The wizard runs headless in its own JVM, with the test's class path and with user.home
        // set to the temp folder, so a missing prefs file afterwards shows nothing was saved.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "mivelia.wizard.EncryptionWizard", "--keysize=big").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // stderr is read to the end before waitFor, and stdout is discarded, so the child never
        // blocks on a full pipe.
        String err = new String(p.getErrorStream().readAllBytes());
        assertEquals(2, p.waitFor());
        assertTrue(err.contains("Bad value for --keysize: big"), err);
        assertFalse(Files.exists(dir.resolve(".mivelia/prefs.xml")), "nothing is saved");
    }

    @Test
    void ephemeralEntriesStartAtDefaultsTellListenersAndCloseOnce() {
        ConfigManager cm = new ConfigManager(dir.resolve("prefs.xml"));
        // Ephemeral keys are built as category+id+name, here SmartCard+r1+available, and start at
        // defaults rather than null.
        ConfigManager.SmartCard card = cm.ephemeralSmartCard("r1");
        assertEquals("SmartCard+r1+available", card.key_available());
        assertEquals(Boolean.FALSE, card.get_available());
        List<Object> heard = new ArrayList<>();
        card.listen_available(heard::add);
        // Wrapped in a ConfChangeListener, the handler gets the change event and reads the new
        // value from it, while the plain listener gets the value itself.
        card.listen_available(new ConfChangeListener<>("raw", e -> heard.add("raw " + e.getNewValue())));
        card.set_available(true);
        assertEquals(List.of(true, "raw true"), heard);

        ConfigManager.Progress progress = cm.ephemeralProgress("job1");
        assertEquals("Progress+job1+note", progress.key_note());
        assertEquals("", progress.get_note());
        assertEquals(0.0, progress.get_percent_complete());
        assertNotNull(cm.ephemeralGUI("main").get_batch_cursor_wait());

        // Closing drops the entry and its listeners, and a second close changes nothing. Entries
        // from other handles, such as the progress note, stay.
        card.close();
        assertNull(card.get_available(), "closed entries are untracked");
        card.set_available(false);
        assertEquals(2, heard.size(), "a closed entry's listeners are gone");
        card.close();
        assertEquals("", progress.get_note(), "other handles stay");
    }
}
