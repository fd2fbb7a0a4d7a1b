/*
 * Builds the dialog that protects the files named by a tokenizer for the recipients in one key
 * chooser, signed by the first key ring picked in a second chooser, and can also e-mail them with
 * a secure note typed into an embedded editor. The constructor lays out the choosers, the protect
 * button, three check boxes and a hidden editor, then preselects e-mail and note from nProtectCmd.
 * stateChanged keeps the note box and the editor in step with the e-mail box and resizes the
 * dialog. actionPerformed checks the note, puts this dialog's archive choice into the shared
 * Options, runs protectFiles (on a worker thread behind a WaitBox when a note and files are both
 * present), restores the option, and disposes the dialog when files were given.
 */
package com.pelvelia.ui;

import com.pelvelia.keystore.KeyRing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens to its own protect button, to state changes of the e-mail and note check boxes, and to
 * popup events of the recipients chooser.
 */
public class ShellProtect extends ModalDialog implements ActionListener,
        ChangeListener, KeysChooser.PopupListener {
    /**
     * Recipients chooser, seeded from the main window's encrypt-for chooser; its selected key
     * rings are passed as the recipients, and it is the only chooser given a popup listener.
     */
    private KeysChooser protectBut;

    /**
     * Signer chooser; only the first of its selected key rings is used.
     */
    private KeysChooser signBut;

    /**
     * Disabled when there are no files; its value only reaches Options for the length of one
     * actionPerformed call.
     */
    private JCheckBox checkArchive;

    /**
     * Gates the secure-note box: stateChanged enables the note box only while this is checked.
     */
    private JCheckBox checkSend;

    /**
     * Counts as chosen only when it is both selected and enabled, so a note left checked after
     * e-mail is cleared is ignored.
     */
    private JCheckBox secureNote;

    /**
     * File names to protect; null means no files, which disables Archive, skips file protection
     * and keeps the dialog open after the protect action.
     */
    private StringTokenizer st;

    /**
     * Note editor, hidden and disabled until both e-mail and note are checked.
     */
    private SecureEditor secEd;

    /**
     * nProtectCmd picks the starting state: 0 for neither, 1 for e-mail only, 2 or more for e-mail
     * plus a note.
     */
    public ShellProtect(JFrame owner, StringTokenizer st, int nProtectCmd) {
        // The title is borrowed from the main window.
        super(owner, Main.mainWnd.getTitle(), SIMULATE_MODAL);
        this.st = st;
        JPanel content = new JPanel();
        GridBagLayout gridLayout = new GridBagLayout();
        GridBagConstraints gridConstraints = new GridBagConstraints();
        gridConstraints.ipadx = 0;
        gridConstraints.ipady = 0;
        content.setLayout(gridLayout);
        // The two choosers sit side by side in a horizontal box that spans the three check-box
        // rows of column 0.
        JPanel pn = new JPanel();
        pn.setLayout(new BoxLayout(pn,
                BoxLayout.X_AXIS));
        protectBut = new KeysChooser(Main.mainWnd.getEncryptFor());
        // Lets popupVisible push the stored compatibility flag into this chooser before its popup
        // shows.
        protectBut.setPopupListener(this);
        pn.add(protectBut);
        signBut = new KeysChooser(Main.mainWnd.getSignAs());
        pn.add(signBut);
        gridConstraints.gridx = 0;
        gridConstraints.gridy = 0;
        gridConstraints.gridwidth = 1;
        gridConstraints.gridheight = 3;
        gridConstraints.fill = GridBagConstraints.NONE;
        gridConstraints.weightx = 0;
        gridConstraints.weighty = 0;
        // One constraints object is reused for every component, so inset values carry over until
        // reassigned. This is harmless because GridBagLayout.setConstraints stores a copy.
        gridConstraints.insets.top = 8;
        gridConstraints.anchor = GridBagConstraints.NORTH;
        gridLayout.setConstraints(pn, gridConstraints);
        content.add(pn);
        ImageButton protectButton = new ImageButton(ImageButton.PROTECT);
        protectButton.enableDragAndDrop(false);
        protectButton.setActionCommand("protect");
        protectButton.addActionListener(this);
        protectButton.setImage(IconFactory.getInstance().getImage(
                "sign_globe.gif"));
        gridConstraints.gridx = 1;
        gridConstraints.gridy = 0;
        gridConstraints.gridwidth = 1;
        gridConstraints.gridheight = 3;
        gridConstraints.fill = GridBagConstraints.NONE;
        gridConstraints.weightx = 0;
        gridConstraints.weighty = 0;
        gridConstraints.anchor = GridBagConstraints.CENTER;
        gridLayout.setConstraints(protectButton, gridConstraints);
        content.add(protectButton);
        checkArchive = new JCheckBox("Archive");
        // There is nothing to archive when no files were given.
        if (st == null)
            checkArchive.setEnabled(false);
        gridConstraints.gridx = 2;
        gridConstraints.gridy = 0;
        gridConstraints.gridwidth = 1;
        gridConstraints.gridheight = 1;
        gridConstraints.fill = GridBagConstraints.NONE;
        gridConstraints.weightx = 0;
        gridConstraints.weighty = 0;
        gridConstraints.insets.top = 15;
        gridConstraints.anchor = GridBagConstraints.WEST;
        gridLayout.setConstraints(checkArchive, gridConstraints);
        content.add(checkArchive);
        checkSend = new JCheckBox("E-mail");
        checkSend.addChangeListener(this);
        gridConstraints.gridx = 2;
        gridConstraints.gridy = 1;
        gridConstraints.gridwidth = 1;
        gridConstraints.gridheight = 1;
        gridConstraints.fill = GridBagConstraints.NONE;
        gridConstraints.weightx = 0;
        gridConstraints.weighty = 0;
        gridConstraints.insets.top = 0;
        gridConstraints.insets.bottom = 0;
        gridConstraints.anchor = GridBagConstraints.WEST;
        gridLayout.setConstraints(checkSend, gridConstraints);
        content.add(checkSend);
        secureNote = new JCheckBox("Secure note");
        // Starts disabled; the first stateChanged with e-mail checked enables it.
        secureNote.setEnabled(false);
        secureNote.addChangeListener(this);
        gridConstraints.gridx = 2;
        gridConstraints.gridy = 2;
        gridConstraints.gridwidth = 1;
        gridConstraints.gridheight = 1;
        gridConstraints.fill = GridBagConstraints.NONE;
        gridConstraints.weightx = 0;
        gridConstraints.weighty = 0;
        gridConstraints.insets.top = 0;
        gridConstraints.insets.bottom = 15;
        gridConstraints.anchor = GridBagConstraints.WEST;
        gridLayout.setConstraints(secureNote, gridConstraints);
        content.add(secureNote);
        // The editor gets the same two choosers, so the note uses the recipients and signer chosen
        // here.
        secEd = new SecureEditor(protectBut, signBut, true);
        secEd.setVisible(false);
        secEd.enableEditor(false);
        // Row 3 spans all three columns and takes all extra space, so the editor fills the dialog
        // when shown.
        gridConstraints.gridx = 0;
        gridConstraints.gridy = 3;
        gridConstraints.gridwidth = 3;
        gridConstraints.gridheight = 1;
        gridConstraints.fill = GridBagConstraints.BOTH;
        gridConstraints.weightx = 1;
        gridConstraints.weighty = 1;
        gridConstraints.insets.top = 0;
        gridConstraints.insets.bottom = 0;
        gridConstraints.anchor = GridBagConstraints.WEST;
        gridLayout.setConstraints(secEd, gridConstraints);
        content.add(secEd);
        getContentPane().add(content);
        setResizable(false);
        // Compact height with the editor hidden; updateEditorPanel switches between 120 and 500.
        setSize(600, 120);
        setLocationRelativeTo(owner);
        // Selecting the box fires stateChanged. For example, with nProtectCmd 2, the first call
        // enables the note box, and selecting the note then enables the editor and grows the
        // dialog to 600x500.
        checkSend.setSelected(nProtectCmd > 0);
        secureNote.setSelected(nProtectCmd > 1);
    }

    /**
     * wb is non-null only when actionPerformed started this on a worker thread because both a note
     * and files are present.
     */
    private void protectFiles(final WaitBox wb) {
        boolean bNote = secureNote.isSelected() && secureNote.isEnabled();
        if (bNote && wb != null) {
            // Waits for the wait box to appear before doing any work, so later hiding it cannot
            // race its showing.
            wb.waitUntilDisplayed();
            secEd.protectText();
            // If the note could not be protected, the files are left alone and the wait box is
            // hidden.
            if (!secEd.getStatus()) {
                wb.setVisible(false);
                return;
            }
        }
        if (st != null) {
            // Turns the tokenizer into a list of files and copies it into an array of the same
            // size.
            Vector<File> v = Main.buildFileList(st);
            File[] files = new File[v.size()];
            v.copyInto(files);
            Vector<KeyRing> signAs = signBut.getSelectedKeyRings();
            KeyRing ks = null;
            // With no signer selected, or a null selection, the signing key ring passed on is
            // null.
            if (signAs != null && signAs.size() > 0)
                ks = signAs.get(0);
            // Reads the save-as preference from the shared options.
            boolean bSaveAs = Options.getOptions(STANDARD_MODAL).isSaveAs();
            // The two calls differ only in the text argument: the editor's text when a note is
            // chosen, otherwise an empty string.
            if (bNote)
                Main.mainWnd.protect(this, files, checkSend.isSelected(),
                        secEd.getText(), false, false, bSaveAs, protectBut
                                .getSelectedKeyRings(), ks);
            else
                Main.mainWnd.protect(this, files, checkSend.isSelected(), "",
                        false, false, bSaveAs, protectBut
                                .getSelectedKeyRings(), ks);
            // In the note path the wait box came from actionPerformed, so it is hidden once the
            // files are done.
            if (bNote)
                wb.setVisible(false);
        }
    }

    /**
     * Refuses an empty note up front with a warning, before any option is changed.
     */
    public void actionPerformed(ActionEvent e) {
        boolean bNote = secureNote.isSelected() && secureNote.isEnabled();
        if (bNote && !secEd.hasText()) {
            JOptionPane.showMessageDialog(this, "Type somenthing first.",
                    "Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }
        Options opts = Options.getOptions(STANDARD_MODAL);
        // Saves the shared archive setting, overrides it with this dialog's box for the protect
        // run, and puts it back after protectFiles.
        boolean bPrevArch = opts.checkArchive.isSelected();
        opts.checkArchive.setSelected(checkArchive.isSelected());
        // Only the note-plus-files case runs off the event thread, with a WaitBox shown; otherwise
        // protectFiles runs inline with a null box.
        if (bNote && st != null) {
            final WaitBox wb = new WaitBox(this,
                    "Please wait while protecting files and notes...");
            Thread t = new Thread() {
                public void run() {
                    protectFiles(wb);
                }
            };
            t.start();
            wb.setVisible(true);
        } else {
            protectFiles(null);
        }
        opts.checkArchive.setSelected(bPrevArch);
        // With no files the dialog stays open after the action.
        if (st != null)
            dispose();
    }

    public KeysChooser getEncryptFor() {
        return protectBut;
    }

    public KeysChooser getSignAs() {
        return signBut;
    }

    /**
     * Releases both choosers before the dialog itself is disposed.
     */
    public void dispose() {
        if (protectBut != null)
            protectBut.cleanup();
        if (signBut != null)
            signBut.cleanup();
        super.dispose();
    }

    /**
     * Clearing e-mail disables the note and editor even if the note box stays selected. Checking
     * e-mail again restores the editor when the note was still selected.
     */
    public void stateChanged(ChangeEvent e) {
        boolean b = checkSend.isSelected();
        secureNote.setEnabled(b);
        if (b)
            secEd.enableEditor(secureNote.isSelected());
        else
            secEd.enableEditor(false);
        updateEditorPanel();
    }

    /**
     * Shows the editor and sets a 500-pixel height when it is enabled, else 120. It re-centres on
     * the owner because the size changed.
     */
    private void updateEditorPanel() {
        boolean b = secEd.isEditorEnabled();
        secEd.setVisible(b);
        if (b)
            setSize(600, 500);
        else
            setSize(600, 120);
        setLocationRelativeTo(getOwner());
    }

    /**
     * Keeps the recipients chooser's compatibility mode equal to the stored option each time its
     * popup opens.
     */
    public void popupVisible() {
        protectBut
                .setCompatibilityMode(Options.getOptions(STANDARD_MODAL)
                        .isProtectCompat());
    }

    /**
     * Writes and saves the options only when the flag actually changed.
     */
    public void protectCompatChanged(boolean selected) {
        Options options = Options.getOptions(STANDARD_MODAL);
        if (options.isProtectCompat() != selected) {
            System.out.println("Compatibility set to: " + selected);
            options.setProtectCompat(selected);
            options.save(false);
        }
    }
}
