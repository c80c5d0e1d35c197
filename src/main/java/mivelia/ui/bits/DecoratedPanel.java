/*
 * Paints a text note through a private label straight onto the panel's background. The note is
 * painted after the panel's own painting and before its children, so it shows through transparent
 * children.
 */
package mivelia.ui.bits;

import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A panel that paints a note, centred, behind its transparent children.
 */
public class DecoratedPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final JLabel noteLabel = new JLabel((String) null, SwingConstants.CENTER);

    /**
     * Sets the note, which may be HTML.
     *
     * @param note the note, or null for none
     */
    public void setNote(String note) {
        noteLabel.setText(note);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // A null text means no note, and then only the normal background is painted.
        if (noteLabel.getText() != null) {
            // Colour and font are copied at each paint, so the note follows the panel's current
            // settings.
            noteLabel.setForeground(getForeground());
            noteLabel.setFont(getFont());
            // Painted without a renderer pane: one added to this panel would take its layout's centre.
            noteLabel.setSize(getSize());
            // The label is never added to the panel, so it is sized by hand above and paints
            // across the whole area with its text centred.
            noteLabel.paint(g);
        }
    }
}
