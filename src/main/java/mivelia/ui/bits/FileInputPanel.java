/*
 * Builds a path field with a Browse button. The button makes a fresh chooser from the supplied
 * factory, opens it in the start folder and writes the approved file's path into the field.
 * getPath reads the field back, resolving a relative path against the start folder when asked to.
 * hookDependantButton ties another button's enabled state to whether the field holds any text.
 */
package mivelia.ui.bits;

import java.awt.BorderLayout;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A path field with a Browse button that opens a file chooser.
 */
public class FileInputPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final JTextField field;
    private final Path startDir;
    private final boolean relativeToStart;

    /**
     * Creates the panel.
     *
     * @param columns the field's width in columns, 0 to leave it to the layout
     * @param startDir the folder the chooser opens in, or null for the default one
     * @param text the field's first text, or null
     * @param dialogType JFileChooser.OPEN_DIALOG or JFileChooser.SAVE_DIALOG
     * @param relativeToStart whether a relative path in the field is taken within startDir
     * @param chooser makes the chooser that Browse opens
     */
    public FileInputPanel(int columns, Path startDir, String text, int dialogType,
            boolean relativeToStart, Supplier<SafeFileChooser> chooser) {
        // 8 pixels separate the field in the centre from the button on the east.
        super(new BorderLayout(8, 0));
        setOpaque(false);
        this.startDir = startDir;
        this.relativeToStart = relativeToStart;
        field = new JTextField(text, columns);
        JButton browse = new JButton("Browse...");
        browse.addActionListener(e -> {
            // A new chooser on every click, so no selection or folder carries over from an earlier
            // browse.
            SafeFileChooser fc = chooser.get();
            // With no start folder the chooser stays in the folder it opens in by default.
            if (startDir != null) {
                fc.setCurrentDirectory(startDir.toFile());
            }
            // Any type other than SAVE_DIALOG opens an open dialog.
            int result = dialogType == JFileChooser.SAVE_DIALOG
                    ? fc.showSaveDialog(this) : fc.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                // getSafeSelectedFile may append the chooser's extension, so the field can show a
                // name the user did not type.
                field.setText(fc.getSafeSelectedFile().getPath());
            }
        });
        add(field, BorderLayout.CENTER);
        add(browse, BorderLayout.EAST);
    }

    /**
     * Enables a button only while the field holds text.
     *
     * @param b the button
     */
    public void hookDependantButton(JButton b) {
        // Whitespace alone counts as empty, matching getPath.
        Runnable update = () -> b.setEnabled(!field.getText().trim().isEmpty());
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                update.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                update.run();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                update.run();
            }
        });
        // Runs once now, so the button starts in the right state before any edit.
        update.run();
    }

    /**
     * The path in the field.
     *
     * @return the path, or null when the field is empty
     */
    public Path getPath() {
        // Trimmed, so spaces around a typed path are dropped and blank text gives null.
        String text = field.getText().trim();
        if (text.isEmpty()) {
            return null;
        }
        // Text that is not a valid path on this platform makes Paths.get throw
        // InvalidPathException.
        Path p = Paths.get(text);
        // For example, startDir /home/u/Desktop and text out.zip give /home/u/Desktop/out.zip; an
        // absolute path, or any path when relativeToStart is false, is returned as typed.
        return relativeToStart && startDir != null && !p.isAbsolute() ? startDir.resolve(p) : p;
    }
}
