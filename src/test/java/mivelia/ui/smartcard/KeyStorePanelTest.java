/*
 * Tests the panel that opens a PKCS12 keystore file, asks for its passphrase, lists its aliases
 * and hands the chosen key pair to its action listeners, plus the passphrase dialog it uses. A
 * keystore with three key pairs is made once for the class; each test shows a panel in a frame of
 * its own, clicks Access and answers the dialogs it raises.
 */
package mivelia.ui.smartcard;

import static mivelia.TestUi.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import mivelia.ui.UIU;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyStorePanelTest {
    @TempDir
    static Path dir;
    static Path p12;

    @BeforeAll
    static void makeKeystore() throws Exception {
        p12 = keystore(dir.resolve("two.p12"), "secret", "Signing", "Encryption", "Other");
    }

    /**
     * JUnit makes a new instance for each test, so each starts with this list empty; the listeners
     * fill it in registration order, alias then pair.
     */
    private final List<Object> heard = new ArrayList<>();

    private KeyStorePanel showPanel(Path file) throws Exception {
        return onEdt(() -> {
            KeyStorePanel ksp = KeyStorePanel.getKeyStorePanel();
            ksp.addActionListener(e -> heard.add(ksp.getKeyAlias()));
            ksp.addActionListener(e -> heard.add(ksp.getKeyPair()));
            JFrame f = new JFrame("keys");
            f.add(ksp);
            f.setSize(500, 400);
            f.setVisible(true);
            // Access turns enabled once a path is typed.
            assertFalse(button(ksp, "Access").isEnabled());
            find(ksp, JTextField.class, x -> true).setText(file.toString());
            assertTrue(button(ksp, "Access").isEnabled());
            return ksp;
        });
    }

    @Test
    void accessListsKeyAliasesAndOkHandsOnTheChosenPair() throws Exception {
        KeyStorePanel ksp = showPanel(p12);
        click(button(ksp, "Access"));
        answerPin("secret");
        JList<?> list = find(ksp, JList.class, x -> true);
        waitFor("the aliases", () -> list.getModel().getSize() == 3);
        // The alias was made as Encryption and is expected back in lower case.
        assertEquals("encryption", onEdt(list::getSelectedValue), "the last encryption key is chosen");
        click(button(ksp, "OK"));
        // Two entries, one from each listener.
        waitFor("the listeners", () -> heard.size() == 2);
        assertEquals("encryption", heard.get(0));
        KeyPair pair = (KeyPair) heard.get(1);
        assertEquals("RSA", pair.getPrivate().getAlgorithm());
        assertEquals(pair.getPublic(), ksp.getKeyPair().getPublic());
    }

    @Test
    void aWrongPassphraseOrMissingFileShowsTheMessageAndCallsNoListener() throws Exception {
        KeyStorePanel ksp = showPanel(p12);
        click(button(ksp, "Access"));
        answerPin("wrong");
        assertTrue(takeMessage().startsWith("The keystore could not be loaded, probably due to an incorrect passphrase."));

        KeyStorePanel missing = showPanel(dir.resolve("missing.p12"));
        click(button(missing, "Access"));
        assertTrue(takeMessage().startsWith("The file could not be found or read."));
        // Neither failure reached the listeners.
        assertTrue(heard.isEmpty());
    }

    @Test
    void thePinDialogGivesTheTypedCharactersOrNull() throws Exception {
        // The dialog blocks its caller until answered, so it is shown from a pool thread and the
        // result is taken from the future.
        CompletableFuture<char[]> typed = CompletableFuture.supplyAsync(() -> UIU.showPasswordDialog(null));
        answerPin("1234");
        assertArrayEquals("1234".toCharArray(), typed.get());

        CompletableFuture<char[]> cancelled = CompletableFuture.supplyAsync(() -> UIU.showPasswordDialog(null));
        JDialog d = dialogWith(JPasswordField.class);
        click(button(d, "Cancel"));
        assertNull(cancelled.get());

        CompletableFuture<char[]> closed = CompletableFuture.supplyAsync(() -> UIU.showPasswordDialog(null));
        JDialog d2 = dialogWith(JPasswordField.class);
        onEdt(() -> {
            // Closing the window, like Cancel, gives null.
            d2.dispatchEvent(new WindowEvent(d2, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        assertNull(closed.get());
    }
}
