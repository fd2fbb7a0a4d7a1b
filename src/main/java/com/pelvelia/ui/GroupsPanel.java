/*
 * Shows the key store's groups as a tree of group names with their keys as children, next to a
 * sortable table of encryption keys, and lets the user add or remove groups and group members.
 * loadGroups builds both the tree model and the table model and must run before any button is used
 * or the tree is drawn, because the action handlers and the cell renderer use the fields it sets.
 * Each action first changes the tree model and the name-to-key-id map in step, then saves the
 * singleton key store. Tree depth decides the node's kind: path count 2 is a group and more than 2
 * is a key.
 */
package com.pelvelia.ui;

import com.pelvelia.keystore.KeyRing;
import com.pelvelia.keystore.KeyRingsTableModel;
import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.keystore.PGPKeyStoreException;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Panel that allows the user to manage key groups.
 * User interface here is used to create and delete groups, assign or unassign keys to each group.
 *
 */
public class GroupsPanel implements ActionListener {
	private JButton btnAddGroup;
	private JButton btnRemoveGroup;
	private JButton btnAddKeys;
	private JButton btnRemoveKeys;
	private JPanel content;
	private JTree treeGroups;
	private JTable tblKeys;

	private DefaultMutableTreeNode groupsRoot;
	private DefaultTreeModel groupsModel;
	private KeyRingsTableModel keysModel;

	/**
	 * Group name to the ids of its member keys; the actions keep this map matching the children of
	 * the tree's group nodes.
	 */
	private Hashtable<String, Vector<Long>> groups;

