/*
 * The main window. Its menus call private methods through an ActionManager registered as
 * "GuiMode". Encrypt runs an EncryptConfigWizard and logs what it returns, including the size of
 * each stretched key. A radio menu and a checkbox toggle write preferences to the ConfigManager.
 * Stretch settings, key size and post-processing fall back to defaults when a preference is null.
 */
package mivelia.wizard;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.ui.bits.PostProcInputHandling;
import mivelia.ui.log.LogDialog;
import mivelia.ui.wizards.ArchivePanel;
import mivelia.ui.wizards.EncryptConfigWizard;
import mivelia.util.Pass;
import mivelia.util.task.JobManager;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.security.PublicKey;
import java.util.List;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingConstants;

import org.slf4j.Logger;

/**
 * The main window and its actions.
 */
@SuppressWarnings("serial")
public class GuiMode extends JFrame {
    private static final Logger LOG = Log.getFor(GuiMode.class);
    private static final int DEFAULT_KEY_BITS = 256;

    /** Shows a wait cursor over a window while a task runs. */
    public static class CursorWait {
        private final Cursor cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

        /**
         * Switches the cursor to the wait cursor for the duration of the task.
         */
        void during(Component c, Runnable task) {
            Cursor before = c.getCursor();
            c.setCursor(cursor);
            try {
                task.run();
            } finally {
                // The previous cursor comes back in finally, so it is restored even when the task
                // throws.
                c.setCursor(before);
            }
        }
    }

    private final ConfigManager cm;
    /**
     * Every new GuiMode registers itself under this name and replaces the earlier entry.
     */
    private final ActionManager<GuiMode> actions = new ActionManager<>("GuiMode", this);
    /**
     * The manager's PrefToggle keeps the restore-attributes preference in sync. The same toggle is
     * handed to each ArchivePanel.
     */
    private final ActionManager<GuiMode>.PrefToggle restoreAttributes;
    private final JobManager jobManager = new JobManager();
    private final ConfigManager.GUI gui;

    /**
     * Creates the main window.
     *
     * @param cm the program's preferences
     */
    public GuiMode(ConfigManager cm) {
        super(Constants.EWFULL);
        this.cm = cm;
        this.gui = cm.ephemeralGUI("main");
        // actions.new ties the toggle to this window's manager, and its constructor registers it
        // under "restoreArchiveAttributes".
        restoreAttributes = actions.new PrefToggle("restoreArchiveAttributes",
                "Restore file attributes when extracting",
                cm::get_restore_archive_attributes, cm::set_restore_archive_attributes);

        JMenu file = new JMenu("File");
        // The method reference fits BiConsumer<GuiMode, ActionEvent>, so the action calls encrypt
        // on the owning window.
        file.add(actions.add("encrypt", "Encrypt...", GuiMode::encrypt));
        file.add(actions.add("encryptKeychain", "Encrypt Keychain...", GuiMode::encryptKeychain));
        file.add(actions.add("newArchive", "New Archive...", GuiMode::newArchive));
        JMenu options = new JMenu("Options");
        options.add(postProcInputMenu());
        JMenu help = new JMenu("Help");
        help.add(actions.add("messageLog", "Message Log", GuiMode::messageLog));
        JMenuBar bar = new JMenuBar();
        bar.add(file);
        bar.add(options);
        bar.add(help);
        setJMenuBar(bar);

        add(new JLabel("Choose File \u2192 Encrypt... to begin.", SwingConstants.CENTER), BorderLayout.CENTER);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(720, 540);
        setLocationRelativeTo(null);
    }

    private JMenu postProcInputMenu() {
        // One action is shared by every radio item. The item's action command names the chosen
        // constant, and valueOf turns it back into the value stored.
        Action set = actions.add("postProcInputMenu", "Original Files After Encrypting",
                (g, e) -> g.cm.set_post_proc_inputs(PostProcInputHandling.valueOf(e.getActionCommand())));
        // The submenu takes the action's display name as its title.
        JMenu menu = new JMenu((String) set.getValue(Action.NAME));
        ButtonGroup group = new ButtonGroup();
        PostProcInputHandling now = postProcInputs();
        // labels[h.ordinal()] pairs each constant with the label at its position, so this array
        // must hold one label per constant, in declaration order.
        String[] labels = {"Ask", "Delete", "Keep"};
        for (PostProcInputHandling h : PostProcInputHandling.values()) {
            // The item matching the stored preference, or ASK when none is stored, starts out
            // selected.
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(labels[h.ordinal()], h == now);
            // The constant's name becomes the command that the shared action passes to valueOf.
            item.setActionCommand(h.name());
            item.addActionListener(set);
            group.add(item);
            menu.add(item);
        }
        return menu;
    }

