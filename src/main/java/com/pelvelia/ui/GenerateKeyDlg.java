/*
 * Shows a modal form for a new key pair, checks it, then generates the key through the PGPKeyStore
 * singleton on a worker thread while a wait box is shown. onOK validates the name, the e-mail and
 * the two dates, builds the subject name, starts the worker and shows the wait box. The worker
 * records success in bKeyGenerated or the exception in failure, then hides the box. Afterwards the
 * dialog closes if there was no failure; otherwise it shows the error and stays open. The date
 * fields can be filled through a month picker opened by the buttons that addRow adds.
 */
package com.pelvelia.ui;

import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.ui.calendar.MonthPanel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Collects what a new key needs and generates it into the keystore's own keys.
 */
public class GenerateKeyDlg extends JDialog {
	private JPanel contentPane;
	private JButton buttonOK;
	private JButton buttonCancel;
	private JComboBox cbKeyType;
	private JComboBox cbKeySize;
	private JTextField txtName;
	private JTextField txtEmail;
	private JTextField txtValidFrom;
	private JTextField txtValidUntil;
	private JTextArea txtNotes;
	private JCheckBox chkLegacy;
	/**
	 * Set by the worker only after generateKeyRing returns, so it stays false when the dialog is
	 * cancelled or generation fails.
	 */
	private boolean bKeyGenerated;
	/**
	 * Holds the exception of the latest attempt; it is cleared before each attempt and read after
	 * the wait box is shown.
	 */
	private Exception failure;

