package com.pelvelia.ui;

import com.pelvelia.model.BaseProtectedFileModel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A renderer for any cell in the panel.
 */
public class STableCellRend extends DefaultTableCellRenderer {
	private BaseProtectedFileModel model;

	/**
	 * Creates a renderer for the given table model.
	 * @param model The table model.
	 */
	public STableCellRend(BaseProtectedFileModel model) {
		this.model = model;
		setOpaque(true);
	}

	/**
	 * Implemented.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
		// A null cell value throws here.
		setText(value.toString());
		if (isSelected) {
			setBackground(table.getSelectionBackground());
		} else {
			setBackground(table.getBackground());
		}
		
		BaseProtectedFileModel.EntryInfo info = model.getRowInfo(row);
		
		// Rows with missing keys are drawn in red, all others in black.
		if (info.missingKeys)
			setForeground(Color.red);
		else
			setForeground(Color.black);

		if (col == 1)
			setToolTipText("File - " + value.toString());
		else if (col == 2) {
			String v = value.toString();
			if (v.length() != 0)
				setToolTipText("Signed for - " + v);
			else
				setToolTipText(null);
			
		} else if (col == 3) {
			// The tooltip prefers the model's recipient list and uses the cell text only when that
			// list is empty.
			String v = info.recipientsAsList;
			
			if (v.length() == 0) {
// no recipient list available; fall back to the cell text
				String sv = value.toString().trim();
				
				if (sv.length() != 0)
					v = "Encrypted for - " + sv;
				else
					v = "";
			}
			
			if (v.length() != 0)
				setToolTipText(v);
			else
				setToolTipText(null);
		}
		
		return this;
	}
}
