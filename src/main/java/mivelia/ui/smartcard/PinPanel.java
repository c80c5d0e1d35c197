/*
 * Asks the user for a PIN in a password field with Cancel and OK buttons, built on OptionPanel.
 * showPinPanel returns the typed characters only when the panel ends with status ADVANCE.
 * createDialog puts the panel in an application-modal dialog and hides that dialog on any status
 * change. Closing the window reports CANCEL, and once the window is closed the status consumer is
 * removed and the panel is taken out of the dialog.
 */
package mivelia.ui.smartcard;

import mivelia.ui.UIU;
import mivelia.ui.bits.OptionPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

public class PinPanel extends OptionPanel
{
	private final JPasswordField pinField;

	public PinPanel(final String panelTitle)
	{
		// The OK button is made first so the field's Enter action below can click it.
		final JButton okayButton = OKAY_BUTTONER.clickFor(this);

		pinField = new JPasswordField(12);
		pinField.addActionListener(e -> okayButton.doClick());

		UIU.constrainSizeToPreferred(pinField, javax.swing.BoxLayout.PAGE_AXIS);
		setupPanel("PINPanel",

			panelTitle,
			null, pinField,
			Arrays.asList(
				CANCEL_BUTTONER.clickFor(this),
				okayButton
			));

		setOpaque(true);
	}

	public char[] getPassword()
	{
		// JPasswordField returns a new array on each call.
		return pinField.getPassword();
	}

	public char[] showPinPanel()
	{
		// Any status other than ADVANCE, such as cancel, gives null instead of the field contents.
		return showPanelFocusOn(pinField) == OptPanelStatus.ADVANCE ? getPassword() : null;
	}

	public JDialog createDialog(Component parent, String title)
	{
		JDialog dialog = new JDialog(
				parent != null ? SwingUtilities.getWindowAncestor(parent) : null, title,
				Dialog.ModalityType.APPLICATION_MODAL);

		this.setGlassActive(false);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setComponentOrientation(this.getComponentOrientation());

		Container contentPane = dialog.getContentPane();
		contentPane.add(this, BorderLayout.CENTER);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);

		UIU.constrainSizeToPreferred(dialog, javax.swing.BoxLayout.Y_AXIS);
		UIU.fixMinimumFrameSize(dialog, dialog.getPreferredSize());

		// The token is kept so that windowClosed can remove this same consumer again.
		final PropertyChangeListener removalToken =
			addStatusConsumer(e ->
			{
				if (dialog.isVisible())
					dialog.setVisible(false);
			});

		dialog.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// Closing from the window frame counts as Cancel. That status change also reaches
				// the consumer registered above.
				setStatus(OptPanelStatus.CANCEL);
			}

			@Override
			public void windowClosed(WindowEvent e)
			{
				removeStatusConsumer(removalToken);
				// Removes this panel from the content pane, which detaches it from the closed
				// dialog.
				dialog.getContentPane().removeAll();
			}
		});

		this.setVisible(true);
		return dialog;
	}

}
