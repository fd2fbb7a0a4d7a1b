/*
 * Opens the files named by a tokenizer in a ProtectedFilePanel inside a dialog and starts
 * extraction once the event queue reaches it. When the panel reports no protected files, handleKey
 * tries to treat a single file as an OpenPGP key file and offers to import its keys. Any other
 * failure is printed and shown in an error box. The dialog shows itself from the constructor only
 * on the success path; otherwise it serves only as the parent of the message boxes.
 */
package com.pelvelia.ui;

import com.pelvelia.Launcher;
import com.pelvelia.crypto.PGPReader;
import com.pelvelia.keystore.KeyRing;
import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.keystore.PGPKeyStoreException;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ShellUnprotect extends ModalDialog {
    /**
     * Builds and shows the whole dialog inside the constructor, so callers need do nothing more
     * than construct it.
     */
    public ShellUnprotect(StringTokenizer st) {
        super(Launcher.hw, "Unprotect", SIMULATE_MODAL);
        Vector<File> v = Main.buildFileList(st);
        File[] fl = new File[v.size()];
        v.copyInto(fl);
        try {
            final ProtectedFilePanel pf = new ProtectedFilePanel(fl, true);
            Container c = getContentPane();
            c.add(pf, BorderLayout.CENTER);
            // Extraction is queued to run after the constructor finishes sizing and showing the
            // dialog.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    pf.extract();
                }
            });
            setSize(400, 450);
            setLocationRelativeTo(Launcher.hw);
            setVisible(true);
        } catch (ProtectedFilePanel.NoFilesFound e) {
            if (!handleKey(fl))
                JOptionPane.showMessageDialog(this,
                        "Could not find any protected files.", "Error",
                        JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Failed to read files. Error: " + e.getMessage(), "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns true once the single file is recognised as a key file, even if no import dialog was
     * created or no keys were imported. It returns false for zero or several files, for a non-key
     * file, or on a read error, which then adds the caller's "no protected files" box.
     */
    private boolean handleKey(File[] fl) {
        if (fl.length == 1) {
            try {
                // The file is opened only to read its security info, and the reader is closed
                // before that info is checked.
                PGPReader pgpReader = new PGPReader(new FileInputStream(fl[0]), fl[0].toString(), false);
                pgpReader.close();
                if (!pgpReader.getSecurityInfo().isKey()) {
                    return false;
                }
                Vector<KeyRing> importKeys = PGPKeyStore.readOpenPGPKeys(fl[0]);
                ImportKeysDlg importKeysDlg = ImportKeysDlg.createDialog(this, importKeys, false);
                if (importKeysDlg != null) {
                    importKeysDlg.setVisible(true);
                    int keysImported = importKeysDlg.getNumberOfKeysImported();
                    // The keystore is saved only when at least one key was imported.
                    if (keysImported > 0) {
                        JOptionPane.showMessageDialog(this,
                                                      "Successfully imported "
                                                      + importKeysDlg.getNumberOfKeysImported()
                                                      + " keys.",
                                                      "Import",
                                                      JOptionPane.INFORMATION_MESSAGE);
                        PGPKeyStore.getInstance().save();
                    }
                }
                return true;
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this,
                                              "Failed to process file \""
                                              + fl[0] + "\". Error: "
                                              + e.getMessage());
                return false;
            } catch (PGPKeyStoreException e) {
                JOptionPane.showMessageDialog(this,
                                              "Failed to read key file \""
                                              + fl[0] + "\". Error: "
                                              + e.getMessage());
                return false;
            }
        }
        return false;
    }
}
