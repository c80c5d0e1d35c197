/*
 * A Swing option panel that collects the recipients of an encryption: passphrases typed twice on
 * one tab and certificates picked from a KeyStorePanel on another. Each successful add goes into a
 * list field and refreshes a counter label under the tabs. A passphrase may have stretching
 * started with the bundle from Callbacks, depending on a flag fixed at construction. Callers build
 * the panel through getKeyChooserTabPanel, call showTabPanel, and then read the lists through the
 * getters.
 */
package mivelia.ui.wizards;

import mivelia.crypto.Hut8;
import mivelia.ui.bits.OptionPanel;
import mivelia.ui.smartcard.KeyStorePanel;
import mivelia.util.Pass;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * Collects the passphrases and certificates an encryption is made for, on a Passphrase tab and a
 * Certificate tab. Several of each may be added.
 */
@SuppressWarnings("serial")
public class KeyChooserTabPanel extends OptionPanel {

  /** What the panel collects. */
  public enum SelectionCriteria {
    /** Any number of passphrases and certificates, to encrypt for. */
    MULTI_FOR_ENCRYPT("Add the passphrases and certificates that may decrypt");

    /**
     * Passed to setupPanel as the panel's message, so it is the text the user sees above the tabs.
     */
    private final String message;

    SelectionCriteria(String message) {
      this.message = message;
    }
  }

  /** What the panel asks of its caller. */
  public abstract static class Callbacks {
    /**
     * The bundle that each added passphrase is stretched with.
     *
     * @return the bundle
     */
    public abstract Hut8.Hut4.StretchBundle getStretchBundle();
  }

  /**
   * publicKeys and certAliases only ever grow together in the certificate listener, so index i of
   * one matches index i of the other. Nothing is removed or deduplicated, so picking the same
   * certificate twice adds it twice.
   */
  private final List<PublicKey> publicKeys = new ArrayList<>();
  private final List<Pass> passwords = new ArrayList<>();
  private final List<String> certAliases = new ArrayList<>();
  /**
   * Starts with no text. The constructor's final showSummary call fills it with the zero counts.
   */
  private final JLabel summary = new JLabel((String) null, SwingConstants.CENTER);
  private final JPasswordField passField = new JPasswordField(20);
  private final JPasswordField confirmField = new JPasswordField(20);

  /**
   * stretch is decided once here and captured by the Add button's listener, so every passphrase
   * added through this panel is treated the same way.
   */
  private KeyChooserTabPanel(SelectionCriteria criteria, boolean stretch, Callbacks callbacks) {
    JTabbedPane tabs = new JTabbedPane();

    JPanel fields = new JPanel(new GridLayout(0, 2, 8, 8));
    fields.add(new JLabel("Passphrase:"));
    fields.add(passField);
    fields.add(new JLabel("Confirm:"));
    fields.add(confirmField);
    JButton add = new JButton("Add");
    // The lambda reads stretch and callbacks at each click, so getStretchBundle is called once per
    // accepted passphrase and never when stretch is false.
    add.addActionListener(e -> addPassphrase(stretch, callbacks));
    JPanel addRow = new JPanel();
    addRow.add(add);
    JPanel passTab = new JPanel(new BorderLayout());
    passTab.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    passTab.add(fields, BorderLayout.NORTH);
    passTab.add(addRow, BorderLayout.CENTER);
    tabs.addTab("Passphrase", passTab);

    KeyStorePanel certTab = KeyStorePanel.getKeyStorePanel();
    // Runs on every action the KeyStorePanel fires. It reads that panel's current key pair and
    // alias, so the key and alias it adds are whatever is selected at that moment.
    certTab.addActionListener(e -> {
      publicKeys.add(certTab.getKeyPair().getPublic());
      certAliases.add(certTab.getKeyAlias());
      showSummary();
    });
    tabs.addTab("Certificate", certTab);

    JPanel content = new JPanel(new BorderLayout(0, 8));
    content.add(tabs, BorderLayout.CENTER);
    content.add(summary, BorderLayout.SOUTH);
    // The message comes from the criteria. The two buttons are wired through the OptionPanel
    // helpers, and their result is what showPanelWait reports.
    setupPanel("KeyChooser", criteria.message, null, content,
        Arrays.asList(CANCEL_BUTTONER.clickFor(this), OKAY_BUTTONER.clickFor(this)));
    // Without this call the label would stay blank until the first add. With it, the label shows
    // "0 passphrase(s), 0 certificate(s) added".
    showSummary();
  }

  /**
   * Creates the panel.
   *
   * @param criteria what it collects
   * @param anyKeychainIsValidUnstretched with the next flag, whether passphrases stay unstretched
   * @param unstretched with the previous flag, whether passphrases stay unstretched
   * @param callbacks what the panel asks of its caller
   * @return the panel
   */
  public static KeyChooserTabPanel getKeyChooserTabPanel(SelectionCriteria criteria,
      boolean anyKeychainIsValidUnstretched, boolean unstretched, Callbacks callbacks) {
    // Stretching is skipped only when both flags are true. For example, true and true give stretch
    // false, while true and false, or false and true, give stretch true.
    return new KeyChooserTabPanel(criteria, !(anyKeychainIsValidUnstretched && unstretched), callbacks);
  }

  private void addPassphrase(boolean stretch, Callbacks callbacks) {
    // getPassword hands back a fresh char array for each field. On a mismatch an error dialog
    // appears and the typed text stays in the fields, so the user can correct it. Nothing is
    // added.
    if (!Pass.equalsThenDestroy(passField.getPassword(), confirmField.getPassword())) {
      JOptionPane.showMessageDialog(this, "The passphrase and its confirmation differ.",
          "Passphrase", JOptionPane.ERROR_MESSAGE);
      return;
    }
    // The Pass is built from the field before the fields are cleared below, so it captures the
    // text just confirmed.
    Pass p = Pass.mkpass(passField);
    // The fields are cleared so the next passphrase starts empty and the text does not stay on
    // screen.
    passField.setText(null);
    confirmField.setText(null);
    // When stretch is true, stretching starts right away with a bundle fetched for this passphrase
    // alone.
    if (stretch) {
      p.startStretching(callbacks.getStretchBundle());
    }
    passwords.add(p);
    showSummary();
  }

  private void showSummary() {
    // The counts come from passwords and publicKeys. certAliases is not counted separately because
    // it always has the same size as publicKeys.
    summary.setText(passwords.size() + " passphrase(s), " + publicKeys.size() + " certificate(s) added");
  }

  /**
   * Shows the panel and waits for it to end.
   *
   * @return JOptionPane.OK_OPTION or JOptionPane.CANCEL_OPTION
   */
  public int showTabPanel() {
    // Any outcome that showPanelWait does not report as okay, not just the Cancel button, is
    // mapped to CANCEL_OPTION.
    return showPanelWait().okay() ? JOptionPane.OK_OPTION : JOptionPane.CANCEL_OPTION;
  }

  /**
   * The added certificates' public keys.
   *
   * @return the keys
   */
  public List<PublicKey> getPublicKeys() {
    // This is the live list, so it still grows if the user goes on adding certificates while the
    // panel is open.
    return publicKeys;
  }

  /**
   * The added passphrases.
   *
   * @return the passphrases
   */
  public List<Pass> getPasswords() {
    return passwords;
  }

  /**
   * The aliases of the added certificates.
   *
   * @return the aliases
   */
  public List<String> getCertAliases() {
    return certAliases;
  }
}
