/*
 * Lists the kinds of file the wizard writes; each kind's extension and description feed the filter
 * and default extension that SafeFileChooser applies when a user picks where to save.
 */
package mivelia.io;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Kinds of files the wizard writes, each with the filter its file chooser shows.
 */
public enum FileType {
    ARCHIVE("Archives (*.zip)", "zip");

    /** The extension, without the dot, given to a chosen name that has none. */
    public final String extension;
    private final String description;

    FileType(String description, String extension) {
        this.description = description;
        this.extension = extension;
    }

    /**
     * A chooser filter for this kind of file.
     *
     * @return the filter
     */
    public FileFilter filter() {
        // Each call makes a new filter, which matches names ending in the extension in any letter
        // case, so ARCHIVE accepts backup.ZIP.
        return new FileNameExtensionFilter(description, extension);
    }
}
