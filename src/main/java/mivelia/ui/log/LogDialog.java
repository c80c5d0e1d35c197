/*
 * Shows the recorded log events in a modal dialog and can save them to a text file. The event
 * model and two layouts come from Log.fetchLogRecorderInfo: the list draws each row through a
 * LogRecordCellRenderer built on a LogRecordLayout, and saving writes every event through the
 * PatternLayout. The constructor fills the center first, either with the list or with the
 * placeholder label. It then adds the Close and Save to File buttons, whose handlers read the
 * fields set by setFieldsIfPossible.
 */
package mivelia.ui.log;

import mivelia.Log;
import mivelia.ui.bits.SafeFileChooser;
import mivelia.util.SysUtils;
import mivelia.wizard.EncryptionWizard;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

/**
 * Modal window listing the recorded log events. If no recorder info is available, a "Log window
 * disabled." label takes the list's place and Save to File is disabled.
 */
public class LogDialog extends JDialog
{

	/**
	 * Stays null when no recorder info is available. The Save button is enabled from this field,
	 * so its handler can assume it is non-null.
	 */
	private ListModel<ILoggingEvent> _logListModel;
	private Layout<ILoggingEvent> _guiFormatter, _fileFormatter;

	@SuppressWarnings("unchecked")
	private ListModel<ILoggingEvent> extractModel(Object input)
	{
		// Element 0 must be a DefaultListModel, or this cast throws ClassCastException.
		return (DefaultListModel<ILoggingEvent>) input;
	}
	/**
	 * recorderInfo is read by position: 0 is the event model, 1 the base layout for on-screen
	 * rows, 2 the PatternLayout used when saving. Returns false when the info or the model is null,
	 * so the constructor adds the placeholder label instead.
	 */
	private boolean setFieldsIfPossible()
	{
		Object[] recorderInfo = Log.fetchLogRecorderInfo();
		if (recorderInfo != null)
		{
			// Elements 1 and 2 are read only after this check passes, so the array must hold at
			// least three entries whenever element 0 is non-null.
			final Object model = recorderInfo[0];
			if (model != null)
			{
				_logListModel = extractModel(recorderInfo[0]);
				final Object baseLayout = recorderInfo[1];
				_guiFormatter = new LogRecordLayout(baseLayout);
				_fileFormatter = (PatternLayout) recorderInfo[2];

				// The list uses the recorder's own model rather than a copy, so it changes
				// whenever that model changes.
				JList<ILoggingEvent> theList = new JList<ILoggingEvent>(_logListModel);
				theList.setCellRenderer(new LogRecordCellRenderer(_guiFormatter));
				theList.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
				add(new JScrollPane(theList), BorderLayout.CENTER);
				return true;
			}
		}
		return false;
	}

	public LogDialog(final JFrame owner)
	{
		// The second argument makes the dialog modal, so setVisible(true) blocks the caller until
		// the dialog is hidden.
		super(owner, true);
		setLayout(new BorderLayout());

		if (!setFieldsIfPossible())
		{
			add(new JLabel("Log window disabled."), BorderLayout.CENTER);
		}

		JPanel bottomPanel = new JPanel(new FlowLayout()), buttonGrid;
		bottomPanel.add(buttonGrid = new JPanel(new GridLayout(1, 2, 8, 0)));
		JButton cl;
		buttonGrid.add(cl = new JButton("Close"));
		cl.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Hides the dialog rather than disposing it, so the same instance can be shown
				// again.
				LogDialog.this.setVisible(false);
			}

		});

		JButton sa;
		buttonGrid.add(sa = new JButton("Save to File"));
		// Without a recorder there is nothing to save.
		sa.setEnabled(_logListModel != null);
		sa.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				final String name = "EncryptionWizard";
				final String stamp = SysUtils.nowString(false, false, false);
				// Colons in the stamp become dots. For example, a stamp of 10:15:30 gives
				// EncryptionWizard_10.15.30, because some file systems reject colons in names.
				final String baseName = String.format("%s_%s", name, stamp).replace(':', '.');

				SafeFileChooser fc = SafeFileChooser.logs();
				fc.setSafeSelectedFile(baseName);

				int result = fc.showSaveDialog(LogDialog.this);
				// Cancel or a chooser error returns without creating any file.
				if (result != JFileChooser.APPROVE_OPTION)
					return;
				File toFile = fc.getSafeSelectedFile();

				// FileWriter replaces an existing file. The try-with-resources closes the writer
				// even when a write throws.
				try (BufferedWriter bw = new BufferedWriter(new FileWriter (toFile)))
				{
					for (int i=0, total=_logListModel.getSize(); i<total; i++)
					{
						final ILoggingEvent logEvent = _logListModel.getElementAt(i);

						final String formatted = _fileFormatter.doLayout(logEvent);
						bw.write(formatted);
						// The separator goes between events, not after the last one. Three events
						// are written as e0, "--", newline, e1, "--", newline, e2.
						if (i < total-1)
						{
							bw.write("--");
							bw.newLine();
						}
					}
				} catch (IOException ioe)
				{
					EncryptionWizard.logFailure("Error while saving log to disk", ioe);
					JOptionPane.showMessageDialog(LogDialog.this,
						"There was an error saving the log.  Check the running log for more details.", "Error",
						JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		add(bottomPanel, BorderLayout.SOUTH);
		setLocationRelativeTo(this);
		setTitle("Message Log");

	}

}
