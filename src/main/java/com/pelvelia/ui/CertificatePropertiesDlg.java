/*
 * Builds a modal dialog for one certificate model. It always has a General tab, and adds a Details
 * tab only when the model is an X.509 certificate, with a Close button below. The dialog disposes
 * itself on Close, Escape or the window's close button.
 */
package com.pelvelia.ui;

import com.pelvelia.keystore.CertificateModel;
import com.pelvelia.keystore.KeyRingResolver;
import com.pelvelia.keystore.X509CertificateDetailsModel;
import com.pelvelia.keystore.X509CertificateModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

/**
 * Modal dialog showing one certificate: its general properties and, for an
 * X.509 certificate, its details.
 */
public class CertificatePropertiesDlg extends JDialog {

    public CertificatePropertiesDlg(Window owner, CertificateModel model, KeyRingResolver resolver, boolean bImport) {
        super(owner, "Certificate properties");
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JTabbedPane tabs = new JTabbedPane();
        // The resolver and the import flag are only passed on to the General tab.
        tabs.addTab("General", new GeneralCertificateProperties(model, resolver, bImport).getContentPane());
        if (model instanceof X509CertificateModel) {
            tabs.addTab("Details", new X509CertificateDetails(
                    new X509CertificateDetailsModel((X509CertificateModel) model)).getContent());
        }

        JButton buttonClose = new JButton("Close");
        // One listener serves both the Close button and the Escape key, so they act the same.
        ActionListener close = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        buttonClose.addActionListener(close);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(buttonClose);

        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.add(tabs, BorderLayout.CENTER);
        contentPane.add(buttons, BorderLayout.SOUTH);
        contentPane.registerKeyboardAction(close, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        setContentPane(contentPane);
        // Enter also closes, because Close is the default button.
        getRootPane().setDefaultButton(buttonClose);
        setIconImages(IconFactory.getInstance().getWindowIcon());
        // Packing comes before centring on the owner so that the location uses the final size.
        pack();
        setLocationRelativeTo(owner);
    }
}
