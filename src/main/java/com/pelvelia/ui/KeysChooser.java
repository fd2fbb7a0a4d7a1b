/*
 * Shows a compact control for picking the keys to encrypt for or sign with: a gradient-filled
 * rounded shape holding a combo box that summarizes the choice in one item and a tooltip. The
 * combo's UI replaces the usual list popup with KeysChooserComboPopup. That popup fills a
 * KeysChooserModel from the keystore and preselects rows that match selectedKeys. On OK or None it
 * writes the selected rows back into selectedKeys and rebuilds the combo item and tooltip.
 * selectedKeys is the shared state: save and load keep it as key IDs in a file for each type, and
 * keystore change events re-run load through checkContent. init registers the chooser as a
 * keystore listener, so cleanup must be called when the chooser is dropped.
 */
package com.pelvelia.ui;

import com.pelvelia.keystore.KeyRing;
import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.keystore.PGPKeyStoreListener;
import com.pelvelia.start.Boot;
import com.sun.java.swing.plaf.windows.WindowsComboBoxUI;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.RoundRectangle2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class KeysChooser extends JComponent implements PGPKeyStoreListener {
	
	/**
	 * Placeholder item shown when nothing is chosen; resetSelection and the popup's empty-result
	 * path both add it.
	 */
	private static final String NOT_SELECTED = "Not selected";
	/**
	 * Shown as the only combo item whenever more than one key ring is selected, while the tooltip
	 * lists each user ID on its own line.
	 */
	private static final String MULTIPLE_RECIPIENTS = "Multiple recipients";
	
	/**
	 * Callbacks to the owner: popupVisible runs on every show call, and protectCompatChanged runs
	 * on every change event of the compatibility checkbox, which exists only for ENCRYPT.
	 */
	public interface PopupListener {
		public void popupVisible();
		public void protectCompatChanged(boolean compatible);
	}
	
	public static enum KeyChooserType {
		ENCRYPT, SIGN;
	}
	
	/**
	 * ENCRYPT allows multi-row selection, groups and the compatibility checkbox; SIGN lists own
	 * keys, one row at a time, and uses its own store file.
	 */
	private KeyChooserType type;
	/**
	 * The entries actually chosen, which may include group entries that getSelectedKeyRings
	 * expands; the popup reads this to preselect rows and replaces it on OK or None.
	 */
	private Vector<KeyEntry> selectedKeys;
	private JComboBox cbKeys;
	private KeysChooserUI cbKeysUI;
	private RoundRectangle2D.Double circleBorder;
	/**
	 * Chosen in init by type: encryptfor.dat or signas.dat under Boot.PROGRAM_FILES_DIR.
	 */
	private File store; 
	private PopupListener popupListener;
	
	public KeysChooser(KeyChooserType type) {
		this.type = type;
		init();
	}
	
	
	/**
	 * Copy constructor: builds a new combo and popup through init, then copies the other chooser's
	 * combo items and adds the same KeyEntry references to selectedKeys.
	 */
	public KeysChooser(KeysChooser keysChooser) {
		this.type = keysChooser.type;
		
		init();
		// init's resetSelection already added "Not selected"; removing it first keeps it from
		// sitting ahead of the copied items.
		cbKeys.removeAllItems();
		
		int n = keysChooser.cbKeys.getItemCount();
		for(int i = 0; i < n; i++) cbKeys.addItem(keysChooser.cbKeys.getItemAt(i)); 
		
		n = keysChooser.selectedKeys.size();
		for(int i = 0; i < n; i++) selectedKeys.add(keysChooser.selectedKeys.get(i));
	}
	
	/**
	 * Delegates to the popup, which setUI creates through createPopup during init; it reports
	 * false when there is no checkbox, as for SIGN.
	 */
	public boolean getCompatibilityMode() {
		return cbKeysUI.keysChooserPopup.getCompatibilityMode();
	}
	

	public void setCompatibilityMode(boolean bMode) {
		cbKeysUI.keysChooserPopup.setCompatibilityMode(bMode);
	}
	
	
	public void setPopupListener(PopupListener popupListener) {
		this.popupListener = popupListener;
	}
	
	
	/**
	 * Expands and deduplicates the selection through getSelectedKeyRings and overwrites the store
	 * file with it. For example, a group {A,B} plus a direct pick of B writes a count of 2.
	 * IOExceptions are printed and swallowed, and the stream is closed in finally either way.
	 */
	public void save() {
		DataOutputStream dataOut = null;
		try {
			
			dataOut = new DataOutputStream(new FileOutputStream(store));
			// File format: an int count followed by that many 64-bit key IDs. Groups are saved as
			// the IDs of their member keys.
			Vector<KeyRing> keyRings = getSelectedKeyRings();
			dataOut.writeInt(keyRings.size());
			
			Iterator<KeyRing> it = keyRings.iterator();
			while(it.hasNext()) {
				dataOut.writeLong(it.next().getKeyId());
			}
		}
		catch(IOException x) {
			x.printStackTrace();
		}
		finally {
			if(dataOut != null) try {dataOut.close();} catch(IOException x) {}
		}
	}
	
	/**
	 * Rebuilds the selection from the file save wrote. A missing file or a zero count leaves the
	 * current selection alone. IDs that findKeyRing can't resolve are skipped, and if none
	 * resolve, load gets an empty list and resets to "Not selected". A short file raises an
	 * IOException, which is printed before anything is changed.
	 */
	public void load() {
		
		if(!store.exists()) return;
		
		DataInputStream dataIn = null;
		try {
			dataIn = new DataInputStream(new FileInputStream(store));
			int n = dataIn.readInt();
			
			// This return still passes through finally, so the stream is closed.
			if(n == 0) return;
			
			Vector<KeyRing> selectedKeyRings = new Vector<KeyRing>(n);
			PGPKeyStore keyStore = PGPKeyStore.getInstance();
			
			for(int i = 0; i < n; i++) {
				long keyId = dataIn.readLong();
				KeyRing keyRing = keyStore.findKeyRing(keyId); 
				if(keyRing != null) selectedKeyRings.add(keyRing);
			}
			load(selectedKeyRings); 
		}
		catch(IOException x) {
			x.printStackTrace();
		}
		finally {
			if(dataIn != null) try {dataIn.close();} catch(IOException x) {}
		}
	}
	
	
	/**
	 * Replaces the selection with one KeyEntry per key ring, so groups come back only as their
	 * members, and builds one combo item plus a tooltip. Example: keys A and B give the item
	 * "Multiple recipients" and the tooltip "Encrypt for:\n    A\n    B"; a single key A for SIGN
	 * gives the item "A" and the tooltip "Sign as: A".
	 */
	public void load(Vector<KeyRing> keys) {
		cbKeys.removeAllItems();
		selectedKeys.removeAllElements();
		// An empty list, as when checkContent finds every key gone, shows "Not selected".
		if(keys.size() == 0) {
			resetSelection();
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		Iterator<KeyRing> it = keys.iterator();
		while(it.hasNext()) {
			KeyRing key = it.next();
			
			KeyEntry entry = new KeyEntry(key);
			selectedKeys.add(entry);
			
			if(sb.length() > 0) sb.append("\n");
			// Indents only in the multi-key form, so the single-key text can serve directly as the
			// combo item.
			if(keys.size() > 1) sb.append("    ");
			sb.append(key.getUserId());
		}
		
		if(selectedKeys.size() > 1) {
			cbKeys.addItem(MULTIPLE_RECIPIENTS);
			sb.insert(0, "Encrypt for:\n");
		}
		else {
			// The item is added before the prefix is inserted, so it holds just the user ID.
			cbKeys.addItem(sb.toString());
			if(type == KeyChooserType.SIGN) sb.insert(0,  "Sign as: ");
			else sb.insert(0,  "Encrypt for: ");
		}
		
		cbKeys.setSelectedIndex(0);
		cbKeys.setToolTipText(sb.toString());
	}
	
	/**
	 * Runs from both constructors and needs type already set, because type picks the label text,
	 * icon and store file. It builds the combo with a multiline tooltip, places the children at
	 * fixed bounds, installs the custom UI and registers with the keystore.
	 */
	private void init() {
		selectedKeys = new Vector<KeyEntry>();
		
		cbKeys = new JComboBox() {
			@Override
			public JToolTip createToolTip() {
				JToolTip tt = new MultilineToolTip();
				tt.setComponent(this);
				return tt;
			};
		};
		
		JLabel title = new JLabel();
		if(type == KeyChooserType.ENCRYPT) {
			title.setText("Encrypt for");
			title.setIcon(IconFactory.getInstance().getIcon("lock.gif"));
			store = new File(Boot.PROGRAM_FILES_DIR, "encryptfor.dat");
		}
		else {
			title.setText("Sign as");
			title.setIcon(IconFactory.getInstance().getIcon("key16.gif"));
			store = new File(Boot.PROGRAM_FILES_DIR, "signas.dat");
		}
		title.setHorizontalAlignment(JLabel.CENTER);
		// JComponent has no layout manager by default, so the setBounds calls below place these
		// children directly.
		add(cbKeys);
		add(title);
		
		// Setup component's size
		
		int w = 200; 
		int h = 40;
		int x = 5;
		int y = 22;
		Dimension prefDim = new Dimension(210, 70);
		
		title.setBounds(x, 2, w, 20);
		cbKeys.setBounds(x + 20, y + 10, w - 40, 20);
		// The arcs are almost the full width and height (199 and 39 for 200 by 40), so the ends
		// are fully rounded.
		circleBorder = new RoundRectangle2D.Double(x, y, w, h, w - 1, h - 1);
		
		setPreferredSize(prefDim);
		setMinimumSize(prefDim);
		setMaximumSize(prefDim);
		
		// setUI makes the UI call createPopup, so cbKeysUI.keysChooserPopup is set from this point
		// on.
		cbKeysUI = new KeysChooserUI(this);
		cbKeys.setUI(cbKeysUI);
		
		resetSelection();
		
		PGPKeyStore.getInstance().addListener(this);
	}

	
	/**
	 * Called by the keystore on changes: it prunes the selection to key rings still present, then
	 * reloads the popup's rows so the table matches the store.
	 */
	@Override
	public void onKeystoreChanged() {
		checkContent();
		
		if(cbKeysUI.keysChooserPopup != null) cbKeysUI.keysChooserPopup.model.refresh();
	}
	
	
	public void cleanup() {
		PGPKeyStore.getInstance().removeListener(this);
	}
	
	
	/**
	 * Drops selected entries whose key ring has left the keystore, then rebuilds the combo from
	 * the rest. Group entries are replaced by the member keys that are still there.
	 */
	private void checkContent() {
		load(getSelectedKeyRings());
	}
	
	/**
	 * Fills circleBorder with antialiasing and a vertical gradient from white at y=0 to dark gray
	 * at y=80. It then restores the saved paint, stroke and hints so later painting is not
	 * affected.
	 */
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		Paint paint = g2.getPaint();
		Stroke stroke = g2.getStroke();
		
		RenderingHints hints = (RenderingHints) g2.getRenderingHints().clone();
		g2.setStroke(new BasicStroke(1.0f));
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setPaint(new GradientPaint(new Point(100, 0), Color.white, new Point(100, 80), Color.darkGray));
		g2.fill(circleBorder);
		g2.setRenderingHints(hints);
		
		g2.setPaint(paint);
		g2.setStroke(stroke);
	}
	
	/**
	 * Changes only the combo's display; selectedKeys is left as it is. A null tooltip text removes
	 * the tooltip.
	 */
	public void resetSelection() {
		cbKeys.removeAllItems();
		cbKeys.addItem(NOT_SELECTED);
		cbKeys.setSelectedIndex(0);
		cbKeys.setToolTipText(null);
	}
	
	
	/**
	 * Changes only the inner combo; the popup's show checks cbKeys.isEnabled() before opening the
	 * menu.
	 */
	public void setEnabled(boolean b) {
		cbKeys.setEnabled(b);
		
		if(b) cbKeys.getEditor().getEditorComponent().setEnabled(false);
		else cbKeys.setEditable(false);
	}

	/**
	 * Expands group entries into their member key rings, removes duplicates and sorts. A group
	 * missing from the keystore, or a key ID that findKeyRing cannot resolve, adds nothing.
	 */
	public Vector<KeyRing> getSelectedKeyRings() {
		// The initial capacity is one slot per entry; expanding groups may grow it.
		Vector<KeyRing> keyRings = new Vector<KeyRing>(selectedKeys.size());

		PGPKeyStore keyStore = PGPKeyStore.getInstance();
		Hashtable<String, Vector<Long>> groups = keyStore.getGroups();
		Iterator<KeyEntry> it = selectedKeys.iterator();
		while(it.hasNext()) {
			KeyEntry entry = it.next();
			
			if(entry.groupName != null) {
				Vector<Long> v = groups.get(entry.groupName);
				if(v != null) {
					Iterator<Long> itv = v.iterator();
					while(itv.hasNext()) {
						KeyRing kr = keyStore.findKeyRing(itv.next().longValue());
						// indexOf relies on KeyRing equality, so a key reached through two groups
						// or a group and a direct pick is added once. For example, group {A,B}
						// plus direct B yields [A,B].
						if(kr != null && keyRings.indexOf(kr) == -1) keyRings.add(kr);
					}
				}
			}
			else {
				KeyRing kr = keyStore.findKeyRing(entry.keyId);
				if(kr != null && keyRings.indexOf(kr) == -1) keyRings.add(kr);
			}
		}
		
		// The order comes from KeyRing's compareTo and is the order used for the saved file and
		// the tooltip.
		Collections.sort(keyRings);
		
		return keyRings;
	}
	
	/**
	 * One popup row: either a key ring, whose keyId comes from its public key, or a group name
	 * with keyId 0, which isGroup uses to tell the two apart.
	 */
	private static class KeyEntry implements Comparable<KeyEntry> {
		private long keyId;
		private KeyRing keyRing;
		private String groupName;
		
		
		public KeyEntry(KeyRing keyRing) {
			this.keyRing = keyRing;
			keyId = keyRing.getPublicKey().getKeyID();
		}
		
		public KeyEntry(String groupName) {
			this.groupName = groupName;
			keyId = 0;
		}
		
		public String getName() {
			if(keyRing != null) return keyRing.getName();
			return groupName;
		}
		
		
		public String getEmail() {
			if(keyRing != null) return keyRing.getEmail();
			return null;
		}
		
		public boolean equals(KeyEntry obj) {
			// Key entries match by user ID and group entries by name. getRowForEntry uses this to
			// map selectedKeys onto rows that refresh has rebuilt as new objects.
			if(keyRing != null) return keyRing.getUserId().equals(obj.keyRing.getUserId());
			return groupName.equals(obj.groupName);
		}
		
		
		/**
		 * Groups sort before all keys whatever their names, and keys sort by name with ties broken
		 * by e-mail. For example, group "Team" comes before key "Alice".
		 */
		@Override
		public int compareTo(KeyEntry o) {
			if(keyRing != null) {
				if(o.keyRing != null) {
					int res = keyRing.getName().compareTo(o.keyRing.getName());
					if(res == 0) return keyRing.getEmail().compareTo(o.keyRing.getEmail());
					
					return res;
				}
				return 1;
			}
			else {
				if(o.keyRing != null) return -1;
				return groupName.compareTo(o.groupName);
			}
		}
	}
	
	/**
	 * Installs KeysChooserComboPopup as the combo's popup and keeps a handle to it, so the outer
	 * class can reach its model and checkbox.
	 */
	private class KeysChooserUI extends WindowsComboBoxUI {
		private KeysChooser keysChooser;
		public KeysChooserComboPopup keysChooserPopup;
			
		public KeysChooserUI(KeysChooser keysChooser) {
			this.keysChooser = keysChooser;
		}
			
		protected ComboPopup createPopup() {
			keysChooserPopup = new KeysChooserComboPopup(keysChooser);
			return keysChooserPopup;
		}
	}
	
	/**
	 * Draws group rows in bold, using fonts read once from the look and feel's table font.
	 */
	private static class KeysChooserRenderer extends DefaultTableCellRenderer {

		private KeysChooserModel keysModel;
		private Font defaultFont;
		private Font boldFont;
		
		public KeysChooserRenderer(KeysChooserModel keysModel) {
			this.keysModel = keysModel;
			
			defaultFont = UIManager.getFont("Table.font");
			boldFont = UIManager.getFont("Table.font").deriveFont(Font.BOLD, defaultFont.getSize());
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
					column);
			
			if(keysModel.isGroup(row)) c.setFont(boldFont);
			else c.setFont(defaultFont);
			
			return c;
		}
	}
	
	
	
	/**
	 * Read-only two-column model (User, E-mail) over KeyEntry rows; refresh rebuilds it
	 * completely.
	 */
	private static class KeysChooserModel implements TableModel {

		private Vector<KeyEntry> model;
		private Vector<TableModelListener> listeners;
		private KeyChooserType type;
		
		public KeysChooserModel(KeyChooserType type) {
			this.type = type;
			model = new Vector<KeyEntry>();
			listeners = new Vector<TableModelListener>();
		}
		
		public KeyEntry getEntryAt(int row) {
			return model.get(row);
		}
		
		/**
		 * For SIGN it lists own keys; for ENCRYPT it lists every group, then the encryption keys.
		 * After sorting, groups come first and listeners get a single change event for the whole
		 * set.
		 */
		public void refresh() {
			model.removeAllElements();
			
			Enumeration<KeyRing> en;
			PGPKeyStore keyStore = PGPKeyStore.getInstance();
			
			if(type == KeyChooserType.SIGN) en = keyStore.getOwnKeys();
			else {
				Hashtable<String, Vector<Long>> groups = keyStore.getGroups();
				Enumeration<String> eg = groups.keys();
				while(eg.hasMoreElements()) model.add(new KeyEntry(eg.nextElement()));
				
				en = keyStore.getEncryptionKeys();
			}

			
			if(type == KeyChooserType.ENCRYPT) {
				while(en.hasMoreElements()) {
					KeyRing kr = en.nextElement();
					// Keys without an encryption key are left out of the encrypt list.
					if(kr.getEncryptionKey() != null) model.add(new KeyEntry(kr));
				}
			}
			else {
				while(en.hasMoreElements()) model.add(new KeyEntry(en.nextElement()));
			}
			
			Collections.sort(model);
			
			fireTableDataChanged();
		}
		
		private void fireTableDataChanged() {
			TableModelEvent e = new TableModelEvent(this);
			Iterator<TableModelListener> it = listeners.iterator();
			while(it.hasNext()) it.next().tableChanged(e);
		}
		
		public boolean isGroup(int row) {
			// Group entries are built with keyId 0.
			return model.get(row).keyId == 0;
		}
		
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		@Override
		public int getRowCount() {
			return model.size();
		}

		@Override
		public Class getColumnClass(int columnIndex) {
			return String.class;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return names[columnIndex];
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			KeyEntry entry = model.get(rowIndex);
			
			switch(columnIndex) {
			case 0:
				return entry.getName();
				
			case 1:
				// Groups return null here, so their e-mail cell is rendered empty.
				return entry.getEmail();
			}
			
			return null;
		}

		/**
		 * Stays empty because isCellEditable returns false for every cell.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		}

		@Override
		public void addTableModelListener(TableModelListener l) {
			// A repeated registration is ignored, so each listener gets one event per refresh.
			if(!listeners.contains(l)) listeners.add(l);
		}

		@Override
		public void removeTableModelListener(TableModelListener l) {
			listeners.remove(l);
		}

		private final String[] names = new String[] {"User", "E-mail"};

		@Override
		public int getColumnCount() {
			return names.length;
		}


		/**
		 * Linear search with KeyEntry.equals. It returns -1 when the entry has no row after the
		 * last refresh, for example a key since removed from the store.
		 */
		public int getRowForEntry(KeyEntry obj) {
			int n = model.size();
			for(int i = 0; i < n; i++) if(model.get(i).equals(obj)) return i;
			
			return -1;
		}
	}
	
	
	/**
	 * A JPopupMenu holding a scrolling table and a panel with the optional checkbox and the OK and
	 * None buttons. The listener getters return this object, so it receives the combo's mouse and
	 * key events as well as events from the table, the menu and the buttons. The JList exists only
	 * for getList; the table does the actual selecting.
	 */
	private static class KeysChooserComboPopup implements ComboPopup, MouseListener,
			MouseMotionListener, KeyListener, PopupMenuListener, ActionListener,
			ListSelectionListener, ChangeListener {

		public KeysChooserComboPopup(KeysChooser keysChooser) {
			this.keysChooser = keysChooser;
			
			content = new JPopupMenu();
			content.setBorder(BorderFactory.createLineBorder(Color.black));
			content.addPopupMenuListener(this);
			list = new JList();
			// The model is created before the table and the renderer, because both take it.
			model = new KeysChooserModel(keysChooser.type);
			table = new JTable(model);
			table.getSelectionModel().addListSelectionListener(this);
			table.setDefaultRenderer(String.class, new KeysChooserRenderer(model));
			table.addKeyListener(this);
			
			if(keysChooser.type == KeyChooserType.ENCRYPT) table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			else table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			table.addMouseListener(this);
			TableColumnModel tcm = table.getColumnModel();
			tcm.getColumn(0).setPreferredWidth(200);
			tcm.getColumn(1).setPreferredWidth(166);
			// Initial fill; setupSelection refreshes again each time the popup opens.
			model.refresh();
			
			JScrollPane sp = new JScrollPane(table);
			sp.setBorder(BorderFactory.createLineBorder(Color.black));
			sp.getViewport().setBackground(SystemColor.window);
			
			GridBagLayout gbPanel0 = new GridBagLayout();
			GridBagConstraints gbcPanel0 = new GridBagConstraints();
			content.setLayout(gbPanel0);
			gbcPanel0.gridx = 0;
			gbcPanel0.gridy = 0;
			gbcPanel0.gridwidth = 1;
			gbcPanel0.gridheight = 1;
			gbcPanel0.fill = GridBagConstraints.BOTH;
			gbcPanel0.weightx = 1;
			gbcPanel0.weighty = 1;
			gbcPanel0.anchor = GridBagConstraints.CENTER;
			gbPanel0.setConstraints(sp, gbcPanel0);
			content.add(sp);
			
			JPanel p = new JPanel();
			p.setBorder(BorderFactory.createLineBorder(Color.black));
			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			p.setLayout(gbl);
			
			int row = 0;
			// 280 pixels of base height, plus 20 when the checkbox row is added, so ENCRYPT popups
			// are 300 high; the width stays 370.
			int height = 280;
			
			if(keysChooser.type == KeyChooserType.ENCRYPT) {
				compatibilityMode = new JCheckBox("Compatibility with PGP version 5 and 6");
				compatibilityMode.addChangeListener(this);
				
				// With the checkbox in row 0, the buttons move to row 1; without it they stay in
				// row 0.
				row = 1;
				height += 20;
				
				gbc.gridx = 0;
				gbc.gridy = 0;
				gbc.gridwidth = 1;
				gbc.gridheight = 1;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.weightx = 0.0D;
				gbc.weighty = 0.0D;
				gbc.insets.top = 3;
				gbc.insets.bottom = 3;
				gbc.anchor = GridBagConstraints.WEST;
				gbl.setConstraints(compatibilityMode, gbc);
				p.add(compatibilityMode);
			}
			
			JPanel pnButtons = new JPanel();
			pnButtons.setLayout(new GridLayout(1, 2, 5, 0));
			ok = new JButton("OK");
			pnButtons.add(ok);
			ok.addActionListener(this);
			none = new JButton("None");
			pnButtons.add(none);
			none.addActionListener(this);
			
			gbc.gridx = 0;
			gbc.gridy = row;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0.0D;
			gbc.weighty = 0.0D;
			gbc.insets.top = 5;
			gbc.insets.bottom = 5;
			gbc.anchor = GridBagConstraints.CENTER;
			gbl.setConstraints(pnButtons, gbc);
			p.add(pnButtons);
			
			gbcPanel0.gridx = 0;
			gbcPanel0.gridy = 1;
			gbcPanel0.gridwidth = 1;
			gbcPanel0.gridheight = 1;
			gbcPanel0.fill = GridBagConstraints.BOTH;
			gbcPanel0.weightx = 0.0;
			gbcPanel0.weighty = 0.0;
			gbcPanel0.anchor = GridBagConstraints.CENTER;
			gbPanel0.setConstraints(p, gbcPanel0);
			content.add(p);
			
			content.setPreferredSize(new Dimension(370, height));
		}
		
		
		public boolean getCompatibilityMode() {
			return compatibilityMode != null && compatibilityMode.isSelected();
		}
		
		public void setCompatibilityMode(boolean bMode) {
			if(compatibilityMode != null) compatibilityMode.setSelected(bMode);
		}
		
		/**
		 * Refreshes the rows, clears the table selection, then adds one interval per selectedKeys
		 * entry that still has a row; entries without a row are skipped.
		 */
		private void setupSelection() {
			model.refresh();
			int n = keysChooser.selectedKeys.size();
			table.clearSelection();
			for(int i = 0; i < n; i++) {
				KeyEntry elem = keysChooser.selectedKeys.get(i);
				int idx = model.getRowForEntry(elem);
				if(idx != -1) table.getSelectionModel().addSelectionInterval(idx, idx);
			}
		}

		/**
		 * Opens the popup unless it is visible or hideNext is set, and closes it otherwise.
		 * hideNext is set when the menu closed with the pointer inside, so the click that closed
		 * the menu doesn't reopen it at once. The flag is cleared on every call.
		 */
		private void togglePopup() {
			if(!isVisible() && !hideNext) {
				setupSelection();
				show();
				table.requestFocus();
			}
			else {
				hide();
			}
			
			hideNext = false;
		}
		
		
		@Override
		public void show() {
			// When the combo is disabled the menu stays hidden, but popupListener is still
			// notified.
			if(keysChooser.cbKeys.isEnabled()) content.show(keysChooser.cbKeys, 0, keysChooser.cbKeys.getHeight());
			
			if(keysChooser.popupListener != null) keysChooser.popupListener.popupVisible();
		}

		@Override
		public void hide() {
			content.setVisible(false);
		}

		@Override
		public boolean isVisible() {
			return content.isVisible();
		}

		@Override
		public JList getList() {
			return list;
		}

		@Override
		public MouseListener getMouseListener() {
			return this;
		}

		@Override
		public MouseMotionListener getMouseMotionListener() {
			return this;
		}

		@Override
		public KeyListener getKeyListener() {
			return this;
		}

		@Override
		public void uninstallingUI() {
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			
			// Clicks inside the table never toggle; only clicks on the combo do.
			if(e.getSource() == table) return;
			if(!SwingUtilities.isLeftMouseButton(e)) return;
			
			if(!keysChooser.isEnabled()) return;
			
			if(!keysChooser.cbKeys.isEditable()) keysChooser.cbKeys.getEditor().getEditorComponent().requestFocus();
			else keysChooser.requestFocus();
			
			
			togglePopup();
		}

		@Override
		public void mousePressed(MouseEvent e) {}

		@Override
		public void mouseReleased(MouseEvent e) {}

		/**
		 * This listener is attached to both the combo and the table, so mouseInside is true while
		 * the pointer is over either.
		 */
		@Override
		public void mouseEntered(MouseEvent e) {
			mouseInside = true;
		}

		@Override
		public void mouseExited(MouseEvent e) {
			mouseInside = false;
		}

		@Override
		public void mouseDragged(MouseEvent e) {}

		@Override
		public void mouseMoved(MouseEvent e) {}

		@Override
		public void keyTyped(KeyEvent e) {
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// Escape in the table closes the popup through togglePopup, which also clears
			// hideNext.
			if(e.getSource() == table) if(e.getKeyCode() == KeyEvent.VK_ESCAPE) togglePopup();
		}

		@Override
		public void keyReleased(KeyEvent e) {
			
			int keyCode = e.getKeyCode();
			// Key releases in the table are ignored; Space or Enter on the combo toggles the
			// popup.
			if(e.getSource() == table) return;
		
			if(keyCode == KeyEvent.VK_SPACE || keyCode == KeyEvent.VK_ENTER) {
				togglePopup();
			}
		}

		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		}

		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			// Records whether the pointer was over the combo when the menu closed; togglePopup
			// reads this.
			hideNext = mouseInside;
		}

		@Override
		public void popupMenuCanceled(PopupMenuEvent e) {
		}

		/**
		 * Handles both buttons. None first clears the table, so the new selection is empty. Either
		 * way selectedKeys becomes the selected rows, which are expanded into key rings for the
		 * combo text before the popup closes. Example: picking only group {A,B} gives two rings,
		 * so the combo shows "Multiple recipients" and a tooltip listing both.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			if(cmd.equals("None")) table.clearSelection();

			// Groups are kept here as group entries, so later changes to a group's members show up
			// through getSelectedKeyRings.
			keysChooser.selectedKeys.removeAllElements();
			int[] rows = table.getSelectedRows();
			for(int row : rows) keysChooser.selectedKeys.add(model.getEntryAt(row));
			
			Vector<KeyRing> keyRings = keysChooser.getSelectedKeyRings();
			
			keysChooser.cbKeys.removeAllItems();
			// The branch is chosen by the expanded ring count, not the row count: a group with one
			// member shows that member's user ID.
			if(keyRings.size() > 1) {
				keysChooser.cbKeys.removeAllItems();
				keysChooser.cbKeys.addItem(MULTIPLE_RECIPIENTS);
				keysChooser.cbKeys.setSelectedItem(MULTIPLE_RECIPIENTS);
				
				StringBuilder sb = new StringBuilder();
				Iterator<KeyRing> it = keyRings.iterator();
				sb.append("Encrypt for:\n");
				while(it.hasNext()) {
					KeyRing kr = it.next();
					sb.append("    ");
					sb.append(kr.getUserId());
					sb.append('\n');
				}
				keysChooser.cbKeys.setToolTipText(sb.toString());
			}
			else if(keyRings.size() == 1) {
				KeyRing kr = keyRings.get(0);
				keysChooser.cbKeys.addItem(kr.getUserId());
				keysChooser.cbKeys.setSelectedItem(kr.getUserId());
				if(keysChooser.type == KeyChooserType.ENCRYPT) keysChooser.cbKeys.setToolTipText("Encrypt for: " + kr.getUserId());
				else keysChooser.cbKeys.setToolTipText("Sign as: " + kr.getUserId());
			}
			else {
				keysChooser.cbKeys.addItem(NOT_SELECTED);
				keysChooser.cbKeys.setToolTipText(null);
			}
			
			togglePopup();
		}

		@Override
		public void valueChanged(ListSelectionEvent e) {
			// OK is enabled only while at least one row is selected; None stays enabled.
			ok.setEnabled(table.getSelectedRowCount() != 0);
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			// Only the checkbox registers this ChangeListener, so compatibilityMode is set
			// whenever this runs.
			if(keysChooser.popupListener != null) keysChooser.popupListener.protectCompatChanged(compatibilityMode.isSelected());
		}

		private JPopupMenu content;
		private JList list;
		/**
		 * Updated by mouseEntered and mouseExited and read when the menu hides.
		 */
		private boolean mouseInside;
		/**
		 * One-shot flag read and cleared by togglePopup.
		 */
		private boolean hideNext;
		private KeysChooserModel model;
		private JTable table;
		private KeysChooser keysChooser;
		private JButton ok;
		private JButton none;
		private JCheckBox compatibilityMode;
	}
}
