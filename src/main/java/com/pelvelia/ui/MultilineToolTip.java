package com.pelvelia.ui;

import javax.swing.JToolTip;

/**
 * A multiple-line tool-tip. Each line of the tip text (separated by '\n')
 * is drawn on its own row.
 * 
 * Register the tool-tip as a custom one when creating the owner:
 * <pre>
 * private JTextArea txtArea = new JTextArea() {
 * 		public JToolTip createToolTip() {
 * 			return new MultilineToolTip();
 * 		}
 * };
 * </pre>
 */
public class MultilineToolTip extends JToolTip {
	public MultilineToolTip() {
		super();
		// Installs the UI that splits the text at '\n' and sizes the tip to fit.
		setUI(new MultilineToolTipUI());
	}
}
