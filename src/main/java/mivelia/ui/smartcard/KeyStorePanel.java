/*
 * Lets the user pick a PKCS12 file, open it with a passphrase and choose one of its aliases, then
 * builds a KeyPair from that entry. accessKeyFile loads the store and fills the alias list. The OK
 * handler reads the keystore and passphrase left by the last successful load, builds the pair, and
 * only then notifies the registered listeners. Callers register with addActionListener and read
 * getKeyPair and getKeyAlias when notified. The OK button is enabled exactly while the list has a
 * selection.
 */
package mivelia.ui.smartcard;

import mivelia.Log;
import mivelia.ui.UIU;
import mivelia.ui.bits.DecoratedPanel;
import mivelia.ui.bits.FileInputPanel;
import mivelia.ui.bits.SafeFileChooser;
import mivelia.ui.bits.SimpleList;
import mivelia.util.KeyStoreUtils;
import mivelia.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;

public class KeyStorePanel extends JPanel
{
	private static final Logger LOG = Log.getFor(KeyStorePanel.class);

	/**
	 * Both stay null until OK succeeds. After that, they keep the last good pair and alias even if
	 * later attempts fail.
	 */
	private KeyPair keyPair = null;
	private String keyAlias = null;
	private SimpleList<String> list = null;
	/**
	 * Created in the constructor before the create* builders run, because those builders attach
	 * listeners to them and hook them to the file field.
	 */
	private JButton okButton = null, accessButton = null;
	private FileInputPanel fileNameField;
	private KeyStore keyStore = null;
	private char[] passphrase = null;
	/**
	 * Listeners are called in the order they were added, and one added twice is called twice.
	 */
	private ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();

	private KeyStorePanel()
	{
		setLayout(new BorderLayout());

		okButton = new JButton("OK");
		accessButton = new JButton("Access");
		fileNameField = new FileInputPanel(
			0,
			SysUtils.getUserBaseDir(),

			null,
			0,
			false,
			SafeFileChooser::pkcs12
		);

		// These calls must follow the creation of the buttons and fileNameField, since
		// createButtonBox and createFileBox dereference them.
		add(createListPanel(), BorderLayout.CENTER);
		add(createButtonBox(), BorderLayout.SOUTH);
		add(createFileBox(), BorderLayout.NORTH);
	}

	public static KeyStorePanel getKeyStorePanel()
	{
		KeyStorePanel result = new KeyStorePanel();

		result.setVisible(true);
		return result;
	}

	private DecoratedPanel createListPanel()
	{
		final DecoratedPanel listPanel = new DecoratedPanel();
		listPanel.setLayout(new BorderLayout());
		listPanel.setNote(
			"<html><center>Select file above and click Access<br>" +
			"to search for X.509 private key pairs within file.</center></html>");
		listPanel.setForeground(Color.GRAY);

		list = new SimpleList<String>(new DefaultListModel<String>());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setOpaque(false);
		list.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		list.addListSelectionListener(new ListSelectionListener()
		{

			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// A cleared selection, including the one caused by setSelectedValue(null) after a
				// load with no matching alias, disables OK again.
				if (list.getSelectedIndices().length > 0)
				{
					okButton.setEnabled(true);
				} else
				{
					okButton.setEnabled(false);
				}
			}

		});
		JScrollPane listScr = new JScrollPane(list);
		listScr.setOpaque(false);
		listScr.getViewport().setOpaque(false);
		listScr.setBorder(BorderFactory.createEmptyBorder());

