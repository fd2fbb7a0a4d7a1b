/*
 * Wraps one KeyProperties pane in a modal dialog, centered on the screen, that loads the given
 * ring and certificates once, when it is built.
 */
package com.pelvelia.ui;

import com.pelvelia.keystore.CertificateModel;
import com.pelvelia.keystore.KeyRing;
import com.pelvelia.keystore.KeyRingResolver;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class KeyPropertiesDlg extends JDialog {
    private JPanel contentPane;
    private KeyProperties keyProperties;

    public KeyPropertiesDlg(Window owner, boolean bImport, KeyRing keyRing, Vector<CertificateModel> certificateModels,
            KeyRingResolver keyResolver) {
        // Because the dialog is modal, showing it blocks the caller until it closes, and closing
        // it disposes it.
        super(owner);
        $$$setupUI$$$();
        setContentPane(contentPane);
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // The ring is loaded before pack, so the packed size fits the filled pane.
        keyProperties.setKey(bImport, keyRing, certificateModels, keyResolver);
        pack();
        Dimension windowSize = getSize();
        Dimension screenSize = getToolkit().getScreenSize();
        // Centers on the screen, not on the owner, using integer halves: a 500 by 340 window on a
        // 1920 by 1080 screen is placed at 710, 370.
        setBounds(screenSize.width / 2 - windowSize.width / 2, screenSize.height / 2 - windowSize.height / 2,
                windowSize.width, windowSize.height);
        setTitle("Key properties");
    }

    /**
     * Creates and lays out the form's components.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        // With 10-pixel insets, a minimum and preferred size of 450 by 300 sets what pack starts
        // from, before the window frame is added.
        contentPane.setMinimumSize(new Dimension(450, 300));
        contentPane.setPreferredSize(new Dimension(450, 300));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        keyProperties = new KeyProperties();
        panel1.add(keyProperties.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 1,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK
                        | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW
                        | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }
}
