/*
 * Builds a modal About box for a frame that shows the program name, version and build beside a
 * logo, with an OK button that hides it.
 */
package com.pelvelia.ui;

import com.pelvelia.Version;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Help > About box: the program's name, version and build.
 */
public class About extends JDialog implements ActionListener
{
	public About(Frame owner)
	{
		super(owner, "About " + Version.NAME, true);
		// The HTML markup breaks the text over three lines.
		JLabel label = new JLabel("<html><b>" + Version.NAME + "</b><br>Version " + Version.NUMBER
				+ "<br>Build " + Version.BUILD + "</html>", IconFactory.getInstance().getIcon("fa_logo24.gif"), JLabel.LEFT);
		label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JButton ok = new JButton("OK");
		ok.addActionListener(this);
		JPanel buttons = new JPanel();
		buttons.add(ok);
		getContentPane().add(label, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter presses OK, and actionPerformed only hides the box without disposing it.
		getRootPane().setDefaultButton(ok);
		setResizable(false);
		pack();
	}

	public void actionPerformed(ActionEvent e)
	{
		setVisible(false);
	}
}
