/*
 * Wraps a FileInputPanel in an OptionPanel page. The field starts in the given folder or the
 * user's Desktop, its chooser filters and extends names by the file type, and the page's Next
 * button is enabled only while the field has text.
 */
package mivelia.ui.bits;

import mivelia.io.FileType;
import mivelia.util.SysUtils;

import java.awt.BorderLayout;
import java.nio.file.Path;

import javax.swing.JPanel;

/**
 * An option panel that asks for a file, with the standard Back, Cancel and Next buttons. Next is
 * enabled only while a path is given.
 */
public class FileOptionPanel extends OptionPanel {
    private static final long serialVersionUID = 1L;

    /** Holds the file field in its centre; subclasses may add around it. */
    protected final JPanel filePanel;
    private final FileInputPanel fileInput;

    /**
     * Creates the panel.
     *
     * @param message the panel's message
     * @param columns the field's width in columns, 0 to leave it to the layout
     * @param startDir the folder to start in, or null for the user's Desktop
     * @param type the kind of file, whose filter the chooser shows
     * @param dialogType JFileChooser.OPEN_DIALOG or JFileChooser.SAVE_DIALOG
     * @param relativeToStart whether a bare name is taken within the start folder
     */
    public FileOptionPanel(String message, int columns, Path startDir, FileType type,
            int dialogType, boolean relativeToStart) {
        // The Desktop folder is only resolved here, never checked to exist.
        Path dir = startDir != null ? startDir : SysUtils.getUserBaseDir().resolve("Desktop");
        fileInput = new FileInputPanel(columns, dir, null, dialogType, relativeToStart,
                () -> new SafeFileChooser(type.filter(), type.extension));
        filePanel = new JPanel(new BorderLayout());
        filePanel.setOpaque(false);
        filePanel.add(fileInput, BorderLayout.CENTER);
        setupPanel("File", message, null, filePanel, STD_BUTTONS_MAP.apply(this).mainButtons());
        // Hooking runs the check at once, so Next starts disabled while the field is empty.
        fileInput.hookDependantButton(sbmap.get(OptPanelStatus.ADVANCE));
    }

    /**
     * The chosen file.
     *
     * @return its path, or null when none is given
     */
    public Path getPath() {
        return fileInput.getPath();
    }
}
