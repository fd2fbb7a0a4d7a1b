/*
 * Shows a modal, undecorated dialog with a centred message inside a raised bevel border, sized to
 * the text and centred over its owner. Because it is modal, showing it blocks the caller, so
 * another thread hides it, and waitUntilDisplayed lets that thread wait until the box is on
 * screen.
 */
package com.pelvelia.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.SystemColor;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

// Wait box used only for displaying a wait message. To hide
// this box user must call setVisible(false).

public class WaitBox extends JDialog {
	private JLabel	lblMsg;
	private JPanel	content;

	public WaitBox(Window owner, String msg) {
		super(owner);
		setModal(true);
		setUndecorated(true);
		setResizable(false);

		// Close requests are ignored, so only setVisible(false) removes the box.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		content = new JPanel();
		Border outer = BorderFactory.createBevelBorder(BevelBorder.RAISED,
				SystemColor.controlHighlight, SystemColor.controlLtHighlight,
				SystemColor.controlDkShadow, SystemColor.controlShadow);
		content.setBorder(BorderFactory.createCompoundBorder(outer,
				BorderFactory.createEmptyBorder(15, 15, 15, 15)));
		content.setLayout(new BorderLayout());

		lblMsg = new JLabel();
		lblMsg.setHorizontalAlignment(SwingConstants.CENTER);
		content.add(lblMsg, BorderLayout.CENTER);

		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		c.add(content, BorderLayout.CENTER);

		setMessage(msg);
	}

	public void setMessage(String msg) {
		lblMsg.setText(msg);
		content.validate();
		// The box is resized to the panel's preferred size on each call, so a longer message grows
		// it, and it is then centred again.
		setSize(content.getPreferredSize());

		validate();
		setLocationRelativeTo(getOwner());
		repaint();
	}
	
	public void waitUntilDisplayed() {
		// Sleeps at least once, 100 ms, even if the box is already showing; an interrupt is
		// printed and the loop keeps polling.
		do {
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (!isShowing());
	}
}
