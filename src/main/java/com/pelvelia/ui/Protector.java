/*
 * Runs a modal progress dialog that prepares files for encryption and/or signing, hands them to a
 * FileArchiveHandler, and reports progress and results as update is called. The first time the
 * dialog is shown, one worker thread starts. It checks that keys were chosen, builds an
 * ArchiveModel, and resolves output names and overwrite conflicts for plain files, for save-as
 * names or for archive entries. It then calls protectFiles. update takes Integer progress steps
 * and ArchiveEvent messages; on the finishing event it shows an error log, a summary, optional
 * wiping and sending, then hides the dialog. The stop flag is shared by the Cancel button, every
 * early exit of the worker and wasCancelled.
 */
package com.pelvelia.ui;

import com.pelvelia.Launcher;
import com.pelvelia.Version;
import com.pelvelia.keystore.KeyRing;
import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.model.ArchiveModel;
import com.pelvelia.ui.action.SendFileAction;
import com.pelvelia.util.Cancelable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.HashSet;
import java.util.Observable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * File protector modal dialog.
 */
public class Protector extends JDialog implements Cancelable {

    //data
    private File[] data;
    /**
     * Signing key set; null means no signing. A null here together with an empty encKeys ends the
     * worker before anything is done. It also picks the wording of the error log label.
     */
    private KeyRing signSet;
    /**
     * Encryption keys; the worker and protectFiles call size() on this, so it must be non-null
     * even when empty. If none reports isPrivate(), protectFiles asks for confirmation first.
     */
    private Vector<KeyRing> encKeys;

    //array containing all exceptions
    private Vector<ArchiveEvent> exceptions;

    //ui components
    private JLabel display;
    /**
     * Progress bar whose maximum is the model's total file size and whose value grows by each
     * Integer passed to update.
     */
    private JProgressBar bar;
    /**
     * Cancel button; its listener only sets stop and leaves the dialog open.
     */
    private JButton cancelButton;

    /**
     * Model of the files to protect. It is rebuilt with a new ArchiveModel whenever conflict
     * handling drops files, so its file list, row count and size follow the files kept.
     */
    private ArchiveModel mod;
    /**
     * Created at the end of protectFiles and read again in update to get the protected files for
     * sending when no archive is used.
     */
    private FileArchiveHandler sfh;

    //state helpers
    private boolean stop;
    /**
     * Set just before the worker thread starts, so showing the dialog again does not start a
     * second worker.
     */
    private boolean started;
    /**
     * When true, the archive itself or the handler's protected files are passed to SendFileAction
     * after the final event, with note attached.
     */
    private boolean bSendFiles;
    /**
     * Text sent along with the files; empty unless setNote is called.
     */
    private String note;
    /**
     * When false, only the success summary is skipped; the error log, wiping and sending still
     * run.
     */
    private boolean bSummary;
    /**
     * When true, the worker asks for each output name (JFileChooser) or archive entry name
     * (SaveAsArchiveEntry) instead of deriving names.
     */
    private boolean bSaveAs;

    //pre-computed output files
    private Vector<File> outputFiles;

    //target archive (if protecting to an archive)
    private File archive;

    //archive entries that need to be deleted prior adding to the archive
    private HashSet<String> delFromArchive;

    /**
     * Creates new protector with JDialog parent
     * @param owner - dialog's parent
     * @param data - array of files to protect
     * @param signSet - signing key set
     * @param encKeys - encryption keys
     * @param bSendFiles - send the protected files
     * @param dest - destination archive
     */
    public Protector(
            final JDialog owner,
            final File[] data,
            final KeyRing signSet,
            final Vector<KeyRing> encKeys,
            final boolean bSendFiles,
            final File dest,
            final ProtectedFilePanel openedArchive) {
        // Both constructors differ only in owner type; all state setup and the first-show trigger
        // live in init.
        super(owner);

        init(data, signSet, encKeys, bSendFiles, dest, openedArchive);
    }

    /**
     * Creates new protector with JFrame parent
     * @param owner - dialog's parent
     * @param data - array of files to protect
     * @param signSet - signing key set
     * @param encKeys - encryption keys
     * @param bSendFiles - send the protected files
     * @param dest - destination archive
     */
    public Protector(
            final JFrame owner,
            final File[] data,
            final KeyRing signSet,
            final Vector<KeyRing> encKeys,
            final boolean bSendFiles,
            final File dest,
            final ProtectedFilePanel openedArchive) {
        // Same setup as the JDialog-owned constructor. The owner matters later, when the error log
        // picks its own parent from getOwner().
        super(owner);

        init(data, signSet, encKeys, bSendFiles, dest, openedArchive);
    }

