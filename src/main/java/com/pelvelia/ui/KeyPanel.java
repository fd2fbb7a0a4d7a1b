/*
 * Shows the key rings of a keystore in a sortable, single-selection table with a properties pane
 * beneath it, in either a browse mode or an import mode that is chosen before keys are first
 * loaded. setKeys builds the table model and layout on its first call and only refreshes the model
 * on later calls. Each selection change pushes the chosen ring and its certificates into the
 * KeyProperties pane. The right-click menu and the select buttons all come through
 * actionPerformed, and the delete and default-key actions work on the store returned by
 * PGPKeyStore.getInstance(). Callers embed the panel through $$$getRootComponent$$$ and wire the
 * OK and Cancel buttons themselves.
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
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class KeyPanel implements ActionListener, ListSelectionListener, MouseListener {
    private JTable tblKeyList;
    private JLabel lblImportMessage;
    private JPanel pnImportCommands;
    private JButton btnSelectAll;
    private JButton btnUnselectAll;
    private JButton btnAddKeys;
    private JButton btnCancel;
    private JScrollPane pnKeys;
    private KeyProperties pnKeyProperties;
    private JPanel content;
    private JSplitPane pnSplit;
    private KeyRingsTableModel keyRingsModel;
    /**
     * Fixed at the first setKeys call for the model, sort order and column widths, but also read
     * on every selection change and passed on to the properties pane.
     */
    private boolean importMode;
    /**
     * Read only when the context menu is first built, so it must be set before the first popup for
     * the default-key item to appear.
     */
    private boolean showSetDefaultKey;
    private JPopupMenu contextMenu;
    /**
     * Receives the menu's export event unchanged; when it is null, choosing the item shows a
     * warning instead.
     */
    private ActionListener exportAndSendListener;
    /**
     * True until the first setKeys call, which does the one-time setup; later calls only refresh
     * the model.
     */
    private boolean initOnSetKeys;

    public KeyPanel() {
        // The components must exist before the listeners below are attached to them. The Add and
        // Cancel buttons get no listener here; callers reach them through getOKButton and
        // getCancelButton.
        $$$setupUI$$$();
        btnSelectAll.addActionListener(this);
        btnUnselectAll.addActionListener(this);
        tblKeyList.addMouseListener(this);
        initOnSetKeys = true;
    }

    public JButton getOKButton() {
        return btnAddKeys;
    }

    public JButton getCancelButton() {
        return btnCancel;
    }

    public void setExportAndSendListener(ActionListener listener) {
        exportAndSendListener = listener;
    }

    /**
     * Builds the popup once and keeps it, so changing showSetDefaultKey afterwards does not alter
     * an existing menu. Both items send their commands back to actionPerformed.
     */
    private JPopupMenu getContextMenu() {
        if (contextMenu == null) {
            contextMenu = new JPopupMenu();
            JMenuItem item = new JMenuItem("Export and send");
            item.setActionCommand("export_and_send");
            item.addActionListener(this);
            contextMenu.add(item);
            if (showSetDefaultKey) {
                item = new JMenuItem("Set as default key");
                item.setActionCommand("set_default");
                item.addActionListener(this);
                contextMenu.add(item);
            }
        }
        return contextMenu;
    }

    /**
     * Returns true only when a row is selected and the user answers Yes; it returns false with no
     * selection or on No. The view row is mapped to a model row because sorting reorders the view.
     */
    public boolean deleteSelectedKey() {
        int row = tblKeyList.getSelectedRow();
        if (row == -1) {
            return false;
        }

        KeyRing kr = keyRingsModel.getKeyRing(tblKeyList.convertRowIndexToModel(row));
        StringBuffer sb = new StringBuffer();
        sb.append("Delete key \"");
        sb.append(kr.getUserId());
        sb.append("\"?");
        int nRes = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(content), sb.toString(), "Delete key",
                JOptionPane.YES_NO_OPTION);
        if (nRes == JOptionPane.YES_OPTION) {
            PGPKeyStore.getInstance().deleteKeyRing(kr);
            return true;
        }
        return false;
    }

    public void setUseSetDefaultKey(boolean useSetDefaultKey) {
        showSetDefaultKey = useSetDefaultKey;
    }

    /**
     * Must be called before the first setKeys, which reads it to build the model and layout.
     */
    public void setImportMode(boolean importMode) {
        this.importMode = importMode;
    }

    public void setKeys(Enumeration<KeyRing> keys) {
        if (initOnSetKeys) {
            initOnSetKeys = false;
            // The select buttons, Add, Cancel and the instruction label are shown only in import
            // mode.
            pnImportCommands.setVisible(importMode);
            lblImportMessage.setVisible(importMode);
            // The selection listener is added only on this first pass, so repeated setKeys calls
            // do not stack listeners.
            tblKeyList.getSelectionModel().addListSelectionListener(this);
            keyRingsModel = new KeyRingsTableModel(importMode, keys);
            tblKeyList.setModel(keyRingsModel);
            // With automatic row sorting, view indexes differ from model indexes, which is why
            // every lookup in this class goes through convertRowIndexToModel.
            tblKeyList.setAutoCreateRowSorter(true);
            ArrayList<RowSorter.SortKey> sortKeys = new ArrayList<>(1);
            // The initial sort is ascending on column 2 in import mode and on column 1 otherwise;
            // in import mode column 1 is also pinned to 40 pixels below.
            if (importMode) {
                sortKeys.add(new RowSorter.SortKey(2, SortOrder.ASCENDING));
            } else {
                sortKeys.add(new RowSorter.SortKey(1, SortOrder.ASCENDING));
            }
            tblKeyList.getRowSorter().setSortKeys(sortKeys);
            tblKeyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            TableColumnModel tcm = tblKeyList.getColumnModel();
            // Column 0 is locked at 20 pixels wide and cannot be resized.
            TableColumn tc = tcm.getColumn(0);
            tc.setResizable(false);
            tc.setMaxWidth(20);
            tc.setMinWidth(20);
            if (importMode) {
                tc = tcm.getColumn(1);
                tc.setResizable(false);
                tc.setMaxWidth(40);
                tc.setMinWidth(40);
            }
            pnKeys.getViewport().setBackground(SystemColor.window);
            // The properties pane stays hidden until valueChanged sees a selected row.
            pnKeyProperties.setVisible(false);
            if (!importMode) {
                // Only in browse mode, cells of String-typed columns are drawn in bold when their
                // row holds the default key.
                tblKeyList.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
                    private Font boldFont;

                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                            boolean hasFocus, int row, int column) {
                        Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                                column);
                        // The renderer is given a view row, so it is converted before the model is
                        // asked whether that ring is the default key.
                        if (keyRingsModel.getKeyRing(tblKeyList.convertRowIndexToModel(row)).isDefaultKey()) {
                            JLabel lbl = (JLabel) comp;
                            // The bold font is derived once, from the first label seen, and reused
                            // for later cells.
                            if (boldFont == null) {
                                boldFont = lbl.getFont().deriveFont(Font.BOLD);
                            }
                            lbl.setFont(boldFont);
                        }
                        return comp;
                    }
                });
            }
        } else {
            // Later calls reuse the existing model, so changing importMode after the first call
            // does not rebuild columns or sorting.
            keyRingsModel.refresh(keys);
        }
        // Selecting the first view row fires valueChanged, which fills and shows the properties
        // pane; an empty list leaves the pane hidden.
        if (tblKeyList.getRowCount() > 0) {
            tblKeyList.addRowSelectionInterval(0, 0);
        }
    }

    /**
     * Returns the ring for the selected view row, or null when nothing is selected.
     */
    public KeyRing getSelectedKeySet() {
        int idx = tblKeyList.getSelectedRow();
        if (idx == -1) {
            return null;
        }
        return keyRingsModel.getKeyRing(tblKeyList.convertRowIndexToModel(idx));
    }

    /**
     * Delegates to the model, so setKeys must have run first; keyRingsModel is null until then.
     */
    public Vector<KeyRing> getSelectedKeysForImport() {
        return keyRingsModel.getSelectedKeys();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A command that matches none of the branches is ignored.
        String cmd = e.getActionCommand();
        if (cmd.equals("selectall")) {
            keyRingsModel.selectAll(true);
        } else if (cmd.equals("unselectall")) {
            keyRingsModel.selectAll(false);
        } else if (cmd.equals("set_default")) {
            setDefaultKey();
        } else if (cmd.equals("export_and_send")) {
            if (exportAndSendListener != null) {
                // The menu's event is passed on as it is.
                exportAndSendListener.actionPerformed(e);
            } else {
                JOptionPane.showMessageDialog(content, "Operation not available for selected key.", "Warning",
                        JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Records the selected ring's key id as the default and saves the store; with no selection it
     * shows an error and changes nothing. If the save fails, an error is shown, but
     * setDefaultKeyId has already been called.
     */
    public void setDefaultKey() {
        int crtSel = tblKeyList.getSelectedRow();
        if (crtSel == -1) {
            JOptionPane.showMessageDialog(content, "Select a key first.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        KeyRing kr = keyRingsModel.getKeyRing(tblKeyList.convertRowIndexToModel(crtSel));
        PGPKeyStore keyStore = PGPKeyStore.getInstance();
        keyStore.setDefaultKeyId(kr.getKeyId());
        try {
            keyStore.save();
        } catch (PGPKeyStoreException e) {
            JOptionPane.showMessageDialog(content, "Failed to save keystore.", "Error", JOptionPane.ERROR_MESSAGE);
        }
        // The repaint makes the bold renderer check isDefaultKey again on every visible row.
        tblKeyList.repaint();
    }

    // ///////////////// Implementation of ListSelectionListener

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skips the in-between events of a drag and any event from another selection model.
        if (e.getValueIsAdjusting() || e.getSource() != tblKeyList.getSelectionModel()) {
            return;
        }
        int row = tblKeyList.getSelectedRow();
        // getSelectedRow gives -1 when nothing is selected, and then the pane is hidden.
        if (row < 0) {
            pnKeyProperties.setVisible(false);
        } else {
            row = tblKeyList.convertRowIndexToModel(row);
            // The pane gets the model row's ring and certificates, with the table model itself as
            // its KeyRingResolver.
            pnKeyProperties.setKey(importMode, keyRingsModel.getKeyRing(row), keyRingsModel.getCertificates(row),
                    keyRingsModel);
            // The divider is reset to 140 only when the pane goes from hidden to shown, so a
            // divider the user has moved stays where it is while the selection changes.
            if (!pnKeyProperties.isVisible()) {
                pnSplit.setDividerLocation(140);
                pnKeyProperties.setVisible(true);
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent evt) {
    }

    @Override
    public void mousePressed(MouseEvent evt) {
        mouseReleased(evt);
    }

    @Override
    public void mouseReleased(MouseEvent evt) {
        // Popup triggers are checked on press and on release, as platforms differ. The row under
        // the cursor is selected first, so the menu actions work on the row that was clicked.
        if (evt.isPopupTrigger()) {
            int crtRow = tblKeyList.rowAtPoint(evt.getPoint());
            // A click below the last row gives -1, and no menu is shown.
            if (crtRow != -1) {
                tblKeyList.clearSelection();
                // Clearing first leaves exactly one row selected, and that change updates the
                // properties pane before the menu appears.
                tblKeyList.getSelectionModel().addSelectionInterval(crtRow, crtRow);
                getContextMenu().show(tblKeyList, evt.getX(), evt.getY());
            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent evt) {
    }

    @Override
    public void mouseExited(MouseEvent evt) {
    }

    /**
     * Creates and lays out the form's components.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        content = new JPanel();
        // The root has two rows: the import message in row 0 and the split pane, with a 200 by 200
        // preferred size, in row 1.
        content.setLayout(new GridLayoutManager(2, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        pnSplit = new JSplitPane();
        pnSplit.setFocusable(false);
        // A resize weight of 1.0 gives all extra height to the key list on top when the window
        // grows.
        pnSplit.setResizeWeight(1.0);
        // The key list is on top and the properties are below.
        pnSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
        pnSplit.setDividerLocation(140);
        content.add(pnSplit, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null,
                new Dimension(200, 200), null));
        pnSplit.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null,
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.setBackground(UIManager.getColor("Panel.background"));
        pnSplit.setLeftComponent(panel1);
        pnKeys = new JScrollPane();
        pnKeys.setBackground(UIManager.getColor("window"));
        pnKeys.setVisible(true);
        pnKeys.setOpaque(true);
        panel1.add(pnKeys, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        tblKeyList = new JTable();
        tblKeyList.setOpaque(false);
        tblKeyList.setFillsViewportHeight(false);
        tblKeyList.setFocusable(false);
        pnKeys.setViewportView(tblKeyList);
        pnImportCommands = new JPanel();
        // Five columns hold Select all, Unselect all, Add key(s), a growing spacer at column 3 and
        // then Cancel, so Cancel is pushed to the right edge.
        pnImportCommands.setLayout(new GridLayoutManager(1, 5, new Insets(5, 5, 5, 5), -1, -1, false, false));
        panel1.add(pnImportCommands, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        btnSelectAll = new JButton();
        btnSelectAll.setActionCommand("selectall");
        btnSelectAll.setText("Select all");
        pnImportCommands.add(btnSelectAll, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK
                        | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));
        final Spacer spacer1 = new Spacer();
        pnImportCommands.add(spacer1, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW
                        | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        btnUnselectAll = new JButton();
        btnUnselectAll.setActionCommand("unselectall");
        btnUnselectAll.setText("Unselect all");
        pnImportCommands.add(btnUnselectAll, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK
                        | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));
        // Add and Cancel get no action command or listener here; callers attach their own through
        // the getters.
        btnAddKeys = new JButton();
        btnAddKeys.setText("Add key(s)");
        pnImportCommands.add(btnAddKeys, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK
                        | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));
        btnCancel = new JButton();
        btnCancel.setText("Cancel");
        pnImportCommands.add(btnCancel, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK
                        | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));
        // The properties pane fills the bottom half of the split; KeyProperties.setVisible toggles
        // its root component.
        pnKeyProperties = new KeyProperties();
        pnSplit.setRightComponent(pnKeyProperties.$$$getRootComponent$$$());
        lblImportMessage = new JLabel();
        lblImportMessage.setText("Please select the keys you wish to add to the keystore");
        content.add(lblImportMessage, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null,
                null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return content;
    }
}
