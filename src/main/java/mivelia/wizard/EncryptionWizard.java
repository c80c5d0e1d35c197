/*
 * The program's entry point. It loads the preferences from the config folder, applies the
 * command-line options to them, and then builds and shows the main window on the Swing event
 * thread. It also offers a shared way to log a failure with its stack trace.
 */
package mivelia.wizard;

import mivelia.Log;
import mivelia.util.FileUtils;
import mivelia.wizard.prefs.ConfigManager;

import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * The start: reads the preferences and the command line, then opens the main window.
 */
public final class EncryptionWizard {
    private static final Logger LOG = Log.getFor(EncryptionWizard.class);

    /** The prefs file's name in the config folder. */
    public static final String PREFS_FILE = "prefs.xml";

    private EncryptionWizard() {
    }

    /**
     * Starts the program.
     *
     * @param args command-line options, --option[=text] each
     */
    public static void main(String[] args) {
        // The preferences file is resolved under the config folder. ConfigManager receives the
        // path.
        Path prefs = FileUtils.getConfigFile(PREFS_FILE);
        ConfigManager cm = new ConfigManager(prefs);
        try {
            // Options are applied before any window exists, so a bad option ends the program
            // before the GUI starts.
            cm.applyOptions(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            // Exit status 2, with the exception's message on stderr.
            System.exit(2);
        }
        LOG.info("Starting, preferences in {}", prefs);
        // Swing components must be built on the event dispatch thread, so the window is created
        // there rather than on the main thread.
        SwingUtilities.invokeLater(() -> new GuiMode(cm).setVisible(true));
    }

    /**
     * Logs a failure with its cause.
     *
     * @param what what failed
     * @param cause why
     */
    public static void logFailure(String what, Throwable cause) {
        // The Throwable is passed as the last argument, so SLF4J logs it with its stack trace.
        LOG.error(what, cause);
    }
}
