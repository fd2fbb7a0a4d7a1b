/*
 * Asks the user for a keystore password and tries to log in to the given PGPKeyStore with the
 * given file, keeping the dialog open until a login succeeds or the user backs out. Because the
 * dialog is modal, the caller's setVisible(true) blocks until dispose() runs; afterwards the
 * caller reads loginSucceeded(). OK, the Enter key and a successful login lead through onOK, while
 * the Cancel button, the window's close box and Escape all go to onCancel, which never marks
 * success. Before showing, the constructor fills in the last logon time read from the keystore
 * file and centres the dialog on screen.
 */
package com.pelvelia.ui;

import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.keystore.PGPKeyStoreException;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Acts as a gate to the PGPKeyStore instance. The user enters the keystore
 * password; the dialog stays open until the login succeeds or the user
 * cancels.
 */
public class LoginDlg extends JDialog {
	/**
	 * Root panel built by $$$setupUI$$$; it must exist before the constructor installs it and
	 * registers the Escape key on it.
	 */
	private JPanel contentPane;
	private JButton buttonOK;
	private JButton buttonCancel;
	private JPasswordField txtPassword;
	/**
	 * Starts as "N/A" and is replaced in the constructor only when a last logon date is found for
	 * the file.
	 */
	private JLabel lblLastLogon;
	/**
	 * Both the keystore and its file are passed to login on every OK attempt, so repeated tries
	 * reuse the same target.
	 */
	private PGPKeyStore keyStore;
	private File keyStoreFile;
	/**
	 * Becomes true only after login returns without an exception; nothing ever resets it to false.
	 */
	private boolean bSucceeded;

	public LoginDlg(File ksFile, PGPKeyStore keyStore) {
		this.keyStore = keyStore;
		this.keyStoreFile = ksFile;
		bSucceeded = false;
		// Must run first: it creates contentPane, the buttons and the labels, and every following
		// line dereferences them.
		$$$setupUI$$$();
		setContentPane(contentPane);
		// Modal, so the caller's setVisible(true) does not return until dispose() is called by
		// onOK or onCancel.
		setModal(true);
		// Pressing Enter anywhere in the dialog, including in the password field, fires the OK
		// button.
		getRootPane().setDefaultButton(buttonOK);

		buttonOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onOK();
			}
		});

		buttonCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});

// call onCancel() when cross is clicked
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// Because the default close operation does nothing, closing the window is handled only
		// here, ending in dispose() with success left false.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				onCancel();
			}
		});

