/*
 * Provides a standalone window for protecting and unprotecting typed text in a SecureEditor, with
 * recipient and signer choosers seeded from the main window. The constructor calls buildTopPanel
 * first, because that method assigns the choosers and both image buttons that the editor and the
 * tooltip setup then use. Each button runs its work on a new thread while a WaitBox is shown. The
 * worker waits for the box to appear and later hides it through the event queue. The e-mail box
 * reads and writes the shared Options check box instead of keeping its own setting.
 */
package com.pelvelia.ui;

import com.pelvelia.Launcher;
import com.pelvelia.Version;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Handles its own protect and unprotect buttons and the e-mail box's item changes.
 */
public class ShellSecureTextEditor extends ModalDialog implements
        ActionListener, ItemListener {
    /**
     * Assigned in buildTopPanel, so it is null until that method has run.
     */
    private KeysChooser protectBut;

    private KeysChooser signBut;

    private SecureEditor secEd;

    /**
     * Also assigned in buildTopPanel; the constructor sets its tooltip and drag-and-drop only
     * after that.
     */
    private ImageButton protectButton;

    /**
     * Mirrors Options.checkSend: it starts from that box, and every change is copied back to it.
     */
    private JCheckBox sendByEmail;

    private ImageButton unprotectButton;

    /**
     * Parented on the launcher's window and titled with the application name.
     */
    public ShellSecureTextEditor() {
        super(Launcher.hw, Version.NAME, SIMULATE_MODAL);
        JPanel content = new JPanel();
        GridBagLayout gridLayout = new GridBagLayout();
        GridBagConstraints gridConstraints = new GridBagConstraints();
        gridConstraints.ipadx = 0;
        gridConstraints.ipady = 0;
        content.setLayout(gridLayout);
        // A left-aligned flow wrapper keeps the toolbar at its natural size in the top-left corner
        // instead of stretching it.
        JPanel pn = new JPanel(new FlowLayout(
                FlowLayout.LEFT));
        // Must run before the SecureEditor is built and the buttons are configured, because it
        // fills the fields they use.
        pn.add(buildTopPanel());
        gridConstraints.gridx = 0;
        gridConstraints.gridy = 0;
        gridConstraints.gridwidth = 1;
        gridConstraints.gridheight = 1;
        gridConstraints.fill = GridBagConstraints.NONE;
        gridConstraints.weightx = 0;
        gridConstraints.weighty = 0;
        gridConstraints.insets.top = 8;
        gridConstraints.anchor = GridBagConstraints.WEST;
        gridLayout.setConstraints(pn, gridConstraints);
        content.add(pn);
        // Receives the same choosers, so protecting text uses the recipients and signer shown in
        // the toolbar.
        secEd = new SecureEditor(protectBut, signBut, true);
        gridConstraints.gridx = 0;
        gridConstraints.gridy = 1;
        gridConstraints.gridwidth = 1;
        gridConstraints.gridheight = 1;
        // The editor row alone gets weight, so resizing the window grows only the editor.
        gridConstraints.fill = GridBagConstraints.BOTH;
        gridConstraints.weightx = 1;
        gridConstraints.weighty = 1;
        gridConstraints.insets.top = 0;
        gridConstraints.insets.bottom = 0;
        gridConstraints.anchor = GridBagConstraints.WEST;
        gridLayout.setConstraints(secEd, gridConstraints);
        content.add(secEd);
        getContentPane().add(content);
        protectButton.setEnabledTooltip("Protect text");
        unprotectButton.setEnabledTooltip("Unprotect text");
        protectButton.enableDragAndDrop(false);
        unprotectButton.enableDragAndDrop(false);
        setSize(700, 450);
        setLocationRelativeTo(getOwner());
    }

    /**
     * Lays out a single row: choosers, protect button, e-mail box, unprotect button. It also
     * assigns the chooser and button fields as a side effect.
     */
    public JPanel buildTopPanel() {
        JPanel content = new JPanel();
        GridBagLayout gridLayout = new GridBagLayout();
        GridBagConstraints gridConstraints = new GridBagConstraints();
        gridConstraints.ipadx = 0;
        gridConstraints.ipady = 0;
        content.setLayout(gridLayout);
        JPanel pn = new JPanel();
        pn.setLayout(new BoxLayout(pn,
                BoxLayout.X_AXIS));
        protectBut = new KeysChooser(Main.mainWnd.getEncryptFor());
        pn.add(protectBut);
        signBut = new KeysChooser(Main.mainWnd.getSignAs());
        pn.add(signBut);
        gridConstraints.gridx = 0;
        gridConstraints.gridy = 0;
        gridConstraints.gridwidth = 1;
        gridConstraints.gridheight = 1;
        gridConstraints.fill = GridBagConstraints.NONE;
        gridConstraints.weightx = 0;
        gridConstraints.weighty = 0;
        gridConstraints.insets.top = 8;
        gridConstraints.anchor = GridBagConstraints.NORTH;
        gridLayout.setConstraints(pn, gridConstraints);
        content.add(pn);
        protectButton = new ImageButton(ImageButton.PROTECT);
        protectButton.setActionCommand("protect");
        protectButton.addActionListener(this);
        protectButton.setImage(IconFactory.getInstance().getImage(
                "sign_globe.gif"));
        gridConstraints.gridx = 1;
        gridConstraints.gridy = 0;
        gridConstraints.gridwidth = 1;
        gridConstraints.gridheight = 1;
        gridConstraints.fill = GridBagConstraints.NONE;
        gridConstraints.weightx = 0;
        gridConstraints.weighty = 0;
        gridConstraints.anchor = GridBagConstraints.CENTER;
        gridLayout.setConstraints(protectButton, gridConstraints);
        content.add(protectButton);
        Options options = Options.getOptions(STANDARD_MODAL);
        sendByEmail = new JCheckBox("E-mail");
        // Starts from the shared setting so this window agrees with other dialogs that read
        // Options.checkSend.
        sendByEmail.setSelected(options.checkSend.isSelected());
        // Registered after the initial setSelected, so that first assignment does not echo back
        // into Options.
        sendByEmail.addItemListener(this);
        gridConstraints.gridx = 2;
        gridConstraints.gridy = 0;
        gridConstraints.gridwidth = 1;
        gridConstraints.gridheight = 1;
        gridConstraints.fill = GridBagConstraints.NONE;
        gridConstraints.weightx = 0;
        gridConstraints.weighty = 0;
        gridConstraints.anchor = GridBagConstraints.CENTER;
        gridLayout.setConstraints(sendByEmail, gridConstraints);
        content.add(sendByEmail);
        unprotectButton = new ImageButton(ImageButton.UNPROTECT);
        unprotectButton.setActionCommand("unprotect");
        unprotectButton.addActionListener(this);
        unprotectButton.setImage(IconFactory.getInstance().getImage(
                "verify_globe.gif"));
        gridConstraints.gridx = 3;
        gridConstraints.gridy = 0;
        gridConstraints.gridwidth = 1;
        gridConstraints.gridheight = 1;
        gridConstraints.fill = GridBagConstraints.NONE;
        gridConstraints.weightx = 0;
        gridConstraints.weighty = 0;
        gridConstraints.anchor = GridBagConstraints.CENTER;
        gridLayout.setConstraints(unprotectButton, gridConstraints);
        content.add(unprotectButton);
        return content;
    }

    /**
     * Releases both choosers before the window itself is disposed.
     */
    public void dispose() {
        if (protectBut != null)
            protectBut.cleanup();
        if (signBut != null)
            signBut.cleanup();
        super.dispose();
    }

    /**
     * Each command starts a worker thread and then shows its WaitBox; only protect checks for
     * empty text.
     */
    public void actionPerformed(ActionEvent e) {
        String cmdId = e.getActionCommand();
        if (cmdId.equals("protect")) {
            final WaitBox wb = new WaitBox(Launcher.hw,
                    "Please wait while protecting text...");
            Thread t = new Thread() {
                public void run() {
                    // Blocks the worker until the wait box is on screen, so the hide queued later
                    // cannot run first.
                    wb.waitUntilDisplayed();
                    // The empty-text warning is raised from the worker thread, and the wait box is
                    // still hidden afterwards.
                    if (!secEd.hasText())
                        JOptionPane.showMessageDialog(
                                ShellSecureTextEditor.this,
                                "Please type or paste in some text first.",
                                "Warning",
                                JOptionPane.WARNING_MESSAGE);
                    else
                        secEd.protectText();
                    // Hides the wait box on the event thread whatever the outcome of the worker.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            wb.setVisible(false);
                        }
                    });
                }
            };
            t.start();
            wb.setVisible(true);
        } else if (cmdId.equals("unprotect")) {
            final WaitBox wb = new WaitBox(Launcher.hw,
                    "Please wait while unprotecting text...");
            Thread t = new Thread() {
                public void run() {
                    wb.waitUntilDisplayed();
                    // Unlike protect, there is no empty-text check before unprotecting.
                    secEd.unprotectText();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            wb.setVisible(false);
                        }
                    });
                }
            };
            t.start();
            wb.setVisible(true);
        }
    }

    /**
     * Writes the choice straight into the shared Options check box; nothing here saves the options
     * to disk.
     */
    public void itemStateChanged(ItemEvent e) {
        Options.getOptions(STANDARD_MODAL).checkSend.setSelected(sendByEmail
                .isSelected());
    }
}
