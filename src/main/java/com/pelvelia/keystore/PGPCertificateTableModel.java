/*
 * Adapts a list of certificate models to a Swing table with five columns: status icon, type,
 * issuer, and the start and end of validity. Rows follow the list's order, and getCertificateModel
 * maps a selected row back to its model.
 */
package com.pelvelia.keystore;

import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

/**
 * Read-only table of the certificates of a key: status icon, type, issuer and
 * validity.
 */
public class PGPCertificateTableModel extends AbstractTableModel {

  private final static String[] COLUMN_NAMES = {"", "Type", "Issued by", "Valid from", "Valid until"};

  /**
   * Held as passed in, not copied, and the model fires no change events itself.
   */
  private Vector<CertificateModel> certificates;

  public PGPCertificateTableModel(Vector<CertificateModel> certificates) {
    this.certificates = certificates;
  }

  public CertificateModel getCertificateModel(int row) {
    return certificates.get(row);
  }

  @Override
  public Class getColumnClass(int col) {
    // Returning Icon for column 0 lets the table draw the status image instead of its text; every
    // other column is text, including the formatted dates.
    return col == 0 ? Icon.class : String.class;
  }

  @Override
  public int getColumnCount() {
    return COLUMN_NAMES.length;
  }

  @Override
  public String getColumnName(int i) {
    return COLUMN_NAMES[i];
  }

  @Override
  public int getRowCount() {
    return certificates.size();
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    CertificateModel cert = certificates.get(rowIndex);
    DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
    switch (columnIndex) {
      case 0:
        return cert.getStatusIcon();
      case 1:
        return cert.getType();
      case 2:
        return cert.getIssuerName();
      case 3:
        return df.format(cert.getCreationTime());
      case 4:
        Date validUntil = cert.getValidUntil();
        // A null end date means the certificate has no expiry; every other date uses the locale's
        // medium date style.
        return validUntil == null ? "never expires" : df.format(validUntil);
    }
    // Reached only for a column index outside 0 to 4.
    return null;
  }
}
