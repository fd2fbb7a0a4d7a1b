/*
 * Draws a tool-tip's text as one row per line, splitting on line breaks. getPreferredSize splits
 * and measures the text, filling the shared lines list that paint then draws, so paint shows
 * whatever the last size computation stored. The size is cached and reused while the same
 * component asks with the same text.
 */
package com.pelvelia.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ToolTipUI;

public class MultilineToolTipUI extends ToolTipUI {
	/**
	 * Written by getPreferredSize on a cache miss and read by paint.
	 */
	private Vector<String> lines = new Vector<String>();
	private JComponent lastComp;
	private String lastText;
	private Dimension lastDim;

	@Override
	public void paint(Graphics g, JComponent c) {
		FontMetrics fm = g.getFontMetrics();
		g.setColor(UIManager.getColor("ToolTip.background"));
		g.fillRect(0, 0, c.getWidth(), c.getHeight());
		g.setColor(UIManager.getColor("ToolTip.foreground"));
		g.drawRect(0, 0, c.getWidth() - 1, c.getHeight() - 1);

		int h = fm.getHeight();
		// drawString takes a baseline, so rows go at one, two, three line heights: with height 15,
		// rows at y 15, 30, 45.
		int crtH = h;
		for (String line : lines) {
			// The x offset of 3 matches half of the 6 pixels of padding added to the width.
			g.drawString(line, 3, crtH);
			crtH += h;
		}
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		String tipText = ((JToolTip) c).getTipText();
		if (tipText == null)
			tipText = "";

		// reuse the cached size while the component and its text are unchanged
		if (lastComp == c && lastText.equals(tipText) && lastDim != null)
			return lastDim;
		lines.removeAllElements();

		FontMetrics metrics = c.getFontMetrics(c.getFont());
		final BufferedReader br = new BufferedReader(new StringReader(tipText));
		String crtLine;
		int maxWidth = 0;
		try {

			while ((crtLine = br.readLine()) != null) {
				lines.add(crtLine);
				int crtWidth = SwingUtilities.computeStringWidth(metrics, crtLine);
				maxWidth = Math.max(maxWidth, crtWidth);
			}
			br.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		lastDim = new Dimension(6 + maxWidth, 6 + lines.size() * metrics.getHeight());
		lastComp = c;
		lastText = tipText;
		return lastDim;
	}
}
