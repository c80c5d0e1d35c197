/*
 * Checks that buttons handed to setButtons after setupPanel got none are placed in a visible
 * container; the panel is built on the event dispatch thread.
 */
package mivelia.ui.bits;

import static mivelia.TestUi.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

class OptionPanelTest {
    @Test
    void buttonsGivenAfterASetupWithoutButtonsAreShown() throws Exception {
        JButton ok = new JButton("OK");
        onEdt(() -> new OptionPanel() {
            {
                setupPanel("late", "no buttons yet", null, null, null);
                setButtons(List.of(ok));
            }
        });
        assertTrue(ok.getParent().isVisible());
    }
}
