package mivelia.wizard.prefs;

import mivelia.Log;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

import org.slf4j.Logger;

/** Our own preferences factory, which can load the user root from a local file.
 */
public class PreferencesFactoryEW implements PreferencesFactory {
    static private final Logger LOGGER = Log.getFor(Log.Cat.PREFS, "CM/PF", PreferencesFactoryEW.class, "LOGGER");

    /**
     * This is static, so it is shared by every factory instance, and it is read only when the root
     * is first created.
     */
    static private Path prefPath = null;

    /** Tell us which file to import the preferences from.
     *
     * @param prefPath File to import for userRoot, if any.
     *                 If this file fails to open, the userRoot is left empty.
     */
    static void setPrefPath(final Path prefPath) {
        PreferencesFactoryEW.prefPath = prefPath;
    }

    @Override
    public Preferences systemRoot() {
        // systemRoot is not distinguished from userRoot here.
        LOGGER.warn("systemRoot?  Odd, but not fatal.");
        // This returns the same node as userRoot.
        return userRoot();
    }

    private static final Object rootCreationLock = new Object();

    private static volatile PreferencesEW root = null;

    @Override
    public Preferences userRoot() {
        if (root == null) {
            synchronized (rootCreationLock) {
                // Rechecking under the lock stops a thread that waited on it from replacing the
                // root another thread just created.
                if (root == null) {
                    LOGGER.trace("userRoot creating new root.");
                    // root is assigned before importing because Preferences.importPreferences
                    // writes through Preferences.userRoot(). When this class is the configured
                    // factory, that call comes back here and must find this root rather than
                    // create another.
                    root = new PreferencesEW(true);
                    if (prefPath != null) {
                        // Don't try to open a null file.
                        try (InputStream is = Files.newInputStream(prefPath)) {
                            LOGGER.trace("userRoot importing from disk.");
                            Preferences.importPreferences(is);
                            LOGGER.trace("userRoot done loading from disk.");
                        } catch (NoSuchFileException e) {
                            LOGGER.trace("userRoot found no file at config location.");
                        } catch (Exception e) {
                            LOGGER.error("userRoot could not import {}:  {}", prefPath, Log.d(e));
                        }
                    }
                }
            }
        }
        return root;
    }

    /** Forget the root node and the preference file path.
     */
    static void clearRootRefAndPrefPath() {
        // The next userRoot call builds a fresh empty root, and it imports only if setPrefPath has
        // been called again.
        prefPath = null;
        root = null;
    }
}