	/**
	 * Builds the widgets first, so the buttons exist before this object registers as their shared
	 * listener.
	 */
	public GroupsPanel() {
		$$$setupUI$$$();
		btnAddGroup.addActionListener(this);
		btnAddKeys.addActionListener(this);
		btnRemoveKeys.addActionListener(this);
		btnRemoveGroup.addActionListener(this);

		treeGroups.setShowsRootHandles(true);
		treeGroups.setRootVisible(false);

		/**
		 * use a cell renderer in order to highlight the group's names (first level elements)
		 */
		treeGroups.setCellRenderer(new DefaultTreeCellRenderer() {
			private Font boldFont, normalFont;

			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				JLabel lbl = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				if (normalFont == null)
					normalFont = lbl.getFont();
				// Path length 1 is the hidden root and 2 is a group, so group names are bold and
				// key nodes (length 3) use the label's first font; both fonts are cached on first
				// use.
				if (groupsModel.getPathToRoot((TreeNode) value).length <= 2) {
					if (boldFont == null)
						boldFont = lbl.getFont().deriveFont(Font.BOLD);
					lbl.setFont(boldFont);
				} else
					lbl.setFont(normalFont);
				lbl.setIcon(null);
				return lbl;
			}
		});
	}

	/**
	 * load groups from the key store
	 */
	public void loadGroups() {
		// Replaces any earlier tree model, so calling this again rebuilds the tree from the store.
		groupsRoot = new DefaultMutableTreeNode("Available groups", true);
		groupsModel = new DefaultTreeModel(groupsRoot);
		PGPKeyStore keyStore = PGPKeyStore.getInstance();
		groups = keyStore.getGroups();

		Enumeration<String> ge = groups.keys();
		Enumeration<Vector<Long>> gk = groups.elements();
		// Each group name is paired with its key vector by advancing both enumerations together.
		while (ge.hasMoreElements()) {
			String grpName = ge.nextElement();
			Vector<Long> grpKeys = gk.nextElement();

			DefaultMutableTreeNode crtNode = new DefaultMutableTreeNode(grpName);
			// Groups go in at their sorted position, so the tree lists names in order no matter
			// the map's order.
			groupsModel.insertNodeInto(crtNode, groupsRoot, getInsertIndex(groupsRoot, grpName));

			Iterator<Long> it = grpKeys.iterator();
			while (it.hasNext()) {
				long keyId = it.next();
				KeyRing kr = keyStore.findKeyRing(keyId);
				// An id with no matching key ring is dropped from the group's vector and gets no
				// tree node.
				if (kr == null) {
					it.remove();
					continue;
				}
				// now insert key to the correct position
				groupsModel.insertNodeInto(new DefaultMutableTreeNode(kr), crtNode, getInsertIndex(crtNode, kr));
			}
		}
		treeGroups.setModel(groupsModel);

		// now go to the key store and get all encryption keys
		keysModel = new KeyRingsTableModel(false, keyStore.getEncryptionKeys());
		tblKeys.setModel(keysModel);

		// set table sort
		tblKeys.setAutoCreateRowSorter(true);
		ArrayList<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>(1);
		sortKeys.add(new RowSorter.SortKey(1, SortOrder.ASCENDING));
		tblKeys.getRowSorter().setSortKeys(sortKeys);

		// prepare table columns
		TableColumnModel tcm = tblKeys.getColumnModel();
		TableColumn tc = tcm.getColumn(0);
		tc.setResizable(false);
		// Min and max widths of 20 with resizing off pin column 0 to exactly 20 pixels.
		tc.setMaxWidth(20);
		tc.setMinWidth(20);
	}

	/**
	 * finds the position in the parent for the given child
	 *
	 * @param node  the container
	 * @param toInsert    the child to be inserted
	 * @return    index in the container
	 */
	private static int getInsertIndex(DefaultMutableTreeNode node, Object toInsert) {
		int crtPos = 0;
		Enumeration e = node.children();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode) e.nextElement();
			if (((Comparable) tn.getUserObject()).compareTo(toInsert) > 0)
				break;
			crtPos++;
		}
		return crtPos;
	}

	public void actionPerformed(ActionEvent e) {
		// Commands match those set on the buttons in $$$setupUI$$$; any other command is ignored.
		String cmd = e.getActionCommand();
		if (cmd.equals("add_group")) addGroup();
		else if (cmd.equals("add_keys")) addKeys();
		else if (cmd.equals("remove_keys")) removeKeys();
		else if (cmd.equals("remove_group")) removeGroup();
	}

	/**
	 * user pressed the "Remove group" button or icon
	 */
	private void removeGroup() {
		TreePath[] sel = treeGroups.getSelectionPaths();
		boolean bWarn = true;
		if (sel != null) {
			for (TreePath aSel : sel) {
				Object node = aSel.getLastPathComponent();
				// Only group nodes (path count 2) are removed; selected keys are skipped, and the
				// group's entry in the map is dropped with its node.
				if (groupsRoot != node && aSel.getPathCount() <= 2) {
					groupsModel.removeNodeFromParent((MutableTreeNode) node);
					bWarn = false;
					groups.remove((String) ((DefaultMutableTreeNode) node).getUserObject());
				}
			}
		}
		// The error is shown only when no selected path was a group, and the store is saved only
		// when something was removed.
		if (bWarn) {
			JOptionPane.showMessageDialog(content, "Select one or more groups and try again.", "Remove group", JOptionPane.ERROR_MESSAGE);
		} else {
			saveKeystore();
		}
	}

	/**
	 * user pressed the "Remove key(s) from selected group(s)" button or icon
	 */
	private void removeKeys() {
		TreePath[] sel = treeGroups.getSelectionPaths();
		boolean bWarn = true;
		if (sel != null) {
			for (TreePath aSel : sel) {
				Object node = aSel.getLastPathComponent();
				// Only key nodes (path count above 2) are acted on; a selection holding only
				// groups ends in the warning below.
				if (node != groupsRoot) {
					// values can be selected only inside a group
					int n = aSel.getPathCount();
					if (n > 2) {
						// the parent node holds the group's name
						DefaultMutableTreeNode parent = (DefaultMutableTreeNode) aSel.getPathComponent(n - 2);
						Vector<Long> v = groups.get((String) parent.getUserObject());
						v.remove(((KeyRing) ((DefaultMutableTreeNode) node).getUserObject()).getKeyId());
						groupsModel.removeNodeFromParent((MutableTreeNode) node);
						bWarn = false;
					}
				}
			}
		}
		if (bWarn) {
			JOptionPane.showMessageDialog(content, "Select one or more key(s) from one or more group(s) and try again.", "Remove key(s) from group(s)", JOptionPane.WARNING_MESSAGE);
		} else {
			saveKeystore();
		}
	}

	/**
	 * user has pressed the "add key(s) to selected group" button or icon
	 */
	private void addKeys() {
		// These are view row indices; they are mapped to model rows below because the table is
		// sorted.
		int[] sel = tblKeys.getSelectedRows();
		if (sel.length == 0) {
			JOptionPane.showMessageDialog(content, "Select one or more keys and try again.", "Add key(s) to group(s)", JOptionPane.ERROR_MESSAGE);
			return;
		}
		/* the selected group */
		TreePath[] selPaths = treeGroups.getSelectionPaths();
		Vector<TreePath> selGroups = new Vector<TreePath>();
		if (selPaths != null) {
			for (TreePath selPath : selPaths) {
				// Exactly two path elements means a group node; selected keys and the root are
				// ignored.
				if (selPath.getLastPathComponent() != groupsRoot && selPath.getPathCount() == 2) {
					// keys can be added only into groups
					selGroups.add(selPath);
				}
			}
		}
		if (selGroups.size() == 0) {
			JOptionPane.showMessageDialog(content, "Select one or more groups and try again.", "Add key(s) to group(s)", JOptionPane.ERROR_MESSAGE);
			return;
		}
		boolean bWarn = true;
		for (TreePath tp : selGroups) {
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode) tp.getLastPathComponent();
			Vector<Long> grpKeys = groups.get((String) tn.getUserObject());
			for (int aSel : sel) {
				KeyRing kr = keysModel.getKeyRing(tblKeys.convertRowIndexToModel(aSel));
				// Duplicates are checked by key id against the group's current children. Example:
				// two selected keys and one group that already holds the first key adds only the
				// second and then saves.
				if (!existsInGroup(tn, kr)) {
					// if key does not exist in this group, add it
					groupsModel.insertNodeInto(new DefaultMutableTreeNode(kr), tn, getInsertIndex(tn, kr));
					grpKeys.add(kr.getKeyId());
					bWarn = false;
				}
			}
		}
		// The warning appears only when every selected key was already in every selected group.
		if (bWarn) {
			JOptionPane.showMessageDialog(content, "Selected key(s) already exists in selected group(s)", "Warning", JOptionPane.WARNING_MESSAGE);
		} else {
			saveKeystore();
		}
	}

	/**
	 * save the keystore
	 */
	private void saveKeystore() {
		// Saves the singleton store after each change; a failure only shows a dialog and leaves
		// the tree and map changes in place.
		try {
			PGPKeyStore.getInstance().save();
		} catch (PGPKeyStoreException e) {
			JOptionPane.showMessageDialog(content, "Failed to save keystore.", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * check if a specified key exists in a given group
	 *
	 * @param grp    the group
	 * @param kr    the key
	 * @return    true if the key exists in the given group
	 */
	private boolean existsInGroup(MutableTreeNode grp, KeyRing kr) {
		long keyId = kr.getKeyId();
		Enumeration e = grp.children();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode) e.nextElement();
			if (((KeyRing) tn.getUserObject()).getKeyId() == keyId)
				return true;
		}
		return false;
	}

	/**
	 * user want to add a new group
	 */
	private void addGroup() {
		AddGroupDlg addGroupDlg = new AddGroupDlg(SwingUtilities.getWindowAncestor(content));
		addGroupDlg.setVisible(true);
		// A null name ends the action without changing anything.
		String groupName = addGroupDlg.getGroupName();
		if (groupName == null)
			return;
		if (groupExists(groupName)) {
			JOptionPane.showMessageDialog(content, "Group \"" + groupName + "\" already exists.", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		DefaultMutableTreeNode g = new DefaultMutableTreeNode(groupName);
		// The map entry starts with an empty key vector so addKeys can append ids to it.
		groups.put(groupName, new Vector<Long>());
		groupsModel.insertNodeInto(g, groupsRoot, getInsertIndex(groupsRoot, groupName));
		TreePath rp = new TreePath(groupsModel.getPathToRoot(groupsRoot));
		// Expanding the hidden root makes the new group visible in the tree.
		if (!treeGroups.isExpanded(rp))
			treeGroups.expandPath(rp);
		saveKeystore();
	}

	/**
	 * checks if the group already exists
	 *
	 * @param name    the name of the group
	 * @return    true if the group already exists
	 */
	private boolean groupExists(String name) {
		// Looks only at the tree's group nodes, using an exact, case-sensitive equals on the name.
		Enumeration e = groupsRoot.children();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode) e.nextElement();
			if (tn.getUserObject().equals(name)) {
				return true;
			}
		}
		return false;
	}

	private void $$$setupUI$$$() {
		content = new JPanel();
		// Three-by-three grid: labels in row 0; tree, key buttons and table in row 1; group
		// buttons in row 2 under the tree.
		content.setLayout(new GridLayoutManager(3, 3, new Insets(5, 5, 5, 5), -1, -1, false, false));
		JPanel groupButtonsPanel = new JPanel();
		groupButtonsPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
		content.add(groupButtonsPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(241, 27), null));
		btnAddGroup = new JButton();
		btnAddGroup.setText("Add group");
		// Each action command here must match a string tested in actionPerformed.
		btnAddGroup.setActionCommand("add_group");
		groupButtonsPanel.add(btnAddGroup, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		Spacer groupButtonsSpacer = new Spacer();
		groupButtonsPanel.add(groupButtonsSpacer, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		btnRemoveGroup = new JButton();
		btnRemoveGroup.setText("Remove group(s)");
		btnRemoveGroup.setActionCommand("remove_group");
		groupButtonsPanel.add(btnRemoveGroup, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		JPanel keyButtonsPanel = new JPanel();
		keyButtonsPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		content.add(keyButtonsPanel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		btnAddKeys = new JButton();
		btnAddKeys.setIcon(new ImageIcon(getClass().getResource("/images/Back16.gif")));
		btnAddKeys.setText("");
		btnAddKeys.setActionCommand("add_keys");
		keyButtonsPanel.add(btnAddKeys, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		btnRemoveKeys = new JButton();
		btnRemoveKeys.setIcon(new ImageIcon(getClass().getResource("/images/Forward16.gif")));
		btnRemoveKeys.setText("");
		btnRemoveKeys.setActionCommand("remove_keys");
		keyButtonsPanel.add(btnRemoveKeys, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		Spacer bottomSpacer = new Spacer();
		keyButtonsPanel.add(bottomSpacer, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		Spacer topSpacer = new Spacer();
		keyButtonsPanel.add(topSpacer, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JLabel groupsLabel = new JLabel();
		groupsLabel.setText("Groups:");
		groupsLabel.setDisplayedMnemonic('G');
		groupsLabel.setDisplayedMnemonicIndex(0);
		content.add(groupsLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(241, 14), null));
		final JLabel keysLabel = new JLabel();
		keysLabel.setText("Keys:");
		keysLabel.setDisplayedMnemonic('K');
		keysLabel.setDisplayedMnemonicIndex(0);
		content.add(keysLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		JScrollPane groupsScrollPane = new JScrollPane();
		content.add(groupsScrollPane, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		treeGroups = new JTree();
		groupsScrollPane.setViewportView(treeGroups);
		JScrollPane keysScrollPane = new JScrollPane();
		content.add(keysScrollPane, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		tblKeys = new JTable();
		tblKeys.setPreferredScrollableViewportSize(new Dimension(250, 200));
		keysScrollPane.setViewportView(tblKeys);
		// Each label's mnemonic moves focus to the scroll pane it labels.
		groupsLabel.setLabelFor(groupsScrollPane);
		keysLabel.setLabelFor(keysScrollPane);
	}

	/**
	 * Gives the assembled panel to the code that embeds it.
	 */
	public JComponent $$$getRootComponent$$$() {
		return content;
	}
}