		listPanel.add(listScr, BorderLayout.CENTER);
		return listPanel;
	}

	private Box createButtonBox()
	{
		Box bottomPanel = Box.createVerticalBox();
		bottomPanel.add(new JSeparator());

		JPanel rightSubPanel = new JPanel(new FlowLayout());
		JPanel realBox = new JPanel(new GridLayout(1, 0, 8, 0));

		realBox.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		accessButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				accessKeyFile();
			}
		});
		// Starts disabled. Its later state is left to fileNameField, to which it is hooked in
		// createFileBox.
		accessButton.setEnabled(false);
		realBox.add(accessButton);

		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Non-null here in practice, since OK is enabled only while an item is selected.
				final String alias = list.getSelectedValue();
				try
				{
					// The store passphrase is also used as the entry's key password, so an entry
					// protected by a different password ends in UnrecoverableKeyException.
					final Key rsaKey = keyStore.getKey(alias, passphrase);
					if (rsaKey == null)
					{
						LOG.warn( "Key was null");
						JOptionPane.showMessageDialog(KeyStorePanel.this,
							"The private key could not be loaded.", "Error", JOptionPane.ERROR_MESSAGE);

					} else if (!(rsaKey instanceof PrivateKey))
					{
						LOG.warn("Key wasn't a PrivateKey");
						JOptionPane.showMessageDialog(KeyStorePanel.this,
							"The key loaded from the file was not a private key.", "Error",
							JOptionPane.ERROR_MESSAGE);

					} else
					{
						// The public half comes from the certificate stored under the same alias.
						// The fields are set before fireAction, so listeners already see the new
						// values.
						keyPair = new KeyPair(keyStore.getCertificate(alias).getPublicKey(), (PrivateKey) rsaKey);
						keyAlias = alias;

						ActionEvent ae = new ActionEvent(KeyStorePanel.this, ActionEvent.ACTION_PERFORMED,
							"file chosen");
						// Listeners run synchronously on the event thread, in the order held in
						// listeners.
						fireAction(ae);
					}

				} catch (UnrecoverableKeyException e1)
				{
					final String msg = "The key could not be extracted; it is likely\nthat the passphrase was incorrect.";
					LOG.warn(msg);
					JOptionPane.showMessageDialog(KeyStorePanel.this, msg, "Error", JOptionPane.ERROR_MESSAGE);

				} catch (KeyStoreException e1)
				{
					LOG.warn("Unable to obtain selected certificate from keystore.");
					JOptionPane.showMessageDialog(KeyStorePanel.this,
						"Unable to obtain selected certificate from keystore.", "Error",
						JOptionPane.ERROR_MESSAGE);

				} catch (NoSuchAlgorithmException e1)
				{
					LOG.warn("The algorithm to extract the key could not be found.");
					JOptionPane.showMessageDialog(KeyStorePanel.this,
						"The algorithm to extract the key could not be found.", "Error",
						JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		okButton.setEnabled(false);
		realBox.add(okButton);

		rightSubPanel.add(realBox);
		bottomPanel.add(rightSubPanel);
		return bottomPanel;
	}

	private Box createFileBox()
	{
		Box fileBox = Box.createVerticalBox();

		JPanel subBox = new JPanel(new BorderLayout(8, 0));
		subBox.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
		subBox.setOpaque(false);

		fileNameField.hookDependantButton(accessButton);
		subBox.add(fileNameField, BorderLayout.CENTER);

		UIU.constrainMaxHeight(subBox);
		fileBox.add(subBox);
		return fileBox;
	}

	/**
	 * Each access that loads replaces keyStore and the passphrase, so OK always reads from the most
	 * recently loaded file. The file is opened before the passphrase prompt, so an unreadable file
	 * fails without prompting.
	 */
	private void accessKeyFile()
	{
		// A local variable, so a failed load leaves the previous keyStore and passphrase in place.
		final KeyStore loading;
		try
		{
			loading = KeyStore.getInstance("PKCS12");
		} catch (KeyStoreException kse)
		{
			LOG.warn("PKCS12 Keystore instantiation failed", kse);
			JOptionPane.showMessageDialog(KeyStorePanel.this,
				"The PKCS12 keystore library could not be loaded.\n" +
					"Please ensure that you have a recent version of Java with Sun's JSSE", "Error",
				JOptionPane.ERROR_MESSAGE);
			return;
		}

		InputStream fis = null;
		try
		{
			fis = Files.newInputStream(fileNameField.getPath());
		} catch (IOException ioe)
		{
			LOG.warn("I/O error", ioe);
			JOptionPane.showMessageDialog(KeyStorePanel.this,
				"The file could not be found or read. Please\n" +
					" make sure that the file exists and is readable.", "Error",
				JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Once the load succeeds, the passphrase is kept in a field, because the OK handler needs it
		// again for getKey.
		final char[] typed = UIU.showPasswordDialog(KeyStorePanel.this);
		// The stream opened above is handed to this try, which closes it whether load succeeds or
		// throws.
		try (InputStream in = fis)
		{
			loading.load(in, typed);
			keyStore = loading;
			passphrase = typed;

			LOG.debug("Reading keys...");
			final List<String> aliases = KeyStoreUtils.getAliases(keyStore);
			LOG.debug("Read {} certificates", aliases.size());

			// The list is replaced only after load succeeds, so a failed load leaves the earlier
			// aliases shown, with the keystore they came from.
			list.setListData(aliases.toArray(new String[0]));

			// Preselect the last alias that looks like an encryption key
			String targetAlias = null;
			// Later matches overwrite earlier ones, so the last matching alias wins. With no
			// match, targetAlias stays null. The JDK's PKCS12 keystore gives its aliases in lower
			// case, so the names are matched in any case.
			for (String s : aliases)
				if (s.toLowerCase(Locale.ROOT).contains("encryption") || s.toLowerCase(Locale.ROOT).contains("key management"))
					targetAlias = s;

			// For example, aliases "signing", "encryption cert" and "key management 2" preselect
			// "key management 2". A null target clears the selection, which in turn disables OK.
			list.setSelectedValue(targetAlias, true);

			accessButton.setEnabled(true);

		} catch (Exception ioe)
		{
			LOG.warn("KeyStore instantiation failed", ioe);
			JOptionPane.showMessageDialog(KeyStorePanel.this,
				"The keystore could not be loaded, probably due to an incorrect passphrase.  Please try again.", "Error",
				JOptionPane.ERROR_MESSAGE);

		}
	}

	public void addActionListener(ActionListener l)
	{
		listeners.add(l);
	}

	public void clearActionListeners()
	{
		// Removing every element of the list from itself leaves it empty.
		listeners.removeAll(listeners);
	}

	private void fireAction(ActionEvent ae)
	{
		for (ActionListener l : listeners)
			l.actionPerformed(ae);
	}

	public KeyPair getKeyPair()
	{
		return keyPair;
	}

	public String getKeyAlias()
	{
		return keyAlias;
	}
}