    private PostProcInputHandling postProcInputs() {
        PostProcInputHandling h = cm.get_post_proc_inputs();
        // An unset preference counts as ASK.
        return h != null ? h : PostProcInputHandling.ASK;
    }

    private int keyBits() {
        Integer bits = cm.get_aes();
        // An unset preference gives 256-bit keys.
        return bits != null ? bits : DEFAULT_KEY_BITS;
    }

    private Hut8.Hut4.StretchBundle bundle() {
        // A null compat33 preference counts as false. Each call builds a new bundle, so every run
        // of the wizard gets its own.
        return new Hut8.Hut4.StretchBundle(jobManager, keyBits(),
                Boolean.TRUE.equals(cm.get_compat33_siter()), 1);
    }

    private EncryptConfigWizard wizard(Hut8.Hut4.StretchBundle bundle) {
        // A null metadata preference means the wizard does not prompt for metadata.
        return new EncryptConfigWizard(this, postProcInputs(),
                Boolean.TRUE.equals(cm.get_prompt_for_metadata()), bundle);
    }

    private void encrypt(ActionEvent e) {
        Hut8.Hut4.StretchBundle bundle = bundle();
        EncryptConfigWizard w = wizard(bundle);
        // Passing this::keyBits lets the wizard read the key size when it needs it, instead of
        // using a value fixed here.
        report("Encrypt", w, bundle.compat33, w.getDataEncryptSettings(this::keyBits));
    }

    private void encryptKeychain(ActionEvent e) {
        Hut8.Hut4.StretchBundle bundle = bundle();
        EncryptConfigWizard w = wizard(bundle);
        report("Encrypt Keychain", w, bundle.compat33, w.getKeychainEncryptSettings());
    }

    private void report(String job, EncryptConfigWizard w, boolean compat33, boolean ok) {
        // When the wizard returns false, only the cancellation is logged, and nothing is read from
        // it.
        if (!ok) {
            LOG.info("{}: cancelled, nothing returned", job);
            return;
        }
        // The logging runs under the wait cursor on the root pane, because reading stretched keys
        // may take a while.
        gui.get_batch_cursor_wait().during(getRootPane(), () -> {
            List<PublicKey> keys = w.getPubKeys();
            // Keys are numbered from 1 in the log, so the first key logs as "public key 1".
            for (int i = 0; i < keys.size(); i++) {
                LOG.info("{}: public key {} ({})", job, i + 1, keys.get(i).getAlgorithm());
            }
            List<Pass> passes = w.getPasswords();
            for (int i = 0; i < passes.size(); i++) {
                reportPass(job, i + 1, passes.get(i), compat33);
            }
            // The log says "none" when the wizard has no metadata, and otherwise logs a snapshot
            // of it.
            LOG.info("{}: metadata {}", job, w.getMeta() == null ? "none" : w.getMeta().snapshot());
            LOG.info("{}: delete the input files: {}", job, w.getDeleteFiles());
        });
    }

    private void reportPass(String job, int n, Pass p, boolean compat33) {
        // The Pass is closed by try-with-resources after its report, so each passphrase can be
        // reported only once.
        try (p) {
            // Passphrases added without stretching are reported as such and never asked for a
            // stretched key.
            if (!p.hasStartedStretching()) {
                LOG.info("{}: passphrase {}, not stretched", job, n);
                return;
            }
            LOG.info("{}: passphrase {}, stretched key of {} bits ({} iterations)", job, n,
                    p.getStretched(0).getEncoded().length * 8, p.getNumberOfStretchIterations());
            if (compat33) {
                LOG.info("{}: passphrase {}, older stretched key of {} bits", job, n,
                        p.getStretchedCompat(0).getEncoded().length * 8);
            }
        } catch (Exception ex) {
            LOG.error("{}: passphrase {} could not be stretched:  {}", job, n, Log.d(ex));
            // An InterruptedException clears the thread's interrupt flag, so the flag is set again
            // for code further up the stack.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void newArchive(ActionEvent e) {
        ArchivePanel panel = new ArchivePanel(restoreAttributes);
        panel.adjustButtonVisibility(0, 1, null);
        setGlassPane(panel);
        // Only an okay result logs the chosen path. Any other outcome is logged as a cancellation.
        if (panel.showPanelWait().okay()) {
            LOG.info("New Archive: {}", panel.getPath());
        } else {
            LOG.info("New Archive: cancelled, nothing chosen");
        }
    }

    private void messageLog(ActionEvent e) {
        LogDialog dialog = new LogDialog(this);
        dialog.setSize(760, 420);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        // The dialog is disposed as soon as setVisible returns, which frees its native resources.
        dialog.dispose();
    }
}
