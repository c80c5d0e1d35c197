/*
 * Asks, over the parent frame's glass pane, whether the original files should be kept or deleted,
 * and reduces the answer to a UserChoice. The constructor builds the two-option panel.
 * getFileDeletion shows it, waits for the user and maps the result: cancel to NEVER, the delete
 * label to YES, anything else to NO.
 */
package mivelia.ui.wizards;

import mivelia.Constants;
import mivelia.ui.bits.OptionPanel;
import mivelia.wizard.ActionManager;

import java.awt.Component;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * Asks whether files involved in a cryptographic operation should be
 * deleted.  This doesn't do the deleting, it asks only.
 *
 */
@SuppressWarnings("serial")
public class DeleteFilePanel extends OptionPanel {

  private final static String LABEL_KEEP = "Keep files";
  private final static String LABEL_DELETE = "Delete files";
  private final static String HELP_FMT =
      "This choice can be preset from the <b>Options&nbsp;-&gt;&nbsp;%s</b> menu.";

  private final Component buttonKeep;

  private DeleteFilePanel() {
    // The help text quotes the display name of the "postProcInputMenu" action, so it stays in step
    // with whatever that menu item is called.
    String pref = ((String) ActionManager.getManager("GuiMode")
        .getAction("postProcInputMenu").getValue(Action.NAME));
    // Element 0 of the returned components is kept so that getFileDeletion can put the initial
    // focus on it.
    buttonKeep = setupPanelWithOptions("Delete",
        "Would you like to keep the original files or delete them?",
        String.format((Locale)null, HELP_FMT, pref),
        Arrays.asList(new Object[] {LABEL_KEEP, LABEL_DELETE}),
        Arrays.asList(new JButton[] {BACK_BUTTONER.clickFor(this),
                      CANCEL_BUTTONER.clickFor(this)})
    )[0];
  }

  public static Constants.UserChoice getFileDeletion(JFrame parent) {
    Constants.UserChoice ans = Constants.UserChoice.UNKNOWN;
    DeleteFilePanel panel = new DeleteFilePanel();
    // The panel must be installed as the glass pane before showPanelFocusOn, since that is where
    // it is displayed.
    parent.setGlassPane(panel);

    // Cancel is checked first, so a cancelled dialog gives NEVER whatever option was selected; any
    // selection other than the delete label, including none, falls through to NO.
    if (panel.showPanelFocusOn(panel.buttonKeep) == OptPanelStatus.CANCEL) {
      ans = Constants.UserChoice.NEVER;
    } else if (LABEL_DELETE.equals(panel.getSelectedOption())) {
      ans = Constants.UserChoice.YES;
    } else {
      ans = Constants.UserChoice.NO;
    }
    return ans;
  }
}
