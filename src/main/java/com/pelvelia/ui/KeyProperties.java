/*
 * Displays one key ring's notes and the certificates that certify it, and lets the user edit and
 * save the note or open a certificate's details. setKey loads a ring, its certificates and a
 * resolver, and it must run before Save or Cancel, because both read the keyRing field it sets.
 * The notes area stays read-only until Edit. Save writes the text into the ring and saves the
 * store from PGPKeyStore.getInstance(), while Cancel reloads the ring's note. The class is not
 * itself a component: callers embed $$$getRootComponent$$$ and show or hide it through setVisible.
 */
package com.pelvelia.ui;

import com.pelvelia.keystore.CertificateModel;
import com.pelvelia.keystore.KeyRing;
import com.pelvelia.keystore.KeyRingResolver;
import com.pelvelia.keystore.PGPCertificateTableModel;
import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.keystore.PGPKeyStoreException;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class KeyProperties implements ActionListener {

    private JPanel pnNotes;
    private JTextArea txtNotes;
    private JButton saveButton;
    private JButton editButton;
    private JButton cancelButton;
    private JScrollPane pnCertificates;
    private JTable tblCertificates;
    private JButton btnAdvanced;
    private JPanel content;
    private PGPCertificateTableModel certificatesModel;
    /**
     * Passed through to the certificate dialog that Advanced opens.
     */
    private KeyRingResolver keyResolver;
    private KeyRing keyRing;
    /**
     * True in import mode, where the notes are hidden; it is also passed on to the certificate
     * dialog.
     */
    private boolean bImport;

    public KeyProperties() {
        // The components must exist before the listeners below are attached; all four buttons are
        // told apart in actionPerformed by their action commands.
        $$$setupUI$$$();
        pnCertificates.getViewport().setBackground(SystemColor.window);
        btnAdvanced.addActionListener(this);
        saveButton.addActionListener(this);
        editButton.addActionListener(this);
        cancelButton.addActionListener(this);
    }

    /**
     * Shows or hides the root panel, so KeyPanel can toggle this pane as if it were a component.
     */
    public void setVisible(boolean visible) {
        content.setVisible(visible);
    }

    public boolean isVisible() {
        return content.isVisible();
    }

    /**
     * Replaces all shown state with that of a new ring, and may be called again and again as the
     * selection changes.
     */
    public void setKey(boolean bImport, KeyRing keyRing, Vector<CertificateModel> certificates,
            KeyRingResolver keyResolver) {
        this.keyResolver = keyResolver;
        this.bImport = bImport;
        this.keyRing = keyRing;
        // Notes are shown and loaded only outside import mode; in import mode the panel is hidden
        // and txtNotes keeps whatever text it had.
        if (!bImport) {
            pnNotes.setVisible(true);
            txtNotes.setText(keyRing.getNote());
        } else {
            pnNotes.setVisible(false);
        }

        Border border = content.getBorder();
        // The root border set in $$$setupUI$$$ is titled, so its title is rewritten; a user id u1
        // gives 'u1' key properties.
        if (border instanceof TitledBorder) {
            StringBuilder sb = new StringBuilder();
            sb.append('\'');
            sb.append(keyRing.getUserId());
            sb.append("' key properties");
            ((TitledBorder) border).setTitle(sb.toString());
            content.repaint();
        }
        // A new model is made on each call, and setModel rebuilds the table's columns, so the
        // widths below have to be set again after it every time.
        certificatesModel = new PGPCertificateTableModel(certificates);
        tblCertificates.setModel(certificatesModel);
        TableColumnModel tcm = tblCertificates.getColumnModel();
        // Column 0 is fixed at 20 pixels and column 1 at 50, and the table starts sorted ascending
        // on column 1.
        TableColumn tc = tcm.getColumn(0);
        tc.setResizable(false);
        tc.setMaxWidth(20);
        tc.setMinWidth(20);
        tc = tcm.getColumn(1);
        tc.setMaxWidth(50);
        tc.setMinWidth(50);
        tblCertificates.setAutoCreateRowSorter(true);
        ArrayList<RowSorter.SortKey> sortKeys = new ArrayList<>(1);
        sortKeys.add(new RowSorter.SortKey(1, SortOrder.ASCENDING));
        tblCertificates.getRowSorter().setSortKeys(sortKeys);
        // Selects the first certificate, if any, so Advanced has a target.
        if (tblCertificates.getRowCount() > 0)
            tblCertificates.addRowSelectionInterval(0, 0);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        // Advanced does nothing when no certificate is selected; the view row is converted because
        // the table is sorted.
        if (cmd.equals("advanced")) {
            int row = tblCertificates.getSelectedRow();
            if (row >= 0) {
                row = tblCertificates.convertRowIndexToModel(row);
                CertificatePropertiesDlg certProps = new CertificatePropertiesDlg(SwingUtilities.getWindowAncestor(content),
                        certificatesModel.getCertificateModel(row), keyResolver, bImport);
                certProps.setVisible(true);
            }
        } else if (cmd.equals("edit")) {
            // Edit only unlocks the text area; nothing is written to the ring until Save.
            txtNotes.setEditable(true);
            txtNotes.requestFocus();
        } else if (cmd.equals("save")) {
            PGPKeyStore keyStore = PGPKeyStore.getInstance();
            // The note is set on the ring before the store is saved, so after a failed save the
            // ring still holds the new text, and Cancel will show that text.
            keyRing.setNote(txtNotes.getText());
            txtNotes.setEditable(false);
            try {
                keyStore.save();
            } catch (PGPKeyStoreException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(content, "Failed to save changes to the keystore.", "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        } else if (cmd.endsWith("cancel_edit")) {
            // Cancel drops unsaved edits by reloading the ring's note, then locks the area again.
            txtNotes.setText(keyRing.getNote());
            txtNotes.setEditable(false);
        }

    }

    /**
     * Creates and lays out the form's components.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        content = new JPanel();
        // Four rows by two columns: notes across row 0, the caption in row 1, certificates across
        // row 2, and in row 3 a spacer that pushes Advanced to the right.
        content.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // setKey replaces this placeholder title with one built from the ring's user id.
        content.setBorder(BorderFactory.createTitledBorder(null, "key properties", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        pnNotes = new JPanel();
        // The text area spans all three rows of column 0, with Edit, Save and Cancel stacked in
        // column 1.
        pnNotes.setLayout(new GridLayoutManager(3, 2, new Insets(3, 3, 3, 3), -1, -1, false, false));
        content.add(pnNotes, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        pnNotes.setBorder(BorderFactory.createTitledBorder(null, "Notes", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        final JScrollPane scrollPane1 = new JScrollPane();
        pnNotes.add(scrollPane1, new GridConstraints(0, 0, 3, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW
                        | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW
                        | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        txtNotes = new JTextArea();
        // Starts read-only; only the edit command unlocks it.
        txtNotes.setEditable(false);
        txtNotes.setEnabled(true);
        scrollPane1.setViewportView(txtNotes);
        saveButton = new JButton();
        saveButton.setText("Save");
        saveButton.setActionCommand("save");
        pnNotes.add(saveButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK
                        | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));
        editButton = new JButton();
        editButton.setText("Edit");
        editButton.setActionCommand("edit");
        pnNotes.add(editButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK
                        | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));
        cancelButton = new JButton();
        cancelButton.setText("Cancel");
        cancelButton.setActionCommand("cancel_edit");
        pnNotes.add(cancelButton, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK
                        | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));
        final JLabel label1 = new JLabel();
        label1.setText("This user name/key is certified by the following certificates");
        content.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        pnCertificates = new JScrollPane();
        content.add(pnCertificates, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW
                        | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW
                        | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        tblCertificates = new JTable();
        tblCertificates.setFocusable(false);
        pnCertificates.setViewportView(tblCertificates);
        final Spacer spacer1 = new Spacer();
        content.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        btnAdvanced = new JButton();
        btnAdvanced.setText("Advanced");
        btnAdvanced.setActionCommand("advanced");
        content.add(btnAdvanced, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return content;
    }
}
