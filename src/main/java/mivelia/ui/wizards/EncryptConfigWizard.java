/*
 * Collects encryption settings through a series of glass-pane panels on the parent frame: a key
 * and passphrase chooser, an optional metadata form, the automatic addition of escrow keys, and a
 * keep-or-delete choice. The two public entry points differ only in their flags. The keychain path
 * translates keys to a non-FIPS RSA factory and skips metadata. The data path shows metadata if
 * the constructor asked for it and uses the inquiries for key size. Results are left in fields
 * that the getters read after a call returns true.
 */
package mivelia.ui.wizards;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.io.WzdMeta;
import mivelia.io.WzdTransformer;
import mivelia.ui.bits.PostProcInputHandling;
import mivelia.util.EscrowKeyManager;
import mivelia.util.Pass;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;

public class EncryptConfigWizard {
  private static final Logger LOG = Log.getFor(EncryptConfigWizard.class);

  // outputs
  private List<Pass> passwords = Collections.emptyList();
  private final List<PublicKey> pubKeys = new LinkedList<>();
  private WzdMeta meta = null;
  private final PostProcInputHandling postProcDelete;
  private boolean deleteFilesAnswer = false;
  private boolean showMetadataDialog;

  private final JFrame parent;
  private final Hut8.Hut4.StretchBundle sbundle;

  public EncryptConfigWizard(JFrame parent,
      PostProcInputHandling postProcDelete, Boolean showMetadataDialog,
      Hut8.Hut4.StretchBundle sbundle) {
    this.parent = parent;
    this.postProcDelete = Objects.requireNonNull(postProcDelete);
    // Auto-unboxed, so a null Boolean here throws NullPointerException.
    this.showMetadataDialog = showMetadataDialog;
    this.sbundle = sbundle;
  }

  public boolean getKeychainEncryptSettings() {
    return getEncryptSettings(true, false, true, null);
  }

  public boolean getDataEncryptSettings(WzdTransformer.Inquiries inquiries) {
    return getEncryptSettings(false, showMetadataDialog, false, inquiries);
  }

  /**
   * Returns false on cancel, when there is neither a key nor a passphrase, or on any exception.
   * Each call refills pubKeys with the keys chosen in it.
   */
  private boolean getEncryptSettings(boolean anyKeychainIsValidUnstretched,
        boolean allowMeta, boolean unstretchedNeedsNonFIPS, WzdTransformer.Inquiries inquiries) {
    // Stays null unless unstretchedNeedsNonFIPS is set; later translateKey calls depend on this.
    KeyFactory unstretchedRSAFactory = null;

    if (unstretchedNeedsNonFIPS) {
      /* In the case where unstretchedNeedsNonFIPS, we must be certain that we obtain an RSA
       * public key that the nonFIPS SunRsaSign provider can generate pure-java keys from.
       */
      if (Hut8.getActive().isFIPSLoaded()) {
        // FIPS mode is only logged; the method still goes on to request the SunRsaSign factory.
        LOG.error("Active cryptographic descriptor is in FIPS mode!");
      }
      try {
        unstretchedRSAFactory = KeyFactory.getInstance("RSA", "SunRsaSign");
      } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
        LOG.error("RSA keys provider couldn't be found from SunRsaSign, trying {}",
            Hut8.getActive().getName());
        try {
          // Fallback: asks the active descriptor's provider for RSA; a NoSuchAlgorithmException
          // there aborts the whole call.
          unstretchedRSAFactory = KeyFactory.getInstance("RSA", Hut8.getActive().getProvider());
        } catch (NoSuchAlgorithmException e1) {
          LOG.error("nonFIPS provider couldn't be found for RSA keys:  {}", Log.d(e1));
          return false;
        }
      }
      String facProvider = unstretchedRSAFactory.getProvider().getName();
      // Even the fallback factory is refused when its provider carries this name, since it would
      // not give the non-FIPS translation required.
      if (facProvider.equals("JsafeJCE")) {
        LOG.error("Needed a non-FIPS provider for algorithm RSA but still got {}", facProvider);
        return false;
      }
    }