// call onCancel() on ESCAPE
		contentPane.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// A static lookup on the file alone, done before any password is entered; a null result
		// keeps the "N/A" text.
		Date lastLogon = PGPKeyStore.getLastLogon(ksFile);
		if (lastLogon != null) {
			lblLastLogon.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(lastLogon));
		}
		setIconImages(IconFactory.getInstance().getWindowIcon());
		// pack() sizes the window from its components, so getSize() below returns the real size
		// used for centring.
		pack();
		setTitle("Keystore login");
		Dimension windowDim = getSize();
		Dimension screenDim = getToolkit().getScreenSize();
		// Centres the window: on a 1920x1080 screen a 300x200 dialog gets x = 960 - 150 = 810 and
		// y = 540 - 100 = 440.
		setBounds(screenDim.width / 2 - windowDim.width / 2, screenDim.height / 2 - windowDim.height / 2,
			windowDim.width, windowDim.height);
		setResizable(false);
	}

	//==========================================================================
	//-------------------------------- Event handling --------------------------
	//==========================================================================

	private void onOK() {
		char[] password = txtPassword.getPassword();

		// An empty field is rejected here without calling the keystore, and the dialog stays open.
		if (password.length == 0) {
			JOptionPane.showMessageDialog(this, "Password is required.", "Error", JOptionPane.ERROR_MESSAGE);
			txtPassword.requestFocus();
			return;
		}

		try {
			// The password char array is turned into a String for the login call; bSucceeded is
			// only reached if no PGPKeyStoreException is thrown.
			keyStore.login(keyStoreFile, new String(password));
			bSucceeded = true;

		} catch (PGPKeyStoreException ex) {
			// A wrong password gets a short fixed message; any other keystore failure prints its
			// stack trace and shows the exception's own message.
			if (ex.isWrongPassword()) {
				JOptionPane.showMessageDialog(this, "Wrong password. Try again.", "Error", JOptionPane.ERROR_MESSAGE);
			} else {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
			// Clearing the field and returning without dispose() leaves the dialog open for
			// another try.
			txtPassword.setText("");
			txtPassword.requestFocus();
			return;
		}
		// Reached only after a successful login; disposing ends the modal wait in the caller.
		dispose();
	}

	private void onCancel() {
		// Closes without touching bSucceeded, so a cancelled dialog reports failure.
		dispose();
	}

	//==========================================================================
	//-------------------------------- API method ------------------------------
	//==========================================================================

	public boolean loginSucceeded() {
		// Meaningful once the modal dialog has closed; before any successful OK it is false.
		return bSucceeded;
	}

	//==========================================================================
	//-------------------------------- Interface -------------------------------
	//==========================================================================

	/**
	 * Method generated by IntelliJ IDEA GUI Designer; builds the dialog's
	 * component tree.
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		contentPane = new JPanel();
		// Four rows in one column: row 0 holds the last-logon and password fields, row 1 the
		// buttons, row 2 a spacer and row 3 the banner image.
		contentPane.setLayout(new GridLayoutManager(4, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
		final JPanel panel1 = new JPanel();
		// The spacer in column 0 takes the spare width, pushing the button panel in column 1 to
		// the right.
		panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		contentPane.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
			GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
			GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		final Spacer spacer1 = new Spacer();
		panel1.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
			GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
			GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		final JPanel panel2 = new JPanel();
		// The sixth argument makes the columns the same width, so OK and Cancel are drawn equally
		// wide.
		panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
		panel1.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
			GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
			GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		buttonOK = new JButton();
		buttonOK.setText("OK");
		panel2.add(buttonOK, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
			GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
			GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		buttonCancel = new JButton();
		buttonCancel.setText("Cancel");
		panel2.add(buttonCancel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
			GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
			GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JPanel panel3 = new JPanel();
		panel3.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		contentPane.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
			GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
			GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JLabel label1 = new JLabel();
		label1.setText("Last logon:");
		panel3.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
			GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		lblLastLogon = new JLabel();
		lblLastLogon.setText("N/A");
		Font lblLastLogonFont = lblLastLogon.getFont();
		// Same font face and size as the default label font, only made bold.
		lblLastLogon.setFont(new Font(lblLastLogonFont.getName(), Font.BOLD, lblLastLogonFont.getSize()));
		panel3.add(lblLastLogon, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
			GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JLabel label2 = new JLabel();
		label2.setText("Enter password:");
		panel3.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
			GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		txtPassword = new JPasswordField();
		// The preferred size gives the password field a width of 150 while leaving its height (-1)
		// to the layout.
		panel3.add(txtPassword, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
			GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
			GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
		final JLabel label3 = new JLabel();
		label3.setText("");
		label3.setIcon(new ImageIcon(getClass().getResource("/images/banner_pan.jpg")));
		contentPane.add(label3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
			GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final Spacer spacer2 = new Spacer();
		// Its minimum size of 285 by 10 sets a lower bound on the width of the whole column.
		contentPane.add(spacer2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
			GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
			GridConstraints.SIZEPOLICY_CAN_SHRINK, new Dimension(285, 10), null, null));
		// Links the "Enter password:" label to the field it describes.
		label2.setLabelFor(txtPassword);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		// Exposes the root panel built by $$$setupUI$$$.
		return contentPane;
	}
}
