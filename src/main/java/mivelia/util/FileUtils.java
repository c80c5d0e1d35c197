/*
 * Resolves paths inside the program's config folder, home/.mivelia/name, and opens such files for
 * writing. Only the writing path creates the folder, which it does just before opening the file.
 */
package mivelia.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The program's config folder, ".mivelia" in the user's home, created on first write.
 */
public final class FileUtils {
    private static final String CONFIG_FOLDER = ".mivelia";

    private FileUtils() {
    }

    /**
     * A file in the config folder; neither is created.
     *
     * @param name the file's name
     * @return its path
     */
    public static Path getConfigFile(String name) {
        // The path is built from the user.home property each time, so it follows that property's
        // current value.
        return SysUtils.getUserBaseDir().resolve(CONFIG_FOLDER).resolve(name);
    }

    /**
     * Opens a file in the config folder for writing with the platform charset.
     *
     * @param name the file's name
     * @return the open file
     */
    public static NamedOpenFile writingConfigFile(String name) {
        // The platform's default charset is used, so the bytes written depend on the machine.
        return new NamedOpenFile(getConfigFile(name), Charset.defaultCharset());
    }

    /** A file opened for writing, with its path. */
    public static class NamedOpenFile {
        /** Where the file is. */
        public final Path pathname;
        /** Writes to the file. */
        public final PrintWriter writer;

        /**
         * Opens the file for writing, replacing what it held, and creates its folder when missing.
         *
         * @param pathname the file
         * @param cs the charset to write in
         */
        public NamedOpenFile(Path pathname, Charset cs) {
            this.pathname = pathname;
            try {
                // The path is made absolute first, so a bare file name still has a parent folder
                // to create. Existing folders are left as they are.
                Files.createDirectories(pathname.toAbsolutePath().getParent());
                // With default options, newBufferedWriter creates the file or truncates it. The
                // caller owns the writer and must close it to flush what it buffered.
                this.writer = new PrintWriter(Files.newBufferedWriter(pathname, cs));
            } catch (IOException e) {
                // The checked exception is wrapped, so callers need no throws clause. The cause
                // stays available through getCause.
                throw new UncheckedIOException(e);
            }
        }
    }
}