    try {
      KeyChooserTabPanel kctp = KeyChooserTabPanel.getKeyChooserTabPanel(
          KeyChooserTabPanel.SelectionCriteria.MULTI_FOR_ENCRYPT, anyKeychainIsValidUnstretched,
          anyKeychainIsValidUnstretched, new KeyChooserTabPanel.Callbacks() {
            @Override
            public Hut8.Hut4.StretchBundle getStretchBundle() {
              return sbundle;
            }
          });
      parent.setGlassPane(kctp);

      // Cancelling returns before pubKeys is cleared, so keys from an earlier successful call stay
      // in place.
      if (kctp.showTabPanel() == JOptionPane.CANCEL_OPTION) {
        return false;
      }
      pubKeys.clear();
      for (PublicKey key : kctp.getPublicKeys()) {
        PublicKey taddKey = key;
        if (unstretchedNeedsNonFIPS) {
          // Each chosen key is re-created through the non-FIPS factory so that the stored keys
          // come from that provider.
          taddKey = (PublicKey) unstretchedRSAFactory.translateKey(taddKey);
        }
        pubKeys.add(taddKey);
      }
      passwords = kctp.getPasswords();

      // At least one public key or one passphrase is needed; with neither there is nothing to
      // encrypt to.
      if (pubKeys.size() == 0 && passwords.size() == 0) {
        return false;
      }

      // meta
      if (allowMeta) {
        MetaDataPanel mdp = MetaDataPanel.getPanel();
        // A previous answer prefills the form and is then dropped, so cancelling the form below
        // leaves meta null rather than stale.
        if (meta != null) {
          mdp.putPrevious(meta.snapshot());
          meta = null;
        }
        parent.setGlassPane(mdp);
        mdp.addPopulatingButton("Author+Timestamp", (map) -> {
          JTextComponent tc = map.get(WzdMeta.UserMeta.AUTHOR);
          // The text is appended to what is already in the author field; user.name falls back to
          // "UNKNOWN".
          StringBuilder rs = StringUtils.safeForAppending(tc.getText());
          rs.append("Created by ")
            .append(System.getProperty("user.name", "UNKNOWN"))
            .append(" on ").append(SysUtils.nowString(false, true, true));
          tc.setText(rs.toString());
        });
        mdp.addPopulatingButton("Reminder List of Certificates", (map) -> {
          JTextComponent tc = map.get(WzdMeta.UserMeta.COMMENTS);
          StringBuilder rs = StringUtils.safeForAppending(tc.getText());
          List<String> aliases = kctp.getCertAliases();
          boolean havePassphrase = !passwords.isEmpty();

          // With one alias "k1" and a passphrase, the text is "This can be decrypted with the
          // private key for\n  k1\nor the provided passphrase(s)."; with no aliases the passphrase
          // is not mentioned.
          switch (aliases.size()) {
          case 0:
            rs.append("No public certificates were added as keys by the user.");
            break;

          case 1:
            rs.append("This can be decrypted with the private key for\n  ")
                .append(aliases.get(0)).append('\n');
            if (havePassphrase) {
              rs.append("or the provided passphrase(s).");
            }
            break;

          default:
            rs.append("This can be decrypted with any of the private keys for\n");
            for (String al : aliases) {
              rs.append("  ").append(al)
                  .append('\n');
            }
            if (havePassphrase) {
              rs.append("or the provided passphrase(s).");
            }
            break;
          }

          if (EscrowKeyManager.getManager().containsKeys()) {
            // Two spaces are added only after a full stop: the zero-alias text gets "  Escrow
            // recovery...", while an alias list with no passphrase ends in a newline and gets
            // none.
            if (rs.charAt(rs.length() - 1) == '.') {
              rs.append("  ");
            }
            rs.append("Escrow recovery decryption is ");
            if (!aliases.isEmpty()) {
              rs.append("also ");
            }
            rs.append("possible.");
          }

          tc.setText(rs.toString());
        });
        mdp.addPopulatingButton("Key Size", (map) -> {
          JTextComponent tc = map.get(WzdMeta.UserMeta.COMMENTS);
          StringBuilder rs = StringUtils.safeForAppending(tc.getText());
          // inquiries is used only here, so a null inquiries is harmless when allowMeta is false,
          // as on the keychain path.
          int bits = inquiries.keySize();
          rs.append("Key strength is ").append(bits).append("-bit");
          // For example, 256 gives "Key strength is 256-bit; unlimited strength policy files
          // required to decrypt." and 128 gives "Key strength is 128-bit.".
          if (bits > 128) {
            rs.append("; unlimited strength policy files required to decrypt");
          }
          rs.append('.');
          tc.setText(rs.toString());
        });
        if (mdp.showPanelWait().okay()) {
          meta = WzdMeta.newFromMap(mdp.getInputs());
        } else {
          return false;
        }
      }

      // Escrow keys are appended after the user's keys, and after the metadata form, so they never
      // appear in the certificate reminder list.
      if (EscrowKeyManager.getManager().containsKeys()) {
        LOG.info("Adding escrow keys to encrypt set");
        for (PublicKey key : EscrowKeyManager.getManager().getPublicKeys()) {
          PublicKey taddKey = key;
          if (anyKeychainIsValidUnstretched || unstretchedNeedsNonFIPS) {
            taddKey = (PublicKey) unstretchedRSAFactory.translateKey(taddKey);
          }
          pubKeys.add(taddKey);
        }
      }

      // deleteFiles
      switch (postProcDelete) {
      // Only ASK shows a panel; DELETE and NOTHING set the answer directly.
      case ASK:
        Constants.UserChoice uc = DeleteFilePanel.getFileDeletion(parent);
        switch (uc) {
        case NEVER:
          // NEVER is what getFileDeletion returns for a cancelled panel, so the whole wizard
          // counts as cancelled.
          return false;  // cancelled
        case NO:
          deleteFilesAnswer = false;
          break;
        case YES:
          deleteFilesAnswer = true;
          break;
        default:
          LOG.error("This should not be a possible return from getFileDeletion: {}", uc);
          return false;
        }
        break;
      case DELETE:
        deleteFilesAnswer = true;
        break;
      case NOTHING:
        deleteFilesAnswer = false;
        break;
      // Any other value leaves deleteFilesAnswer as it was.
      default:
        break;
      }

    } catch (Exception e) {
      LOG.error("Error getting encrypt settings", e);
      return false;
    }

    return true;
  }

  /**
   * @return the passwords
   */
  public List<Pass> getPasswords() {
    return passwords;
  }

  /**
   * @return the pubKeys
   */
  public List<PublicKey> getPubKeys() {
    // This is the internal list itself, so a later getEncryptSettings call clears and refills what
    // earlier callers hold.
    return pubKeys;
  }

  /**
   * @return the meta
   */
  public WzdMeta getMeta() {
    return meta;
  }

  public boolean getDeleteFiles() {
    return deleteFilesAnswer;
  }
}