    /**
     * Initializes dialog state
     * @param data - array of files to protect
     * @param signSet - signing key set
     * @param encKeys - encryption keys
     * @param bSendFiles - send the protected files
     * @param dest - destination archive
     */
    private void init(
            final File[] data,
            final KeyRing signSet,
            final Vector<KeyRing> encKeys,
            final boolean bSendFiles,
            final File dest,
            final ProtectedFilePanel openedArchive) {

        this.bSendFiles = bSendFiles;
        note = "";
        // A null archive means plain output files. A non-null archive means protection into that
        // archive, which changes how the ArchiveModel is built and how names are resolved.
        archive = dest;

        // Collects each non-final ArchiveEvent that reports isException; they are all listed in
        // the log dialog at the end.
        exceptions = new Vector<ArchiveEvent>();
        stop = false;
        started = false;
        // These components must exist before jbInit lays them out.
        display = new JLabel();
        cancelButton = new JButton();
        bar = new JProgressBar();
        // The summary is on by default; setShowSummary may turn it off.
        bSummary = true;

        // The window close button is ignored, so the dialog disappears only where the code calls
        // setVisible(false).
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setTitle("Protecting files ...");
        setSize(new Dimension(580, 140));
        // Being modal, showing the dialog blocks the caller until the worker or update hides it.
        // The caller can then read wasCancelled and toDeleteFromArchive.
        setModal(true);
        setResizable(false);

        // jbInit runs before the key and data fields are set; it only uses display, bar and
        // cancelButton.
        jbInit();
        this.signSet = signSet;
        this.encKeys = encKeys;
        this.data = data;

        display.setVisible(true);

        // Preparation starts from the componentShown event rather than from the constructor, so it
        // begins once the dialog is on screen and the modal show call is blocking the caller.
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {

                // componentShown fires on every show; started limits this to a single worker.
                if (!started) {

                    // The work runs on a new thread, so this event handler returns at once while
                    // the thread opens its own prompts.
                    Thread t = new Thread() {
                        public void run() {

                            /* this should be the first check */
                            if (encKeys.size() == 0 && signSet == null) {
                                // This tells apart two cases: policy switches forbid both
                                // encryption and signing, or the user simply chose no key.
                                PGPKeyStore kstore = PGPKeyStore.getInstance();
                                boolean bUseEnc = kstore.getSwitch("Policy_UseEncryption");
                                boolean bUseSign = kstore.getSwitch("Policy_UseSigning");
                                if (!bUseEnc && !bUseSign) {
                                    JOptionPane.showMessageDialog(Protector.this, "You aren't allowed to use encryption and signing.",
                                            "Policy", JOptionPane.INFORMATION_MESSAGE);
                                } else {
                                    JOptionPane.showMessageDialog(Protector.this, "Please select a signing key and/or protection keys",
                                            Version.NAME, JOptionPane.WARNING_MESSAGE);
                                }
                                // Every early exit sets stop and hides the dialog, which releases
                                // the modal caller and makes wasCancelled return true.
                                stop = true;
                                setVisible(false);
                                return;
                            }

                            try {
                                // The indices of this array are what showOptionDialog returns
                                // below: 0 Yes, 1 No, 2 Yes to All, 3 No to All, 4 Cancel. A
                                // closed prompt gives CLOSED_OPTION.
                                String[] opts = new String[]{"Yes", "No", "Yes to All", "No to All", "Cancel"};
                                // The second argument tells the model whether the files go into an
                                // archive.
                                mod = new ArchiveModel(Protector.this.data, Protector.this.archive != null);

                                //we are about to protect files for a particular archive and
                                //the selected files are not in the same location ( drive actually )
                                if (Protector.this.archive != null && mod.getCommonParent() == null) {
                                    JOptionPane.showMessageDialog(Protector.this,
                                            "Selected files can't be added to an archive because are not on the same drive.",
                                            Version.NAME, JOptionPane.ERROR_MESSAGE);
                                    stop = true;
                                    setVisible(false);
                                    return;
                                }

                                // o supplies the protect folder and the overwrite setting used for
                                // plain output files.
                                Options o = Options.getOptions(ModalDialog.STANDARD_MODAL);

                                // The extension is appended to derived names and to typed names
                                // that lack a dot; ".asc" is used when the main options ask for
                                // ASC output.
                                String ext = ".pgp";
                                if (Main.getOptions().isASCOutput()) {
                                    ext = ".asc";
                                }

                                // vData collects the files from toProtect that survive the
                                // prompts, in the same order.
                                Vector<File> toProtect = mod.getFiles();
                                Vector<File> vData = new Vector<File>(toProtect.size());

                                // With plain output files, the worker either asks for every name
                                // (bSaveAs) or, when overwriting is off, asks about existing
                                // outputs. With overwriting on, nothing happens here and
                                // protectFiles derives all names.
                                if (Protector.this.archive == null) {

                                    if (bSaveAs) {

                                        JFileChooser jfc = new JFileChooser();
                                        boolean bSetDir = false;
                                        // When the protect folder is the files' own folder, the
                                        // chooser starts in the parent of the first file.
                                        // Otherwise it starts in the configured folder.
                                        if (o.getProtectFolder().equals(Options.ORIGINAL_FOLDER)) {
                                            bSetDir = true;
                                        } else {
                                            jfc.setCurrentDirectory(new File(o.getProtectFolder()));
                                        }

                                        for (File fileToProtect : toProtect) {
                                            if (bSetDir) {
                                                // bSetDir is cleared after the first file, so later
                                                // chooser openings stay in whatever folder the user
                                                // last used.
                                                jfc.setCurrentDirectory(fileToProtect.getParentFile());
                                                bSetDir = false;
                                            }

                                            jfc.setDialogTitle("Protect \"" + fileToProtect.toString() + "\" as");
                                            // The suggested name is the full input path plus the
                                            // extension, e.g. C:\docs\a.txt becomes
                                            // C:\docs\a.txt.pgp.
                                            jfc.setSelectedFile(new File(fileToProtect.toString() + ext));

                                            String cfn;

                                            while (true) {
                                                // The loop repeats for the same file until a name is
                                                // accepted; answering No to the overwrite prompt
                                                // reopens the chooser.
                                                int nRes = jfc.showSaveDialog(Protector.this);

                                                if (nRes == JFileChooser.APPROVE_OPTION) {

                                                    File dest = jfc.getSelectedFile();

                                                    cfn = dest.toString();
                                                    // Only the last path component is checked for a dot,
                                                    // e.g. "report" becomes "report.pgp" but "report.v2"
                                                    // is kept as typed.
                                                    if (dest.getName().lastIndexOf('.') == -1) {//append .pgp/.asc
                                                        dest = new File(cfn + ext);
                                                    }

                                                    // An existing file is asked about only when
                                                    // overwriting is disabled. A new file, or any file
                                                    // with overwriting enabled, is accepted at once.
                                                    if (dest.exists()) {
                                                        if (!o.isOverWriteFilesOnProtect()) {
                                                            nRes = JOptionPane.showConfirmDialog(Protector.this,
                                                                    "File \"" + dest.toString() + "\" already exists. Do you want to overwrite it?",
                                                                    "Overwrite",
                                                                    JOptionPane.YES_NO_CANCEL_OPTION);

                                                            if (nRes == JOptionPane.YES_OPTION) { //confirmed
                                                                vData.add(dest);
                                                                break;
                                                            } else if (nRes == JOptionPane.NO_OPTION) { //let the user select another file
                                                                continue;
                                                            } else { //cancel or dialog closed
                                                                // Cancel on the overwrite prompt ends the whole run,
                                                                // not just this file.
                                                                stop = true;
                                                                setVisible(false);
                                                                return;
                                                            }
                                                        } else { //overwrite enabled
                                                            vData.add(dest);
                                                            break;
                                                        }
                                                    } else {
                                                        vData.add(dest);
                                                        break;
                                                    }
                                                } else {  //cancel
                                                    // Cancelling the chooser for any file ends the whole
                                                    // run.
                                                    stop = true;
                                                    setVisible(false);
                                                    return;
                                                }
                                            }
                                        }

                                        // There is one chosen output per file, in toProtect order;
                                        // protectFiles hands this list to the model unchanged.
                                        outputFiles = vData;
                                    } else if (!o.isOverWriteFilesOnProtect()) { //should we check for duplicates ?

                                        // -1 means no answer yet. Once 2 (Yes to All) or 3 (No to
                                        // All) is chosen, the prompt is not shown again and that
                                        // answer applies to every later existing output.
                                        int nChoice = -1;
                                        String protectFolder = o.getProtectFolder();

                                        for (File inputFile : toProtect) {

                                            File outputFile;

                                            // This is the same naming rule as in protectFiles, so
                                            // the file checked here is the one that will be
                                            // written. The name is the input path plus the
                                            // extension in the original folder, or otherwise the
                                            // protect folder, '/', the file name and the
                                            // extension.
                                            if (protectFolder.equals(Options.ORIGINAL_FOLDER)) {
                                                outputFile = new File(inputFile.toString() + ext);
                                            } else {
                                                outputFile = new File(protectFolder + '/' + inputFile.getName() + ext);
                                            }

                                            //output file already exists ?
                                            if (outputFile.exists()) {

                                                //if the user didn't say yes/no to all then prompt the confirm dialog
                                                if (nChoice != 2 && nChoice != 3) {

                                                    nChoice = JOptionPane.showOptionDialog(Protector.this,
                                                            "Do you want to overwrite \"" + outputFile + "\"?",
                                                            "Overwrite file",
                                                            JOptionPane.YES_NO_CANCEL_OPTION,
                                                            JOptionPane.QUESTION_MESSAGE, null,
                                                            opts,
                                                            opts[1]);
                                                }

                                                // Choices 1 and 3 match no case and leave the file
                                                // out. Example: three existing outputs; No on the
                                                // first skips it, and Yes to All on the second keeps
                                                // it and keeps the third without asking.
                                                switch (nChoice) {

                                                    case JOptionPane.CLOSED_OPTION:
                                                    case 4: //"Cancel"
                                                        stop = true;
                                                        setVisible(false);
                                                        return;
                                                    case 0: //"Yes"
                                                    case 2: //"Yes to All"
                                                        vData.add(inputFile);
                                                }
                                            } else {
                                                // A file whose output does not exist yet is always
                                                // kept.
                                                vData.add(inputFile);
                                            }
                                        }

                                        // Every file was declined, so there is nothing to protect
                                        // and the run ends as if cancelled.
                                        if (vData.size() == 0) {
                                            stop = true;
                                            setVisible(false);
                                            return;
                                        }

                                        //if we have less files than requested then rebuild the source data
                                        if (vData.size() != toProtect.size()) {
                                            // The model is rebuilt from the kept files so that its
                                            // row count, size and file list match. outputFiles
                                            // stays null here, and protectFiles derives names from
                                            // the new model.
                                            Protector.this.data = new File[vData.size()];
                                            vData.copyInto(Protector.this.data);

                                            mod = new ArchiveModel(Protector.this.data, Protector.this.archive != null);
                                        }
                                    }
                                } else { //we are about to add files to an archive
                                    // ot supplies the same-folder and protect-folder settings that
                                    // decide which prefix is cut off file paths to form entry
                                    // names.
                                    Options ot = Options.getOptions(ModalDialog.STANDARD_MODAL);
                                    String strCommonParent;

                                    // The archive entry prefix comes from the files' common parent
                                    // in same-folder mode and when names are prompted for; otherwise
                                    // the configured protect folder is stripped.
                                    if (ot.isProtectToSameFolder() || bSaveAs) {
                                        // getCommonParent is non-null here, since a null value for
                                        // an archive run already ended the worker above.
                                        strCommonParent = mod.getCommonParent().toString();
                                    } else {
                                        strCommonParent = ot.getProtectFolder();
                                    }

                                    // The trailing separator makes nToRemove cover it too. For
                                    // example, C:\docs gives the prefix C:\docs\ of length 8, and
                                    // C:\docs\sub\a.txt yields the entry sub\a.txt.
                                    if (!strCommonParent.endsWith(File.separator)) {
                                        strCommonParent += File.separator;
                                    }

                                    int nToRemove = strCommonParent.length();
                                    String entry;

                                    //get the archive entry name for the file to be protected
                                    if (bSaveAs) {

                                        // The entry prompt is parented to the top-level window
                                        // holding this dialog, whether a frame or a dialog.
                                        Component c = SwingUtilities.getRoot(Protector.this);

                                        SaveAsArchiveEntry se;

                                        if (c instanceof JFrame) {
                                            se = new SaveAsArchiveEntry((JFrame) c);
                                        } else {
                                            se = new SaveAsArchiveEntry((JDialog) c);
                                        }

                                        // entries holds one path of "archive", the separator and a
                                        // name per file. It also refuses the same entry name
                                        // chosen twice in this run.
                                        Vector<File> entries = new Vector<File>(toProtect.size());

                                        for (File fileToProtect : toProtect) {

                                            String fn = fileToProtect.toString();
                                            // The default entry is the file path minus the
                                            // common-parent prefix.
                                            entry = fn.substring(nToRemove, fn.length());

                                            se.setTitle("Archive entry for \"" + entry + "\"");
                                            se.setEntry(entry + ext);

                                            File dest;

                                            while (true) {
                                                // The prompt is modal; it returns once OK with a
                                                // non-empty name or Cancel is pressed.
                                                se.setVisible(true);

                                                if (se.entryName == null) { //cancel
                                                    stop = true;
                                                    setVisible(false);
                                                    return;
                                                } else {
                                                    // The whole entry text is checked for a dot, not
                                                    // just its last component, so "dir.x/report" gets no
                                                    // extension while "report" becomes "report.pgp".
                                                    if (se.entryName.lastIndexOf('.') == -1) {//append .pgp/.asc
                                                        se.entryName += ext;
                                                    }

                                                    // A leading separator is not doubled, e.g. "\a.pgp"
                                                    // and "a.pgp" both become archive\a.pgp.
                                                    if (se.entryName.startsWith(File.separator)) {
                                                        dest = new File("archive" + se.entryName);
                                                    } else {
                                                        dest = new File("archive" + File.separator + se.entryName);
                                                    }

                                                    // File equality compares paths, so an entry already
                                                    // chosen for an earlier file shows the error below
                                                    // and the prompt opens again.
                                                    if (!entries.contains(dest)) {
                                                        entries.add(dest);
                                                        break;
                                                    }
                                                }

                                                JOptionPane.showMessageDialog(Protector.this,
                                                        "Archive already contains entry \"" +
                                                                se.entryName + "\"",
                                                        "Error",
                                                        JOptionPane.ERROR_MESSAGE);
                                            }
                                        }

                                        outputFiles = entries;
                                        // The model is adjusted after outputFiles is set to
                                        // save-as entries. The same call follows every rebuild of
                                        // the model with these entries further down.
                                        mod.saveAsAdjustCommonParent();
                                        // After a save-as, outputFiles hold "archive", the
                                        // separator and the entry name, so the prefix to strip for
                                        // conflict checks becomes "archive" and the separator
                                        // instead of the common parent.
                                        nToRemove = ("archive" + File.separator).length();
                                    }

                                    // user asked to add the files to an archive that is already open
                                    // so we need to check for entry name conflicts
                                    if (openedArchive != null) {
                                        // entries is kept only when outputFiles exists, so that it
                                        // can be trimmed in step with vData.
                                        Vector<File> entries = null;

                                        if (outputFiles != null) {
                                            entries = new Vector<File>();
                                        }

                                        // Holds the entries the user agreed to overwrite.
                                        // toDeleteFromArchive returns it, and it stays null when
                                        // no opened archive was given.
                                        delFromArchive = new HashSet<String>();

                                        int nChoice = -1;

                                        // An index loop is used because outputFiles and toProtect
                                        // are parallel lists.
                                        for (int i = 0, n = toProtect.size(); i < n; i++) {

                                            String crtFile;

                                            if (outputFiles != null) {
                                                // The candidate name is built one of three ways to
                                                // match the later output: a save-as path, an input
                                                // path plus the extension, or the protect-folder
                                                // prefix, file name and extension.
                                                crtFile = outputFiles.get(i).toString();
                                            } else if (ot.isProtectToSameFolder()) {
                                                crtFile = toProtect.get(i).toString() + ext;
                                            } else { // written as protect folder, file name, extension
                                                crtFile = strCommonParent + toProtect.get(i).getName() + ext;
                                            }

                                            // For example, with save-as, archive\x\y.pgp minus its
                                            // 8-character prefix gives x\y.pgp.
                                            String crtEntry = crtFile.substring(nToRemove, crtFile.length());

                                            //check for conflicts
                                            if (openedArchive.containsEntry(crtEntry)) {
                                                // This uses the same Yes/No/to-All handling as for
                                                // plain files, with nChoice kept across the loop.
                                                if (nChoice != 2 && nChoice != 3) {

                                                    nChoice = JOptionPane.showOptionDialog(Protector.this,
                                                            "Do you want to overwrite archive entry \"" + crtEntry + "\"?",
                                                            "Overwrite archive entry",
                                                            JOptionPane.YES_NO_CANCEL_OPTION,
                                                            JOptionPane.QUESTION_MESSAGE, null,
                                                            opts,
                                                            opts[1]);
                                                }

                                                switch (nChoice) {
                                                    case JOptionPane.CLOSED_OPTION:
                                                    case 4: //"Cancel"
                                                        stop = true;
                                                        setVisible(false);
                                                        return;

                                                    case 0: //"Yes"
                                                    case 2: //"Yes to All"
                                                        // The clashing entry is recorded for deletion, and
                                                        // the file stays in the run with its save-as entry,
                                                        // if any.
                                                        delFromArchive.add(crtEntry);

                                                        vData.add(toProtect.get(i));

                                                        if (outputFiles != null) {
                                                            entries.add(outputFiles.get(i));
                                                        }
                                                }
                                            } else {
                                                // A file with no clash is always kept, together with
                                                // its save-as entry when one exists.
                                                vData.add(toProtect.get(i));

                                                if (outputFiles != null) {
                                                    entries.add(outputFiles.get(i));
                                                }
                                            }
                                        }

                                        // Every file was declined, so the run ends as if
                                        // cancelled.
                                        if (vData.size() == 0) {
                                            stop = true;
                                            setVisible(false);
                                            return;
                                        }

                                        //did we loose any files ?
                                        if (vData.size() != toProtect.size()) {
                                            // Only the kept files are copied back into data before
                                            // the model is rebuilt from them.
                                            Protector.this.data = new File[vData.size()];
                                            vData.copyInto(Protector.this.data);

                                            mod = new ArchiveModel(Protector.this.data, Protector.this.archive != null);

                                            //we must also re-adjust the files to protect
                                            if (entries != null) {
                                                // outputFiles is trimmed only here, to match the
                                                // rebuilt model. When no file was dropped, both stay
                                                // as they are.
                                                outputFiles = entries;
                                                mod.saveAsAdjustCommonParent();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception during preparation, including one from building
                                // the model, ends the run with this message.
                                JOptionPane.showMessageDialog(Protector.this, "Couldn't find any files that can be protected.", Version.NAME, JOptionPane.WARNING_MESSAGE);
                                stop = true;
                                setVisible(false);
                                return;
                            }

                            // This is reached only when preparation finished without an early
                            // return.
                            display.setText("Files ready to protect: " + mod.getRowCount());
                            display.setVisible(true);

                            bar.setValue(0);
                            bar.setMinimum(0);
                            bar.setMaximum((int) mod.getTotalFileSize());
                            // Repaints the reset bar at once rather than waiting for a queued
                            // repaint.
                            bar.paintImmediately(bar.getBounds());
                            // protectFiles runs on this same worker thread.
                            protectFiles();
                        }
                    };

                    // started is set before start, so a componentShown event during the run sees
                    // it.
                    started = true;
                    t.start();
                }
            }
        });
    }

    /**
     * Sets a message that will be attached while sending the files
     * @param s - text to attach
     */
    public void setNote(final String s) {
        // The note is read only when sending after the final event, so it can be set any time
        // before processing ends.
        note = s;
    }

    /**
     * Controls whether the the summary message will be shown or not
     * @param b - is summary enabled (default value is true)
     */
    public void setShowSummary(final boolean b) {
        // Affects only the success summary shown in update.
        bSummary = b;
    }

    /**
     * Controls whether the user will be presented with save file dialogs
     * @param b - asks for output file name
     */
    public void setSaveAs(final boolean b) {
        // Must be set before the dialog is shown, because the worker reads it during preparation.
        bSaveAs = b;
    }

    /**
     * Entries to delete from the opened archive
     * @return Set of entries to delete from the opened archive
     */
    public HashSet<String> toDeleteFromArchive() {
        // Returns null unless an opened archive was passed in and its conflict check ran.
        // Otherwise it returns the entries the user chose to overwrite in that archive.
        return delFromArchive;
    }

    /**
     * Called by the File Archive Handler
     *
     * @param obs - observable object
     * @param ae - event
     */
    public void update(final Observable obs, final Object ae) {
        // Integer arguments are progress steps added to the bar. An ArchiveEvent is either an
        // ordinary message, which updates the label and collects errors, or the finishing event,
        // which starts the wrap-up. Other argument types are ignored.
        if (ae instanceof Integer) {
            bar.setValue(bar.getValue() + ((Integer) ae).intValue());
        } else if (ae instanceof ArchiveEvent) {
            ArchiveEvent e = (ArchiveEvent) ae;
            if (e.isFinished()) {
                // The selection is cleared now, and the tree is refreshed after the dialog is
                // hidden.
                final FileSystemTree tree = Main.mainWnd.getFileTree();
                tree.clearSelection();

                // The log lists every collected error event in a JList, which shows each event's
                // toString.
                if (exceptions.size() > 0) {

                    Window owner = getOwner();
                    // When the owner is a ShellProtect, the log is parented to Launcher.hw
                    // instead.
                    if (owner instanceof ShellProtect) {
                        owner = Launcher.hw;
                    }

                    final JDialog box;
                    // The owner must be a JDialog or a JFrame. The log is modal, so update waits
                    // here until OK or the close button hides it.
                    if (owner instanceof JDialog) {
                        box = new JDialog((JDialog) owner, "Protection Log", true);
                    } else {
                        box = new JDialog((JFrame) owner, "Protection Log", true);
                    }

                    // The list is backed directly by the exceptions vector.
                    JList list = new JList(exceptions);
                    JScrollPane logScroll = new JScrollPane(list);
                    logScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
                    JButton but = new JButton("OK");
                    but.setMnemonic('o');
                    but.setActionCommand("ok");
                    but.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    but.addActionListener(new ActionListener() {
                        public void actionPerformed(final ActionEvent e) {
                            box.setVisible(false);
                        }
                    });

                    box.setSize(new Dimension(600, 300));
                    box.setLocationRelativeTo(this);
                    box.setModal(true);

                    // build the content
                    JPanel content = new JPanel();
                    GridBagLayout gridBagLayout = new GridBagLayout();
                    GridBagConstraints constraints = new GridBagConstraints();
                    content.setLayout(gridBagLayout);
                    content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                    JLabel label;

                    // The wording depends only on whether a signing key set was given.
                    if (signSet != null) {
                        label = new JLabel("There were errors during encryption and signing:");
                    } else {
                        label = new JLabel("There were errors during encryption:");
                    }

                    constraints.gridx = 0;
                    constraints.gridy = 0;
                    constraints.gridwidth = 1;
                    constraints.gridheight = 1;
                    constraints.fill = GridBagConstraints.NONE;
                    constraints.weightx = 0.0;
                    constraints.weighty = 0.0;
                    constraints.anchor = GridBagConstraints.WEST;
                    gridBagLayout.setConstraints(label, constraints);
                    content.add(label);

                    constraints.gridx = 0;
                    constraints.gridy = 1;
                    constraints.gridwidth = 1;
                    constraints.gridheight = 1;
                    // Only the list row has weights, so it takes all extra space in the log
                    // window.
                    constraints.fill = GridBagConstraints.BOTH;
                    constraints.weightx = 1.0;
                    constraints.weighty = 1.0;
                    constraints.anchor = GridBagConstraints.CENTER;
                    gridBagLayout.setConstraints(logScroll, constraints);
                    content.add(logScroll);

                    constraints.gridx = 0;
                    constraints.gridy = 2;
                    constraints.gridwidth = 1;
                    constraints.gridheight = 1;
                    constraints.fill = GridBagConstraints.NONE;
                    constraints.weightx = 0.0;
                    constraints.weighty = 0.0;
                    constraints.anchor = GridBagConstraints.CENTER;
                    constraints.insets.top = 5;
                    gridBagLayout.setConstraints(but, constraints);
                    content.add(but);

                    box.setContentPane(content);
                    box.setVisible(true);
                }

                // The summary is skipped when an archive run was cancelled or bSummary is off.
                // Below, it is also skipped when any error was logged.
                if (!(archive != null && wasCancelled())
                        && bSummary) {
                    Options options = Options.getOptions(ModalDialog.STANDARD_MODAL);
                    if (exceptions.size() == 0) { //successfully finished processing files
                        // The message depends on the same-folder setting and on the archive. For
                        // example, no archive and a set protect folder give "stored to <folder>
                        // folder".
                        if (options.isProtectToSameFolder()) { //protect to same folder
                            // A count of zero processed files is reported only in same-folder
                            // mode.
                            if (e.getNumberProcessed() == 0) { //no files were protected !
                                JOptionPane.showMessageDialog(this,
                                        "No files have been protected.",
                                        Version.NAME,
                                        JOptionPane.INFORMATION_MESSAGE);
                            } else if (archive != null) {
                                JOptionPane.showMessageDialog(this,
                                        "Your protected files have been stored in \"" + archive +
                                                "\".\nTotal files protected " + e.getNumberProcessed() + '.',
                                        Version.NAME,
                                        JOptionPane.INFORMATION_MESSAGE);
                            } else {
                                JOptionPane.showMessageDialog(this,
                                        "Your protected files have been stored in the same folder as the unprotected files.\nTotal files protected " + e.getNumberProcessed() + '.',
                                        Version.NAME,
                                        JOptionPane.INFORMATION_MESSAGE);
                            }
                        } else {
                            if (archive != null) {
                                JOptionPane.showMessageDialog(this,
                                        "Your protected files have been stored in \"" + archive +
                                                "\".\nTotal files protected " + e.getNumberProcessed() + '.',
                                        Version.NAME,
                                        JOptionPane.INFORMATION_MESSAGE);
                            } else {
                                JOptionPane.showMessageDialog(this,
                                        "Your protected files have been stored to \"" +
                                                Options.getOptions(ModalDialog.STANDARD_MODAL).getProtectFolder() + "\" folder.\nTotal files protected " + e.getNumberProcessed() + '.',
                                        Version.NAME,
                                        JOptionPane.INFORMATION_MESSAGE);
                            }
                        }
                    }
                }

                //do we have to wipe the files used in the protection process ?
                if (Options.getOptions(ModalDialog.STANDARD_MODAL).isWipeFiles()) {
                    // Wiping needs the processed count to equal mod.getFilesToWipe().length. For
                    // example, 5 files to wipe but 4 processed shows this message instead of
                    // wiping.
                    if (e.getNumberProcessed() != 0) {
                        if (e.getNumberProcessed() == mod.getFilesToWipe().length) {
                            wipeFiles();
                        } else { //some files were not processed so filenames to wipe do not match
                            JOptionPane.showMessageDialog(this,
                                    "Please use the secure delete facility from the menu",
                                    Version.NAME,
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                    }
                }

                // Hiding the modal dialog releases its caller; the tree refresh and sending still
                // run in this call.
                setVisible(false);
                tree.refresh();

                //send the protected files
                if (bSendFiles) {
                    // With an archive, only the archive file is sent. Otherwise the handler's list
                    // is sent, and nothing is sent if it is null.
                    if (archive != null) {
                        Vector<File> v = new Vector<File>(1);
                        v.add(archive);
                        SendFileAction.sendFiles(v, note);
                    } else {
                        Vector<File> protectedFiles = sfh.getProtectedFiles();
                        if (protectedFiles != null) {
                            SendFileAction.sendFiles(protectedFiles, note);
                        }
                    }
                }
            } else //process the new event
            {
                // For non-final events, errors are kept for the final log, and each message
                // replaces the label text.
                if (e.isException()) {
                    exceptions.add(e);
                }

                display.setText(e.getMessage());
            }
        }
    }

    /**
     * Wipe the files provided in the archive model
     */
    private void wipeFiles() {
        // The tree selection is cleared before the wipe box opens.
        Main.mainWnd.getFileTree().clearSelection();

        // The wipe box is owned by this dialog and receives the model's list of files to wipe.
        WipeBox wb = new WipeBox(this, mod.getFilesToWipe(), ModalDialog.STANDARD_MODAL);
        wb.setSize(560, 260);
        wb.setLocationRelativeTo(this);
        wb.setVisible(true);
    }

    /**
     * Protects the provided files
     */
    private void protectFiles() {
        //see if private key is chosed, there is warning if needed
        boolean warn = true;

        // The warning stays on only when encryption keys were given and none of them reports
        // isPrivate(). With no encryption keys (signing only) there is no warning. Example: two
        // keys, both non-private, bring up the prompt.
        if (encKeys.size() != 0) {
            for (KeyRing keyRing : encKeys) {
                if (keyRing.isPrivate()) {
                    warn = false;
                }
            }
        } else { //no keys selected --> we're not protecting
            warn = false;
        }

        if (warn) {
            stop = false;
            int opt = JOptionPane.showConfirmDialog(this, "Warning! You will not be able to unprotect these files. Continue?", Version.NAME, JOptionPane.YES_NO_OPTION);
            // No, or closing the prompt, ends the run.
            if (opt != JOptionPane.YES_OPTION) {
                stop = true;
                setVisible(false);
            }

            // stop is reset before the prompt so that only a "Yes" answer here goes on.
            if (stop) { //Cancel button pressed
                return;
            }
        }

        Vector<File> vfiles = mod.getFiles();
        // outputFiles is null unless a save-as step set it. Names are then derived here with the
        // same rule as the overwrite check, so both agree.
        if (outputFiles == null) { //was not asked to show dialog or overwrite to all

            outputFiles = new Vector<File>(vfiles.size());

            String protectFolder = Options.getOptions(ModalDialog.STANDARD_MODAL).getProtectFolder();

            String ext = ".pgp";
            // This must match the extension the worker used when it checked for existing outputs.
            if (Main.getOptions().isASCOutput()) {
                ext = ".asc";
            }

            for (File inputFile : vfiles) {
                File outputFile;

                if (protectFolder.equals(Options.ORIGINAL_FOLDER)) {
                    outputFile = new File(inputFile.toString() + ext);
                } else {
                    outputFile = new File(protectFolder + '/' + inputFile.getName() + ext);
                }

                outputFiles.add(outputFile);
            }
        }

        // The model gets one output per file, in getFiles order.
        mod.setOutputFiles(outputFiles);

        // Creating the handler is the worker's last step. It is given this dialog, the model with
        // its outputs, the keys, the target archive and the ASC flag.
        sfh = new FileArchiveHandler(this, mod, signSet, encKeys, archive, Main.getOptions().isASCOutput(), false);
    }

    /**
     * Interface builder
     */
    private void jbInit() {

        // This text remains until the worker sets the file count.
        display.setText("Loading files please wait ...");
        display.setIcon(IconFactory.getInstance().getIcon("fa_logo24.gif"));

        cancelButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        cancelButton.setToolTipText("Cancel protect files");
        cancelButton.setIcon(IconFactory.getInstance().getIcon("Stop16.gif"));
        cancelButton.setText("Cancel");
        // Cancel only raises stop; the dialog stays up. The flag is reported by wasCancelled and
        // also suppresses the summary for archive runs.
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stop = true;
            }
        });

        // The three rows are the status label, the stretching progress bar and the centred Cancel
        // button.
        GridBagLayout gridBagLayout = new GridBagLayout();
        JPanel content = new JPanel(gridBagLayout);
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets.bottom = 5;
        gridBagLayout.setConstraints(display, constraints);
        content.add(display);

        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        // Only the bar fills horizontally and takes the extra width.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.insets.top = 5;
        constraints.insets.bottom = 5;
        constraints.anchor = GridBagConstraints.WEST;
        gridBagLayout.setConstraints(bar, constraints);
        content.add(bar);

        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.insets.top = 5;
        constraints.insets.bottom = 0;
        constraints.anchor = GridBagConstraints.CENTER;
        gridBagLayout.setConstraints(cancelButton, constraints);
        content.add(cancelButton);

        setContentPane(content);
    }

    /**
     * Gets if the cancel button was pressed
     *
     * @return true if the cancel button was pressed
     */
    public boolean wasCancelled() {
        // Returns true after any early exit of preparation, after Cancel, or after declining the
        // no-private-key warning.
        return stop;
    }

    /**
     * Dialog asking for an archive entry name
     */
    public static class SaveAsArchiveEntry extends JDialog implements ActionListener {

        /**
         * Result of the prompt: the text typed on OK, or null on Cancel. The caller reads it after
         * setVisible(true) returns.
         */
        public String entryName;
        private JTextField name;

        /**
         * The prompt is modal with an empty title; the caller sets the title for each file.
         */
        public SaveAsArchiveEntry(final JFrame owner) {
            super(owner, "", true);
            init();
        }

        public SaveAsArchiveEntry(final JDialog owner) {
            super(owner, "", true);
            init();
        }

        /**
         * The layout is a label, a text field and an OK/Cancel row. OK is the default button, so
         * Enter accepts.
         */
        private void init() {
            JPanel content = new JPanel();
            content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            GridBagLayout gridBagLayout = new GridBagLayout();
            GridBagConstraints constraints = new GridBagConstraints();
            content.setLayout(gridBagLayout);

            JLabel l = new JLabel("Enter archive entry name:");
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.fill = GridBagConstraints.NONE;
            constraints.weightx = 0.0;
            constraints.weighty = 0.0;
            constraints.anchor = GridBagConstraints.WEST;
            gridBagLayout.setConstraints(l, constraints);
            content.add(l);

            name = new JTextField();

            constraints.gridx = 0;
            constraints.gridy = 1;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            constraints.weighty = 0.0;
            constraints.anchor = GridBagConstraints.WEST;
            gridBagLayout.setConstraints(name, constraints);
            content.add(name);

            JPanel p = new JPanel(new GridLayout(1, 2, 8, 8));
            JButton ok = new JButton("OK");
            ok.addActionListener(this);
            p.add(ok);

            JButton b = new JButton("Cancel");
            b.addActionListener(this);
            p.add(b);

            constraints.gridx = 0;
            constraints.gridy = 2;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.fill = GridBagConstraints.NONE;
            constraints.weightx = 0.0;
            constraints.weighty = 0.0;
            constraints.insets.top = 8;
            constraints.anchor = GridBagConstraints.CENTER;
            gridBagLayout.setConstraints(p, constraints);
            content.add(p);

            getContentPane().add(content, BorderLayout.CENTER);

            setResizable(false);
            setSize(350, 110);
            setLocationRelativeTo(getOwner());
            // The close button is ignored, so only OK with a non-empty name, or Cancel, hides the
            // prompt.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            getRootPane().setDefaultButton(ok);
            name.requestFocus();
        }

        /**
         * The whole text is selected, so typing replaces the suggestion.
         */
        public void setEntry(final String s) {
            name.setText(s);
            name.selectAll();
        }

        /**
         * Dispatches on the action command, which for these buttons is their text, "OK" or
         * "Cancel".
         */
        public void actionPerformed(final ActionEvent e) {
            String cmd = e.getActionCommand();

            if (cmd.equals("OK")) {
                entryName = name.getText();

                // An empty name keeps the prompt open, and the caller is still blocked.
                if (entryName.length() == 0) {
                    JOptionPane.showMessageDialog(this, "You must enter an entry name.", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                setVisible(false);
            } else if (cmd.equals("Cancel")) {
                // null tells the caller the user cancelled.
                entryName = null;
                setVisible(false);
            }
        }
    }
}
