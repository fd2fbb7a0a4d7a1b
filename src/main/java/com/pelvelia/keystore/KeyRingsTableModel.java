/*
 * Shows a list of key rings as a Swing table, one KeyRingModel per row, in two layouts: a normal
 * view with status icon, name and email, and an import view that adds an editable "Add" checkbox
 * column bound to each row's selection. It also acts as a key ring resolver that searches its own
 * rows before the global key store, and in import mode gives itself to each row so certificate
 * lookups can find rings being imported. refresh replaces all rows and notifies listeners;
 * getSelectedKeys collects the rings of selected rows.
 */
package com.pelvelia.keystore;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

public class KeyRingsTableModel extends AbstractTableModel
    implements KeyRingResolver {

  private final static String[] COLUMN_NAMES = {"", "Name", "Email"};
  private final static String[] COLUMN_NAMES_IMPORT = {"", "Add", "Name", "Email"};

  private boolean bImportMode;
  private Vector<KeyRingModel> keys;

  public KeyRingsTableModel(boolean bImportMode, Enumeration<KeyRing> keys) {
    this.bImportMode = bImportMode;
    this.keys = new Vector<KeyRingModel>();
    buildModel(keys);

  }

  /**
   * Rows are appended in enumeration order, so row indexes follow that order until the next
   * refresh.
   */
  private void buildModel(Enumeration<KeyRing> keys) {
    KeyRingResolver keyResolver;
    if (bImportMode) {
      keyResolver = this;
    }
    else {
      keyResolver = PGPKeyStore.getInstance();
    }
    while (keys.hasMoreElements()) {
      this.keys.add(new KeyRingModel(keys.nextElement(), keyResolver));
    }
  }

  public void refresh(Enumeration<KeyRing> keys) {
    this.keys.clear();
    buildModel(keys);
    fireTableDataChanged();
  }

  public Vector<KeyRing> getSelectedKeys() {
    Vector<KeyRing> selectedKeys = new Vector<KeyRing>();
    for (KeyRingModel krm : keys) {
      if (krm.isSelected()) {
        selectedKeys.add(krm.getKeyRing());
      }
    }
    return selectedKeys;
  }

  /**
   * Column 0 holds icons and, in import mode, column 1 holds booleans so the table draws a
   * checkbox; every other column is text.
   */
  @Override
  public Class getColumnClass(int col) {
    if (col == 0) {
      return Icon.class;
    }
    else if (col == 1 && bImportMode) {
      return Boolean.class;
    }
    return String.class;
  }

  @Override
  public int getColumnCount() {
    return bImportMode ? COLUMN_NAMES_IMPORT.length : COLUMN_NAMES.length;
  }

  @Override
  public String getColumnName(int i) {
    return bImportMode ? COLUMN_NAMES_IMPORT[i] : COLUMN_NAMES[i];
  }

  @Override
  public int getRowCount() {
    return keys.size();
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return bImportMode && column == 1;
  }

  /**
   * Applies to every row, though revoked rows stay unselected because setSelected rejects them.
   */
  public void selectAll(boolean bSelect) {
    for (KeyRingModel km : keys) {
      km.setSelected(bSelect);
    }
    fireTableRowsUpdated(0, keys.size() - 1);
  }

  /**
   * Import layout: icon, Add flag, name, email; any other column yields null.
   */
  private Object getValueAtWithImportMode(int rowIndex, int columnIndex) {
    switch (columnIndex) {
      case 0:
        return keys.get(rowIndex).getStatusIcon();
      case 1:
        return keys.get(rowIndex).isSelected();
      case 2:
        return keys.get(rowIndex).getName();
      case 3:
        return keys.get(rowIndex).getEmail();
    }
    return null;
  }

  private Object getValueAtNoImportMode(int rowIndex, int columnIndex) {
    switch (columnIndex) {
      case 0:
        return keys.get(rowIndex).getStatusIcon();
      case 1:
        return keys.get(rowIndex).getName();
      case 2:
        return keys.get(rowIndex).getEmail();
    }
    return null;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    return bImportMode ? getValueAtWithImportMode(rowIndex, columnIndex) :
        getValueAtNoImportMode(rowIndex, columnIndex);
  }

  /**
   * Only the import-mode checkbox column is written, and the value must be a Boolean.
   */
  @Override
  public void setValueAt(Object aValue, int row, int column) {
    if (column == 1 && bImportMode) {
      keys.get(row).setSelected( ( (Boolean) aValue).booleanValue());
    }
  }

  /**
   * Checks each row's ring by key id first, then asks the global store, so a ring in this table
   * wins over a stored one with the same id.
   */
  @Override
  public KeyRing findKeyRing(long keyID) {
    for (KeyRingModel keyModel : keys) {
      KeyRing keyRing = keyModel.getKeyRing(keyID);
      if (keyRing != null) {
        return keyRing;
      }
    }
    return PGPKeyStore.getInstance().findKeyRing(keyID);
  }

  @Override
  public KeyRing findKeyRing(Principal dn) {
    for (KeyRingModel keyModel : keys) {
      KeyRing keyRing = keyModel.getKeyRing();
      if (keyRing.getX509Certificate(dn) != null) {
        return keyRing;
      }
    }
    return PGPKeyStore.getInstance().findKeyRing(dn);
  }

  public KeyRing getKeyRing(int row) {
    return keys.get(row).getKeyRing();
  }

  public Vector<CertificateModel> getCertificates(int row) {
    return keys.get(row).getCertificateModels();
  }
}
