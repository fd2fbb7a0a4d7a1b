/*
 * Shows certificate details as a vertical split, with a table of fields from the model on top and
 * a read-only HTML pane below. Selecting a row loads model.getDetail(row) into the pane. The
 * constructor builds the components first, then installs the model, fixes the first column's
 * width, hides the header and allows a single selection; callers embed the panel returned by
 * getContent.
 */
package com.pelvelia.ui;

import com.pelvelia.keystore.X509CertificateDetailsModel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.text.html.HTMLEditorKit;

public class X509CertificateDetails implements ListSelectionListener
{
  private X509CertificateDetailsModel model;
  private JTable tblDetails;
  /**
   * Starts at -1 so the first selection always loads its detail; repeated events for the same row
   * are ignored.
   */
  private int lastSelectedRow;
  private JPanel content;
  private JEditorPane txtDetails;

  public X509CertificateDetails(X509CertificateDetailsModel model)
  {
    this.model = model;
    lastSelectedRow = -1;

    // Must run first, since it creates tblDetails and txtDetails used below.
    $$$setupUI$$$();
    
    tblDetails.setModel(model);
    TableColumn col = tblDetails.getColumnModel().getColumn(0);
    // Setting the minimum and maximum to 145 pixels pins the first column, so width changes go to
    // the other columns.
    col.setMaxWidth(145);
    col.setMinWidth(145);
    col.setResizable(false);

    // A null header removes the column header row from the scroll pane.
    tblDetails.setTableHeader(null);

    ListSelectionModel selModel = tblDetails.getSelectionModel();
    selModel.addListSelectionListener(this);
    selModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // The detail text from the model is interpreted as HTML.
    txtDetails.setEditorKit(new HTMLEditorKit());
  }

  public JPanel getContent()
  {
    return content;
  }

  /**
   * A single click can raise several selection events; the same-row check keeps the pane from
   * reloading the same text.
   */
  public void valueChanged(ListSelectionEvent e)
  {
    int row = tblDetails.getSelectedRow();
    if (row == lastSelectedRow)
      return;

    txtDetails.setText(model.getDetail(row));
    // Moves the caret to the start of the new text.
    txtDetails.select(0, 0);
    lastSelectedRow = row;
  }

  /**
   * Method for setting up the UI (created by Intellij UI Designer)
   */
  private void $$$setupUI$$$()
  {
    content = new JPanel();
    content.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    content.setPreferredSize(new Dimension(500, 379));
    final JSplitPane splitPane1 = new JSplitPane();
    // The split starts 167 pixels down, within the 379-pixel preferred height set above.
    splitPane1.setDividerLocation(167);
    // With weight 1.0, the top pane takes all the extra height when the dialog is resized.
    splitPane1.setResizeWeight(1.0);
    splitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
    content.add(splitPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(200, 200), null));
    splitPane1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JScrollPane scrollPane1 = new JScrollPane();
    splitPane1.setLeftComponent(scrollPane1);
    tblDetails = new JTable();
    scrollPane1.setViewportView(tblDetails);
    final JScrollPane scrollPane2 = new JScrollPane();
    splitPane1.setRightComponent(scrollPane2);
    txtDetails = new JEditorPane();
    txtDetails.setEditable(false);
    scrollPane2.setViewportView(txtDetails);
  }

  /**
   * Returns the same root panel as getContent.
   */
  public JComponent $$$getRootComponent$$$()
  {
    return content;
  }
}