	/**
	 * The order matters: onOK maps index 0 to RSA and any other index to DSA/ElGamal.
	 */
	private static final String[] KEY_TYPES = { "RSA", "DSA/ElGamal" };
	/**
	 * Boxed so that onOK can cast the selected item straight to Integer.
	 */
	private static final Integer[] KEY_SIZES = { 1024, 2048, 3072, 4096 };
	/**
	 * The long locale style is used both to fill and to parse the date fields, so onOK refuses
	 * typed dates that do not parse in this style.
	 */
	private static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.LONG);

	public GenerateKeyDlg(Window owner) {
		super(owner, "Generate key");
		$$$setupUI$$$();
		setContentPane(contentPane);
		setModal(true);
		getRootPane().setDefaultButton(buttonOK);
		// Valid from starts as today; valid until starts empty, so it has to be filled before OK
		// can succeed.
		txtValidFrom.setText(DATE_FORMAT.format(new Date()));

		buttonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOK();
			}
		});

		buttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});

		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				onCancel();
			}
		});

		contentPane.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		setIconImages(IconFactory.getInstance().getWindowIcon());
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * @return true when a key was generated into the keystore.
	 */
	public boolean wasKeyGenerated() {
		return bKeyGenerated;
	}

	private void onOK() {
		final String name = txtName.getText().trim();
		final String email = txtEmail.getText().trim();
		// A blank name or e-mail is refused. When both are blank, the focus goes to the name field
		// first.
		if (name.length() == 0 || email.length() == 0) {
			refuse("Name and e-mail are required.", name.length() == 0 ? txtName : txtEmail);
			return;
		}
		final Date validFrom, validUntil;
		try {
			validFrom = DATE_FORMAT.parse(txtValidFrom.getText());
		} catch (ParseException e) {
			refuse("Please choose the date the key is valid from.", txtValidFrom);
			return;
		}
		try {
			validUntil = DATE_FORMAT.parse(txtValidUntil.getText());
		} catch (ParseException e) {
			refuse("Please choose the date the key expires.", txtValidUntil);
			return;
		}
		// The end date must be strictly later, so equal dates, such as the same day in both
		// fields, are refused too.
		if (!validUntil.after(validFrom)) {
			refuse("The key must expire after the date it is valid from.", txtValidUntil);
			return;
		}
		final PGPKeyStore.KeyType keyType = cbKeyType.getSelectedIndex() == 0
				? PGPKeyStore.KeyType.RSA : PGPKeyStore.KeyType.DSAElgamal;
		final int keySize = (Integer) cbKeySize.getSelectedItem();
		final String notes = txtNotes.getText();
		// Both values are escaped, so a name such as Doe, Jane becomes Doe\, Jane and its comma
		// cannot start a new attribute of the subject name.
		final String subjectDN = "CN=" + escapeDN(name) + ", E=" + escapeDN(email);
		final boolean legacy = chkLegacy.isSelected();

		final WaitBox waitBox = new WaitBox(this, "Please wait while the key is generated...");
		// Cleared so that an error left from an earlier failed attempt does not show again.
		failure = null;
		Thread t = new Thread() {
			public void run() {
				try {
					// Waits until the box is displayed, so the setVisible(false) in finally comes
					// after the box is shown.
					waitBox.waitUntilDisplayed();
					PGPKeyStore.getInstance().generateKeyRing(keyType, keySize, name, email, validFrom, validUntil,
							notes, subjectDN, legacy);
					bKeyGenerated = true;
				} catch (Exception e) {
					e.printStackTrace();
					failure = e;
				} finally {
					// Runs in finally, so the box also goes away when generation fails.
					waitBox.setVisible(false);
				}
			}
		};
		t.start();
		// The failure is checked only after this call. On failure the dialog stays open, so the
		// form can be changed and OK pressed again.
		waitBox.setVisible(true);
		if (failure != null) {
			JOptionPane.showMessageDialog(this, "Failed to generate the key. " + failure.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		dispose();
	}

	/**
	 * Escapes the characters that separate or quote the parts of an X.500 name.
	 */
	private static String escapeDN(String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			// Each of , + " \ < > ; = gets a backslash in front of it; every other character,
			// spaces included, passes through unchanged.
			if (",+\"\\<>;=".indexOf(c) >= 0)
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	private void refuse(String message, JComponent field) {
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
		field.requestFocus();
	}

	private void onCancel() {
		dispose();
	}

	/**
	 * Opens the date picker for the field and puts the chosen date into it.
	 */
	private void chooseDate(JTextField field) {
		Date initial;
		try {
			// An empty or unparsable field opens the picker at today's date.
			initial = DATE_FORMAT.parse(field.getText());
		} catch (ParseException e) {
			initial = new Date();
		}
		MonthPanel monthPanel = new MonthPanel(initial);
		monthPanel.setLocationRelativeTo(field);
		monthPanel.setVisible(true);
		String date = monthPanel.getSelectedDateString();
		// The result is null when the picker closed without a choice, and then the field keeps its
		// text.
		if (date != null)
			field.setText(date);
	}

	private void addRow(JPanel panel, int row, String text, JComponent field, final JTextField dateField) {
		JLabel label = new JLabel(text);
		panel.add(label, new GridConstraints(row, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
			GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		// Without a date button the field spans columns 1 and 2; with one, the field takes column
		// 1 and the button takes column 2.
		panel.add(field, new GridConstraints(row, 1, 1, dateField == null ? 2 : 1, GridConstraints.ANCHOR_WEST,
			GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
			GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(200, -1), null));
		label.setLabelFor(field);
		if (dateField != null) {
			JButton button = new JButton("...");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					chooseDate(dateField);
				}
			});
			panel.add(button, new GridConstraints(row, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		}
	}

	/**
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		contentPane = new JPanel();
		contentPane.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
		contentPane.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
			GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
			GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		panel1.add(new Spacer(), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
			GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
			GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		buttonOK = new JButton("OK");
		panel1.add(buttonOK, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
			GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
			GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		buttonCancel = new JButton("Cancel");
		panel1.add(buttonCancel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
			GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
			GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JPanel panel2 = new JPanel();
		// Eight rows of three columns: seven rows come from addRow, and the last holds the legacy
		// option across all three columns.
		panel2.setLayout(new GridLayoutManager(8, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
		contentPane.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
			GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
			GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		cbKeyType = new JComboBox(KEY_TYPES);
		cbKeySize = new JComboBox(KEY_SIZES);
		// The autoboxed 2048 equals the Integer in KEY_SIZES, so it becomes the selected size.
		cbKeySize.setSelectedItem(2048);
		txtName = new JTextField();
		txtEmail = new JTextField();
		txtValidFrom = new JTextField();
		txtValidUntil = new JTextField();
		txtNotes = new JTextArea(3, 20);
		chkLegacy = new JCheckBox("Compatible with PGP 5 and 6 (CAST5, SHA-1)");
		addRow(panel2, 0, "Key type:", cbKeyType, null);
		addRow(panel2, 1, "Key size:", cbKeySize, null);
		addRow(panel2, 2, "Name:", txtName, null);
		addRow(panel2, 3, "E-mail:", txtEmail, null);
		// These two rows pass their own field as dateField, which gives each of them a picker
		// button.
		addRow(panel2, 4, "Valid from:", txtValidFrom, txtValidFrom);
		addRow(panel2, 5, "Valid until:", txtValidUntil, txtValidUntil);
		addRow(panel2, 6, "Notes:", new JScrollPane(txtNotes), null);
		panel2.add(chkLegacy, new GridConstraints(7, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
			GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
	}
}
