/*
 * Shows a modal dialog that asks for a group name and keeps the name only when OK is pressed with
 * non-blank text. The constructor builds the layout, then wires OK to onOK, and wires Cancel, the
 * window's close button and Escape to onCancel. Because the dialog is modal, the caller's
 * setVisible(true) returns once either path disposes it, and getGroupName then tells which path
 * was taken.
 */
package com.pelvelia.ui;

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

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Asks for the name of a new group of keys.
 */
public class AddGroupDlg extends JDialog {
	private JPanel contentPane;
	private JButton buttonOK;
	private JButton buttonCancel;
	private JTextField txtName;
	/**
	 * Stays null unless onOK accepted a name, so null after the dialog closes means it was
	 * cancelled.
	 */
	private String groupName;

	public AddGroupDlg(Window owner) {
		super(owner, "Add group");
		// Must run before setContentPane and the listener wiring, because it creates contentPane,
		// the buttons and the text field that they use.
		$$$setupUI$$$();
		setContentPane(contentPane);
		setModal(true);
		getRootPane().setDefaultButton(buttonOK);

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

		// The close button does nothing by itself; the listener below sends it to onCancel so it
		// acts like Cancel.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				onCancel();
			}
		});

		// Escape cancels from whichever child has the focus.
		contentPane.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		setIconImages(IconFactory.getInstance().getWindowIcon());
		pack();
		setLocationRelativeTo(owner);
		setResizable(false);
	}

	private void onOK() {
		// The text is trimmed, so "  Team " is stored as "Team" and blank input is refused. After
		// a refusal the dialog stays open for another try.
		String name = txtName.getText().trim();
		if (name.length() == 0) {
			JOptionPane.showMessageDialog(this, "Group name is required.", "Error", JOptionPane.ERROR_MESSAGE);
			txtName.requestFocus();
			return;
		}
		groupName = name;
		dispose();
	}

	private void onCancel() {
		dispose();
	}

	/**
	 * @return the name entered, or null when the dialog was cancelled.
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		contentPane = new JPanel();
		// Two rows: the name row at 0 and the button bar at 1, inside 10 pixel margins.
		contentPane.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
		contentPane.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
			GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
			GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		// The growing spacer in column 0 pushes OK and Cancel to the right.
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
		panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		contentPane.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
			GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
			GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JLabel label1 = new JLabel("Group name:");
		panel2.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
			GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		txtName = new JTextField();
		// The 200 pixel preferred width sets the field's width when the dialog is packed.
		panel2.add(txtName, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
			GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
			GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(200, -1), null));
		// Ties the label to the field for mnemonics and accessibility.
		label1.setLabelFor(txtName);
	}
}
