package mivelia.ui.wizards;

import mivelia.io.FileType;
import mivelia.ui.bits.FileOptionPanel;
import mivelia.wizard.ActionManager;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

/**
 * Asks where to store an archive being constructed.  This has two modes:
 * specify the archive now, or it'll be generated on the desktop.
 *
 */
@SuppressWarnings("serial")
public class ArchivePanel extends FileOptionPanel {

  /**
   * Creates a new panel by using the provided preference toggle.
   *
   * @param apref a button for toggling the preference option
   */
  public ArchivePanel(ActionManager<?>.PrefToggle apref) {
    super("Specify a name for your archive",
        0, null, FileType.ARCHIVE, 1, true);
    setHelpText("If you do not specify a full path for your archive,"
        + " it will be created on your desktop.");

    // The preference checkbox sits under the file chooser; with its fill cleared, the panel
    // background shows through.
    final JCheckBox cb = apref.makeCheckBox();
    cb.setContentAreaFilled(false);
    cb.setHorizontalAlignment(SwingConstants.CENTER);
    filePanel.add(cb, BorderLayout.SOUTH);
    // Set as content only after the checkbox is added, so the panel includes it.
    setContent(filePanel);
  }
}
