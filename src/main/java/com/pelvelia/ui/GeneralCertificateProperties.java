/*
 * Builds a read-only panel describing one certificate from a CertificateModel: its type and
 * validity at the top, then owner details and issuer details in two titled groups. The constructor
 * first creates all components through $$$setupUI$$$ and only then fills the text fields, so that
 * order must stay. The KeyRingResolver locates the owner's key ring to extend the key size
 * display, and is passed on when the button opens a KeyPropertiesDlg for the issuer's key ring.
 * The button is enabled only when an issuer key ID exists and differs from the owner's.
 */
package com.pelvelia.ui;

import com.pelvelia.keystore.CertificateModel;
import com.pelvelia.keystore.KeyRing;
import com.pelvelia.keystore.KeyRingResolver;
import com.pelvelia.util.Utils;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.bouncycastle.openpgp.PGPException;

public class GeneralCertificateProperties implements ActionListener {
  private JPanel contentPane;
  private JTextField txtName;
  private JTextField txtKeyId;
  private JTextField txtKeyType;
  private JTextField txtKeySize;
  private JTextField txtFingerPrint;
  private JTextField txtIssuerName;
  private JTextField txtIssuerKeyId;
  private JTextField txtValidFrom;
  private JTextField txtValidUntil;
  private JButton btnShowSigningKey;
  private JLabel lblStatus;
  private JLabel lblCertificateType;
  /**
   * Not read here; only forwarded to the KeyPropertiesDlg opened for the issuer.
   */
  private boolean bImport;
  private CertificateModel certificateModel;
  /**
   * Used both to look up the owner's key ring and to resolve the issuer ring's certificate models
   * for the dialog.
   */
  private KeyRingResolver keyResolver;

  public GeneralCertificateProperties(CertificateModel certificateModel, KeyRingResolver keyResolver,boolean bImport) {
    this.bImport = bImport;
    this.certificateModel = certificateModel;
    this.keyResolver = keyResolver;
    // Every field set below is created in this call, so no setText may come before it.
    $$$setupUI$$$();
    
    lblCertificateType.setText(certificateModel.getType()+ " Certificate");    

    // A valid certificate keeps the default message; otherwise the model's own status text is
    // shown in red.
    if(certificateModel.isCertificateValid()) {
      lblStatus.setText("This certificate is valid");
    } else {
      lblStatus.setText(certificateModel.getStatus());
      lblStatus.setForeground(Color.red);
    }
    
    txtName.setText(certificateModel.getOwnerName());
    KeyRing ownerKeyRing = keyResolver.findKeyRing(certificateModel.getOwnerKeyId());
    // The encryption key size is asked for only when the owner's ring is found and is private.
    boolean bBothStrengths = true;
    if(ownerKeyRing==null || !ownerKeyRing.isPrivate()) bBothStrengths = false;

    int encKeyStrength=0;
    if(bBothStrengths) {
      try {
        encKeyStrength = ownerKeyRing.getEncryptionKeySize();
      } catch (PGPException e) {
        // A failed size lookup is only printed, and encKeyStrength stays 0, so the plain strength
        // is shown.
        e.printStackTrace();
      }
    }
    
    // With a positive encryption size both numbers are shown. Example: owner strength 2048 and
    // encryption size 4096 display "2048/4096"; otherwise only "2048".
    if(encKeyStrength>0) txtKeySize.setText(Integer.toString(certificateModel.getOwnerKeyStrength())+"/"+encKeyStrength);
    else txtKeySize.setText(Integer.toString(certificateModel.getOwnerKeyStrength()));
    
    txtFingerPrint.setText(Utils.formatFingerprint(certificateModel.getFingerprint()));
    txtKeyId.setText(Utils.formatKeyId(certificateModel.getOwnerKeyId()));
    txtKeyType.setText(certificateModel.getKeyAlgorithm());
    txtIssuerName.setText(certificateModel.getIssuerName());
    String issuerKeyId = certificateModel.getIssuerKeyId();
    // A missing issuer key ID shows "N/A" and also disables the signing-key button below.
    if(issuerKeyId==null) txtIssuerKeyId.setText("N/A");
    else txtIssuerKeyId.setText(issuerKeyId);

    // Medium date style in the default locale, used for both validity dates.
    DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
    txtValidFrom.setText(df.format(certificateModel.getCreationTime()));
    Date validUntil = certificateModel.getValidUntil();
    // A null end date is treated as a certificate that does not expire.
    if(validUntil!=null) {
      txtValidUntil.setText(df.format(validUntil));
    } else {
      txtValidUntil.setText("never expires");
    }
    
    btnShowSigningKey.addActionListener(this);
    // The issuer ID is compared with the owner ID after formatting, so the button is disabled when
    // the issuer is the owner.
    btnShowSigningKey.setEnabled(issuerKeyId!=null && !issuerKeyId.equals(Utils.formatKeyId(certificateModel.getOwnerKeyId())));
  }

