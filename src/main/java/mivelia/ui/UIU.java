/*
 * Gathers small Swing helpers shared by the wizard's panels: option buttons with one look, size
 * limits for box layouts, a window's least size, and a modal passphrase prompt built from a
 * PinPanel.
 */
package mivelia.ui;

import mivelia.ui.bits.OptionPanel;
import mivelia.ui.smartcard.PinPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;

/**
 * User interface utilities.
 */
public final class UIU {
    private UIU() {
    }

    /** The buttons that end an option panel. */
    public enum OptionButton {
        OK("OK"), CANCEL("Cancel"), NO("No");

        private final String label;

        OptionButton(String label) {
            this.label = label;
        }

        /**
         * A new button of this kind.
         *
         * @return the button
         */
        public JButton make() {
            // Each call makes a new button, so buttons of one kind can appear on several panels at
            // once.
            JButton b = new JButton(label);
            applyGlobalDefaults(b);
            return b;
        }

        /**
         * Gives a button the look that option buttons share.
         *
         * @param b the button
         */
        public static void applyGlobalDefaults(JButton b) {
            // Insets run top, left, bottom, right, giving 6 pixels above and below the label and
            // 18 at each side.
            b.setMargin(new Insets(6, 18, 6, 18));
            b.setFocusPainted(false);
        }
    }

    /**
     * Makes the maximum size along an axis the preferred one.
     *
     * @param c the component
     * @param axis one of BoxLayout's axis constants
     */
    public static void constrainSizeToPreferred(Component c, int axis) {
        // Copied so that only the new maximum is changed, not the object the component returned.
        Dimension max = new Dimension(c.getMaximumSize());
        Dimension pref = c.getPreferredSize();
        // Both horizontal constants limit the width, and every other value, including Y_AXIS,
        // PAGE_AXIS and unknown ones, limits the height. For example, with a preferred size of
        // 120x30 and X_AXIS, the width is capped at 120 and the old maximum height stays.
        if (axis == BoxLayout.X_AXIS || axis == BoxLayout.LINE_AXIS) {
            max.width = pref.width;
        } else {
            max.height = pref.height;
        }
        c.setMaximumSize(max);
    }

    /**
     * Makes the maximum height the preferred one.
     *
     * @param c the component
     */
    public static void constrainMaxHeight(JComponent c) {
        constrainSizeToPreferred(c, BoxLayout.Y_AXIS);
    }

    /**
     * Keeps a window from being made smaller than a size.
     *
     * @param w the window
     * @param size the smallest size
     */
    public static void fixMinimumFrameSize(Window w, Dimension size) {
        w.setMinimumSize(size);
    }

    /**
     * Asks for a passphrase in a modal dialog.
     *
     * @param parent the component the dialog belongs to, or null
     * @return the passphrase, or null when cancelled
     */
    public static char[] showPasswordDialog(Component parent) {
        PinPanel pin = new PinPanel("Enter the passphrase");
        JDialog dialog = pin.createDialog(parent, "Passphrase");
        // The dialog is modal, so setVisible returns only after the user closes it, and dispose
        // then frees its native resources.
        dialog.setVisible(true);
        dialog.dispose();
        // Any ending other than ADVANCE, such as Cancel or closing the window, gives null.
        return pin.getStatus() == OptionPanel.OptPanelStatus.ADVANCE ? pin.getPassword() : null;
    }
}
