package com.pelvelia.ui;

import com.pelvelia.keystore.KeyRing;
import com.pelvelia.model.BaseProtectedFileModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellEditor;

/**
 * A simple editor for a table cell. As the in-place editor we use a popup list
 * to show the recipients of the current file.
 */
public class SPCellEditor extends JScrollPane implements TableCellEditor, PopupMenuListener {
	private BaseProtectedFileModel model;
	private Vector<CellEditorListener> listeners;
	private JPopupMenu pop;
	private JLabel dummy;
	private DefaultListModel lstModel;
	
	private static final int EDIT_STOP = 1;
	private static final int EDIT_CANCEL = 2;

	/**
	 * Creates a new cell editor.
	 * @param model the table model
	 */
	public SPCellEditor(BaseProtectedFileModel model) {
		this.model = model;
		listeners = new Vector<CellEditorListener>();
		lstModel = new DefaultListModel();
		final JList encFor = new JList(lstModel);

// do not show selections
		encFor.setCellRenderer(new NoSelectionCellRenderer());

// add the list to the scroll-pane
		JViewport vp = getViewport();
		vp.setBackground(SystemColor.window);
		vp.add(encFor);
		
// the scroll-pane has no border
		setBorder(BorderFactory.createEmptyBorder());

// add the scroll-pane to a popup menu
		pop = new JPopupMenu();
		pop.add(this);
		pop.setBorder(BorderFactory.createLineBorder(Color.black));
		pop.addPopupMenuListener(this);
		
// a dummy editor component
		dummy = new JLabel();
	}

	/**
	 * Implemented.
	 */
	public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, final int row, int column) {
		final Rectangle r = table.getCellRect(row, column, true);
		// The popup always has a fixed size of 300x150, whatever the cell size.
		pop.setPreferredSize(new Dimension(300, 150));
		lstModel.removeAllElements();

// load the recipients from the model row rather than from "value"
		BaseProtectedFileModel.EntryInfo fzi = model.getRowInfo(row);
		// A KeyRing recipient is shown by its user id; any other object is added as it is.
		Vector recips = fzi.recipients;
		for (Object recip : recips) {
			if (recip instanceof KeyRing)
				lstModel.addElement(((KeyRing)recip).getUserId());
			else
				lstModel.addElement(recip);
		}
		
		dummy.setVisible(true);

// show the popup later, once the editor component is in place
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				pop.show(table, r.x, r.y);
			}
		});
		
		// The table gets an empty label; the recipient list is shown in the popup.
		return dummy;
	}

	/**
	 * Implemented.
	 */
	public Object getCellEditorValue() {
		// The table receives an empty string as the edited value.
		return "";
	}

	/**
	 * Implemented.
	 */
	public boolean isCellEditable(EventObject anEvent) {
		return true;
	}

	/**
	 * Implemented.
	 */
	public boolean shouldSelectCell(EventObject anEvent) {
		return false;
	}

	/**
	 * Implemented.
	 */
	public boolean stopCellEditing() {
		notifyListeners(EDIT_STOP);
		return true;
	}

	/**
	 * Implemented.
	 */
	public void cancelCellEditing() {
		notifyListeners(EDIT_CANCEL);
	}

	/**
	 * Implemented.
	 */
	public void addCellEditorListener(CellEditorListener l) {
		// Adding the same listener twice has no effect.
		if (!listeners.contains(l))
			listeners.add(l);
	}

	/**
	 * Implemented.
	 */
	public void removeCellEditorListener(CellEditorListener l) {
		listeners.remove(l);
	}

	private void notifyListeners(int type) {
		if (listeners.size() == 0)
			return;
		ChangeEvent ev = new ChangeEvent(dummy);
		// Listeners are called on a copy, so one that removes itself during the callback does not
		// disturb the loop.
		CellEditorListener[] lcpy = listeners.toArray(new CellEditorListener[listeners.size()]);

		for (CellEditorListener aLcpy : lcpy) {
			switch (type) {
			case EDIT_STOP:
				aLcpy.editingStopped(ev);
				break;

			case EDIT_CANCEL:
				aLcpy.editingCanceled(ev);
				break;
			}
		}
	}

	/**
	 * Implemented.
	 */
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
	}

	/**
	 * Implemented. We stop the edit.
	 */
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		// Hiding the popup ends the edit, so the table removes the dummy editor.
		notifyListeners(EDIT_STOP);
	}

	/**
	 * Implemented. We stop the edit.
	 */
	public void popupMenuCanceled(PopupMenuEvent e) {
		notifyListeners(EDIT_STOP);
	}

	/**
	 * Cell renderer for the recipients list. The only difference between the
	 * DefaultListCellRenderer is that we do not accept selections.
	 */
	private class NoSelectionCellRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
// do not show selection
			return super.getListCellRendererComponent(list, value, index, false, cellHasFocus);
		}
	}
}