  /**
   * Shows the issuer's key properties in a dialog owned by the window that contains this panel.
   * Nothing happens when the model has no issuer key ring.
   */
  public void actionPerformed(ActionEvent e) {
    KeyRing issuerKeyRing = certificateModel.getIssuerKeyRing();
    if(issuerKeyRing!=null) {
      KeyPropertiesDlg keyPropertiesDlg = new KeyPropertiesDlg(SwingUtilities.getWindowAncestor(contentPane),bImport,issuerKeyRing,issuerKeyRing.getCertificateModels(keyResolver),keyResolver);
      keyPropertiesDlg.setVisible(true);
    }
  }
  
  /**
   * Root panel that the caller embeds in its own window.
   */
  public JPanel getContentPane() { return contentPane; }
  /**
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    // Lays out a 4x3 grid: the icon spans rows 0-1 of column 0, the type and status labels sit in
    // rows 0 and 1 of column 1, a spacer fills column 2, and the owner and issuer groups take rows
    // 2 and 3 across all columns.
    contentPane = new JPanel();
    contentPane.setLayout(new GridLayoutManager(4, 3, new Insets(10, 10, 10, 10), -1, -1, false, false));
    // Equal preferred and minimum sizes keep the panel from shrinking below 460x390.
    contentPane.setPreferredSize(new Dimension(460, 390));
    contentPane.setMinimumSize(new Dimension(460, 390));
    final JPanel ownerPanel = new JPanel();
    // Owner group is a 4x4 grid: captions in column 0, fields in columns 1-3.
    ownerPanel.setLayout(new GridLayoutManager(4, 4, new Insets(5, 5, 5, 5), -1, -1, false, false));
    contentPane.add(ownerPanel, new GridConstraints(2, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    ownerPanel.setBorder(BorderFactory.createTitledBorder(null, "Owner", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JLabel lblOwnerName = new JLabel();
    lblOwnerName.setText("Name:");
    ownerPanel.add(lblOwnerName, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    txtName = new JTextField();
    txtName.setEditable(false);
    // Name spans columns 1-3, using the full width of the group.
    ownerPanel.add(txtName, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JLabel lblOwnerKeyId = new JLabel();
    lblOwnerKeyId.setText("Key ID:");
    ownerPanel.add(lblOwnerKeyId, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    txtKeyId = new JTextField();
    txtKeyId.setEditable(false);
    // Key ID and key type share row 1: the ID field in column 1, the type caption and field in
    // columns 2 and 3.
    ownerPanel.add(txtKeyId, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JLabel lblKeyType = new JLabel();
    lblKeyType.setText("Key type:");
    ownerPanel.add(lblKeyType, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    txtKeyType = new JTextField();
    txtKeyType.setEditable(false);
    ownerPanel.add(txtKeyType, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JLabel lblKeySize = new JLabel();
    lblKeySize.setText("Key size:");
    ownerPanel.add(lblKeySize, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    txtKeySize = new JTextField();
    txtKeySize.setEditable(false);
    ownerPanel.add(txtKeySize, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JLabel lblFingerprint = new JLabel();
    lblFingerprint.setText("Fingerprint:");
    ownerPanel.add(lblFingerprint, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    txtFingerPrint = new JTextField();
    txtFingerPrint.setEditable(false);
    // Fingerprint spans columns 1-3 like the name, since a formatted fingerprint is long.
    ownerPanel.add(txtFingerPrint, new GridConstraints(3, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final Spacer spacer = new Spacer();
    // Spacer in column 2 of rows 0-1 takes spare width so the icon and header labels stay on the
    // left.
    contentPane.add(spacer, new GridConstraints(0, 2, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final JLabel lblIcon = new JLabel();
    // Images load from the classpath root via the class's resource lookup.
    lblIcon.setIcon(new ImageIcon(getClass().getResource("/images/cert.gif")));
    lblIcon.setText("");
    contentPane.add(lblIcon, new GridConstraints(0, 0, 2, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    lblCertificateType = new JLabel();
    lblCertificateType.setText("");
    // Left empty here; the constructor sets it from the certificate type.
    contentPane.add(lblCertificateType, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    lblStatus = new JLabel();
    lblStatus.setText("This certificate is valid");
    final Font statusFont = lblStatus.getFont();
    // Bold version of the label's current font, keeping its family and size.
    lblStatus.setFont(new Font(statusFont.getName(), Font.BOLD, statusFont.getSize()));
    contentPane.add(lblStatus, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel issuerPanel = new JPanel();
    // Issuer group is a 5x2 grid: four caption/field rows, then the button row.
    issuerPanel.setLayout(new GridLayoutManager(5, 2, new Insets(5, 5, 5, 5), -1, -1, false, false));
    contentPane.add(issuerPanel, new GridConstraints(3, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    issuerPanel.setBorder(BorderFactory.createTitledBorder(null, "Certified by", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JLabel lblIssuerName = new JLabel();
    lblIssuerName.setText("Name:");
    issuerPanel.add(lblIssuerName, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    txtIssuerName = new JTextField();
    txtIssuerName.setEditable(false);
    issuerPanel.add(txtIssuerName, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JLabel lblIssuerKeyId = new JLabel();
    lblIssuerKeyId.setText("Key ID:");
    issuerPanel.add(lblIssuerKeyId, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    txtIssuerKeyId = new JTextField();
    txtIssuerKeyId.setEditable(false);
    issuerPanel.add(txtIssuerKeyId, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JLabel lblValidFrom = new JLabel();
    lblValidFrom.setText("Valid from:");
    issuerPanel.add(lblValidFrom, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    txtValidFrom = new JTextField();
    txtValidFrom.setEditable(false);
    issuerPanel.add(txtValidFrom, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JLabel lblValidUntil = new JLabel();
    lblValidUntil.setText("Valid until:");
    issuerPanel.add(lblValidUntil, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    txtValidUntil = new JTextField();
    txtValidUntil.setEditable(false);
    issuerPanel.add(txtValidUntil, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    btnShowSigningKey = new JButton();
    btnShowSigningKey.setIcon(new ImageIcon(getClass().getResource("/images/sign.gif")));
    btnShowSigningKey.setText("Show signing key");
    // Button spans both columns of the last row; its enabled state and listener are set by the
    // constructor.
    issuerPanel.add(btnShowSigningKey, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    // Ties each caption to its read-only field so the pair is exposed together to accessibility
    // tools.
    lblOwnerName.setLabelFor(txtName);
    lblOwnerKeyId.setLabelFor(txtKeyId);
    lblKeyType.setLabelFor(txtKeyType);
    lblKeySize.setLabelFor(txtKeySize);
    lblFingerprint.setLabelFor(txtFingerPrint);
    lblIssuerName.setLabelFor(txtIssuerName);
    lblIssuerKeyId.setLabelFor(txtIssuerKeyId);
    lblValidFrom.setLabelFor(txtValidFrom);
    lblValidUntil.setLabelFor(txtValidUntil);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() { return this.contentPane; }
}
