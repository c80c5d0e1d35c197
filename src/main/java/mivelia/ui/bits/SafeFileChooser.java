/*
 * Extends JFileChooser so a file chosen for saving gets the filter's extension. The constructor
 * offers one filter only, and getSafeSelectedFile adds the extension to a name that neither exists
 * nor matches the filter. Static factories build the log and PKCS12 choosers, and
 * setSafeSelectedFile proposes a bare name in the current folder.
 */
package mivelia.ui.bits;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A file chooser with one filter, whose chosen file gets the filter's extension when it has none.
 */
public class SafeFileChooser extends JFileChooser {
    private static final long serialVersionUID = 1L;

    private final String extension;

    /**
     * Creates a chooser.
     *
     * @param filter the only filter offered
     * @param extension the extension, without the dot, given to a new file named without one, or
     *        null for none
     */
    public SafeFileChooser(FileFilter filter, String extension) {
        this.extension = extension;
        // Dropping All Files leaves the given filter as the only choice.
        setAcceptAllFileFilterUsed(false);
        setFileFilter(filter);
    }

    /**
     * A chooser for saving a log.
     *
     * @return the chooser
     */
    public static SafeFileChooser logs() {
        // A chosen name such as run becomes run.log.
        return new SafeFileChooser(new FileNameExtensionFilter("Log files (*.log)", "log"), "log");
    }

    /**
     * A chooser for opening PKCS12 files.
     *
     * @return the chooser
     */
    public static SafeFileChooser pkcs12() {
        // With no extension, getSafeSelectedFile returns the chosen name unchanged.
        return new SafeFileChooser(new FileNameExtensionFilter("PKCS12 files (*.p12, *.pfx)", "p12", "pfx"), null);
    }

    /**
     * Proposes a file of the given name in the current folder. Any folder part of the name is
     * dropped.
     *
     * @param name the proposed name
     */
    public void setSafeSelectedFile(String name) {
        // For example, the name ../out/x.zip proposes x.zip in the current folder.
        setSelectedFile(new File(getCurrentDirectory(), new File(name).getName()));
    }

    /**
     * The chosen file; a file that does not exist and is named without the chooser's extension
     * gets it.
     *
     * @return the file, or null when none was chosen
     */
    public File getSafeSelectedFile() {
        File f = getSelectedFile();
        // The choice is returned as it is when nothing is chosen, no extension is set, the file
        // exists, or the filter already accepts it, as with data.zip or a folder.
        if (f == null || extension == null || f.exists() || getFileFilter().accept(f)) {
            return f;
        }
        // For example, backup with extension zip becomes backup.zip, and backup.txt becomes
        // backup.txt.zip because the filter rejects it.
        return new File(f.getPath() + '.' + extension);
    }
}
