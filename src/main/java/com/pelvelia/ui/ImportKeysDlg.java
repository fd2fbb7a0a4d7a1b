package com.pelvelia.ui;

import com.pelvelia.keystore.KeyRing;
import com.pelvelia.keystore.PGPKeyStore;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPSecretKeyRing;

public class ImportKeysDlg extends JDialog {
    private JPanel contentPane;
    private KeyPanel keysPanel;

    private int keysImported;
    private boolean bX509Certificates;

    public static ImportKeysDlg createDialog(Window owner, Vector<KeyRing> keysToImport, boolean bX509Certificates) {
        Vector<KeyRing> krs = new Vector<KeyRing>(keysToImport.size());

        for (KeyRing kr : keysToImport) {
            boolean bAdd = true;
            if (kr.isPrivate()) {
                PGPSecretKeyRing secretKeyRing = kr.getSecretKeyRing();
                if (secretKeyRing.getSecretKey().getKeyEncryptionAlgorithm() != SymmetricKeyAlgorithmTags.NULL) {
                    //key is encrypted
                    ImportPasswordDlg passwordDlg = new ImportPasswordDlg(owner, secretKeyRing);
                    passwordDlg.setVisible(true);
                    PGPSecretKeyRing decryptedSecretKeyRing = passwordDlg.getKeyRingToImport();
                    if (decryptedSecretKeyRing == null) {
                        bAdd = false;
                    }
                    else {
                        KeyRing decryptedKeyRing = new KeyRing(decryptedSecretKeyRing);
                        decryptedKeyRing.addX509Certificates(kr.getX509Certificates());
                        krs.add(decryptedKeyRing);
                        bAdd = false;
                    }
                }
            }
            if (bAdd) {
                krs.add(kr);
            }
        }
        if (krs.size() > 0) {
            return new ImportKeysDlg(owner, krs, bX509Certificates);
        }

        return null;
    }


    private ImportKeysDlg(Window owner, Vector<KeyRing> keysToImport, boolean bX509Certificates) {

        super(owner);
        this.bX509Certificates = bX509Certificates;
        $$$setupUI$$$();
        keysPanel.setImportMode(true);
        keysPanel.setKeys(keysToImport.elements());
        keysImported = -1;
        setContentPane(contentPane);
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        keysPanel.getOKButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOK();
            }
        });

        keysPanel.getCancelButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        Dimension d = getToolkit().getScreenSize();
        setBounds(d.width / 2 - 700 / 2, d.height / 2 - 540 / 2, 700, 540);
        setIconImages(IconFactory.getInstance().getWindowIcon());
        setTitle("Import keys");
    }

    public int getNumberOfKeysImported() {
        return keysImported;
    }

    private void onOK() {
        Vector<KeyRing> selectedKeys = keysPanel.getSelectedKeysForImport();
        if (selectedKeys.size() == 0) {
            JOptionPane.showMessageDialog(
                    this,
                    bX509Certificates ? "You have to select at least one certificate to import." :
                            "You have to select at least one key to import.",
                    "Error",
                    JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        PGPKeyStore keyStore = PGPKeyStore.getInstance();
        int importedCAs = 0;
        if (bX509Certificates) {
            for (Iterator<KeyRing> it = selectedKeys.iterator(); it.hasNext(); ) {
                KeyRing kr = it.next();
                Enumeration<X509Certificate> certEnum = kr.getX509Certificates();
                if (certEnum.hasMoreElements()) {
                    X509Certificate x509Certificate = certEnum.nextElement();
                    boolean isCA = PGPKeyStore.isCAX509Certificate(x509Certificate);
                    if (isCA) {
                        int res = JOptionPane.showConfirmDialog(this,
                                "Do you want to add \"" + kr.getUserId() + "\" to trusted authorities?",
                                "Import",
                                JOptionPane.YES_NO_OPTION);
                        if (res != JOptionPane.YES_OPTION) {
                            it.remove();
                        }
                        else {
                            keyStore.addAuthority(kr);
                            importedCAs++;
                            it.remove();
                        }
                    }
                }
                else {
                    it.remove();
                }
            }
        }
        keysImported = importedCAs;
        if (selectedKeys.size() > 0) {
            boolean bOverwriteAll = false;
            for (Iterator<KeyRing> it = selectedKeys.iterator(); it.hasNext(); ) {
                KeyRing kr = it.next();

                KeyRing keyRing;
                if ((keyRing = PGPKeyStore.getInstance().findKeyRing(kr.getKeyId())) != null) {
                    if (!bOverwriteAll) {
                        JLabel lbl = new JLabel(kr.getUserId());
                        lbl.setIcon(IconFactory.getInstance().getIcon("16key.gif"));

                        Object[] message = {"Confirm key replace",
                                " ",
                                "The key store already contains ",
                                "",
                                lbl,
                                " ",
                                "Would you like to replace it?"};

                        String[] options = {"Yes", "Yes to All", "No"};
                        JOptionPane optionPane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, null, options);
                        JDialog dialog = optionPane.createDialog(this, "Confirm key replace");
                        dialog.setVisible(true);
                        String resp = (String) optionPane.getValue(); //don't change that!
                        if (resp == null) return; //go back
                        if (resp.equals("No")) {
                            it.remove();
                        }
                        else if (resp.equals("Yes to All")) {
                            bOverwriteAll = true;
                        }
                        //if Yes - don't remove key from selectedKeys
                    }
                }
            }
            keysImported = PGPKeyStore.getInstance().addKeys(selectedKeys) + importedCAs;
        }
        dispose();
    }


    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final Container container1 = new JPanel();
        container1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(container1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        keysPanel = new KeyPanel();
        container1.add(keysPanel.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

}
