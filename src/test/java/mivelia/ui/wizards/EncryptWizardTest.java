/*
 * Runs Encrypt from the main window through passphrases, public keys from a keystore, metadata and
 * the delete question, then checks the settings the program logs. Before the start, an escrow
 * certificate is exported as PEM into .mivelia/escrow under the home folder, and the program
 * starts with the --meta option. The tests share one program and frame; one test reuses a single
 * wizard object to check that keys don't carry over between runs.
 */
package mivelia.ui.wizards;

import static mivelia.TestUi.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import mivelia.ui.bits.FileInputPanel;
import mivelia.ui.bits.PostProcInputHandling;
import mivelia.ui.bits.SimpleList;
import mivelia.ui.smartcard.KeyStorePanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File -> Encrypt... from the main window, with an escrow certificate in the config folder. */
class EncryptWizardTest {
    @TempDir
    static Path home;
    static JFrame frame;
    static Path p12;

    @BeforeAll
    static void startProgram() throws Exception {
        Path store = keystore(home.resolve("escrow.p12"), "secret", "Escrow");
        Path escrow = Files.createDirectories(home.resolve(".mivelia/escrow"));
        // keytool writes the Escrow certificate as PEM text; a non-zero exit fails the setup.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-exportcert", "-rfc", "-alias", "Escrow", "-keystore", store.toString(),
                "-storepass", "secret", "-file", escrow.resolve("escrow.pem").toString()).inheritIO().start();
        assertEquals(0, p.waitFor());
        p12 = keystore(home.resolve("me.p12"), "secret", "Signing", "Key Management");
        frame = start(home, "--meta");
    }

    private KeyChooserTabPanel openEncrypt() throws Exception {
        click(menuItem(frame, "File", "Encrypt..."));
        waitFor("the key chooser", () -> frame.getGlassPane() instanceof KeyChooserTabPanel && frame.getGlassPane().isShowing());
        return (KeyChooserTabPanel) frame.getGlassPane();
    }

    private void addPassphrase(KeyChooserTabPanel k, String pass, String confirm) throws Exception {
        var fields = all(k, JPasswordField.class, f -> true);
        type(fields.get(0), pass);
        type(fields.get(1), confirm);
        click(button(k, "Add"));
    }

    @Test
    void encryptReturnsKeysPassphrasesMetadataAndDeleteAnswer() throws Exception {
        KeyChooserTabPanel k = openEncrypt();
        // Different entry and confirmation give a message and add nothing; the two matching pairs
        // after it make two.
        addPassphrase(k, "alpha", "beta");
        assertTrue(takeMessage().contains("differ"));
        addPassphrase(k, "alpha", "alpha");
        addPassphrase(k, "gamma", "gamma");
        waitFor("two passphrases", () -> k.getPasswords().size() == 2);

        onEdt(() -> {
            // Tab 1 holds the keystore chooser.
            find(k, JTabbedPane.class, t -> true).setSelectedIndex(1);
            return null;
        });
        FileInputPanel fip = find(k, FileInputPanel.class, f -> true);
        type(find(fip, JTextField.class, f -> true), p12.toString());
        click(button(k, "Access"));
        answerPin("secret");
        KeyStorePanel ksp = find(k, KeyStorePanel.class, x -> true);
        // OK turns enabled once the aliases are listed and one is chosen.
        waitFor("the key listed and chosen", () -> button(ksp, "OK").isEnabled());
        click(button(ksp, "OK"));
        waitFor("the certificate added", () -> k.getCertAliases().size() == 1);
        // Key Management comes back in lower case, and is the alias chosen first.
        assertEquals("key management", k.getCertAliases().get(0));
        SimpleList<?> list = find(ksp, SimpleList.class, x -> true);
        // An empty task waits for the events queued so far, such as the layout after OK, to run
        // before the list is measured.
        onEdt(() -> null);
        // Checks that the alias list still has more than 20 pixels of height after a key is added.
        assertTrue(onEdt(() -> list.getVisibleRect().height > 20), "the key list keeps its room");

        click(button(ksp, "Access"));
        answerPin("secret");
        waitFor("both aliases listed again", () -> list.getModel().getSize() == 2 && list.isShowing());
        onEdt(() -> {
            // Choosing the other alias, whichever was selected, makes the second certificate
            // signing.
            list.setSelectedIndex(list.getSelectedIndex() == 0 ? 1 : 0);
            return null;
        });
        click(button(ksp, "OK"));
        waitFor("the second certificate added", () -> k.getCertAliases().size() == 2);
        assertEquals("signing", k.getCertAliases().get(1));

        // The key chooser's own OK, not the one inside the keystore panel.
        click(find(k, JButton.class, b -> "OK".equals(b.getText())
                && SwingUtilities.getAncestorOfClass(KeyStorePanel.class, b) == null));
        waitFor("the metadata panel", () -> frame.getGlassPane() instanceof MetaDataPanel && frame.getGlassPane().isShowing());
        MetaDataPanel m = (MetaDataPanel) frame.getGlassPane();
        // These buttons fill the author field and the comments with the timestamp, the certificate
        // reminder and the key size.
        click(button(m, "Author+Timestamp"));
        click(button(m, "Reminder List of Certificates"));
        click(button(m, "Key Size"));
        JTextField author = find(m, JTextField.class, f -> true);
        JTextArea comments = find(m, JTextArea.class, f -> true);
        waitFor("the fields filled", () -> comments.getText().contains("Key strength"));
        assertTrue(author.getText().startsWith("Created by " + System.getProperty("user.name") + " on "));
        // The reminder lists the two aliases added, not the escrow key, and adds the escrow line
        // separately.
        assertEquals("This can be decrypted with any of the private keys for\n  key management\n  signing\n"
                + "or the provided passphrase(s).  Escrow recovery decryption is also possible.\n"
                + "Key strength is 256-bit; unlimited strength policy files required to decrypt.",
                comments.getText());
        click(button(m, "OK"));

        waitFor("the delete question", () -> frame.getGlassPane() instanceof DeleteFilePanel && frame.getGlassPane().isShowing());
        DeleteFilePanel d = (DeleteFilePanel) frame.getGlassPane();
        // The question's label, HTML-escaped, points to the menu that sets this answer for later
        // runs.
        assertFalse(all(d, javax.swing.JLabel.class, l -> l.getText() != null
                && l.getText().contains("Options&nbsp;-&gt;&nbsp;Original Files After Encrypting")).isEmpty());
        click(button(d, "Delete files"));

        waitForLog("Encrypt: delete the input files: true");
        var log = logLines();
        assertTrue(log.contains("Encrypt: public key 1 (RSA)"), log::toString);
        assertTrue(log.contains("Encrypt: public key 2 (RSA)"), log::toString);
        // Key 3 is the escrow certificate's key, added without being chosen.
        assertTrue(log.contains("Encrypt: public key 3 (RSA)"), "escrow key added");
        // The second passphrase is reported stretched to a 256-bit key with 65536 iterations.
        assertTrue(log.contains("Encrypt: passphrase 2, stretched key of 256 bits (65536 iterations)"), log::toString);
        assertTrue(log.stream().anyMatch(l -> l.startsWith("Encrypt: metadata {AUTHOR=Created by ")), log::toString);
    }

    @Test
    void aWizardRunAgainReturnsOnlyTheKeysOfThatRun() throws Exception {
        // One wizard object is run twice; each run must return only the escrow key, so keys are
        // not carried over from the run before.
        EncryptConfigWizard w = new EncryptConfigWizard(frame, PostProcInputHandling.NOTHING, false, null);
        for (int run = 1; run <= 2; run++) {
            CompletableFuture<Boolean> ok = new CompletableFuture<>();
            // The call returns when the run ends, so it is queued on the dispatch thread and its
            // result taken from a future, leaving the test thread to drive the panel.
            EventQueue.invokeLater(() -> ok.complete(w.getKeychainEncryptSettings()));
            waitFor("the key chooser", () -> frame.getGlassPane() instanceof KeyChooserTabPanel && frame.getGlassPane().isShowing());
            KeyChooserTabPanel k = (KeyChooserTabPanel) frame.getGlassPane();
            addPassphrase(k, "pass", "pass");
            waitFor("the passphrase kept", () -> k.getPasswords().size() == 1);
            click(button(k, "OK"));
            assertTrue(ok.get());
            assertEquals(1, w.getPubKeys().size(), "the escrow key once, in run " + run);
        }
    }

    @Test
    void cancelOrNothingAddedReturnsNothing() throws Exception {
        KeyChooserTabPanel k = openEncrypt();
        click(button(k, "Cancel"));
        waitForLog("Encrypt: cancelled, nothing returned");
        int before = logLines().size();

        k = openEncrypt();
        // OK with nothing added is reported as cancelled too.
        click(button(k, "OK"));
        waitForLine(before, "Encrypt: cancelled, nothing returned");
    }
}
