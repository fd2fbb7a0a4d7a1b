/*
 * Sends the tree's selected files as e-mail attachments. actionPerformed hands the selection to a
 * FileListBuilder, whose listener receives the expanded file list and calls sendFiles. sendFiles
 * checks the count and takes recipients from the encryption keys of the PGP files through
 * getRecipients. It then calls Native.sendEmail on a separate thread so the UI is not held while
 * the mail is created.
 */
package com.pelvelia.ui.action;

import com.pelvelia.crypto.PGPReader;
import com.pelvelia.crypto.SecurityInfo;
import com.pelvelia.keystore.KeyRing;
import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.ui.FileSystemTree;
import com.pelvelia.ui.IconFactory;
import com.pelvelia.ui.Main;
import com.pelvelia.ui.ProActions;
import com.pelvelia.util.FileListBuilder;
import com.pelvelia.util.FileListBuilderListener;
import com.pelvelia.util.Native;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class SendFileAction extends AbstractAction {
  private FileSystemTree tree;

  /**
   * Folders reported by the builder are ignored and no note is added; only the built file list is
   * sent.
   */
  class Listener implements FileListBuilderListener {
    public void filesBuilt(Object src, Vector<File> files, Vector<File> folders) {
      sendFiles(files, "");
    }
  }

  public SendFileAction(FileSystemTree tree) {
    super("Send files to e-mail recipients", IconFactory.getInstance().getIcon("SendMail16.gif"));
    this.tree = tree;
  }

  /**
   * Returns a list of recipients to which the files can be sent
   *
   * @param files Vector of files
   * @return String[]  set of recipients
   */
  public static String[] getRecipients(Vector<File> files) {
    // Keys with the default or recovery id are left out, so only the other encryption recipients
    // are addressed.
    PGPKeyStore kstore = PGPKeyStore.getInstance();
    long defaultKeyId = kstore.getDefaultKeyId();
    long recoveryKeyId = kstore.getRecoveryKeyId();
    // A set, so an address shared by several files appears once; the order of the returned array
    // is not fixed.
    HashSet<String> dest = new HashSet<>();
    for (File file : files) {
      String s = file.toString();
      if (ProActions.isPGPFile(s)) {
        // read security profile
        PGPReader pgpReader = null;
        try {
          pgpReader = new PGPReader(new FileInputStream(file), file.toString(), false);
          SecurityInfo securityInfo = pgpReader.getSecurityInfo();
          // Key files are skipped; only other PGP files are processed against the key store to
          // fill in their encryptors.
          if (!securityInfo.isKey()) {
            pgpReader.process(kstore);
            Vector<KeyRing> encs = securityInfo.getEncryptors();
            if (encs != null)
              for (KeyRing keyRing : encs) {
                long keyId = keyRing.getKeyId();
                if ((keyId != defaultKeyId) && (keyId != recoveryKeyId))
                  dest.add(keyRing.getEmail());
              }
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        finally {
          if (pgpReader != null) {
            try { pgpReader.close(); } catch (IOException ex1) { ex1.printStackTrace(); }
          }
        }
      }
    }
    return dest.toArray(new String[dest.size()]);
  }

  /**
   * Sends to email
   *
   */
  public static void sendFiles(Vector<File> files, final String note) {
    final String[] attach;
    int n = files.size();
    // Empty lists and lists of more than 100 files are refused with a message before any work; for
    // example, 150 files shows "Sorry, 150 is too many files to send".
    if (files.size() == 0) {
      JOptionPane.showMessageDialog(Main.mainWnd, "No files to send");
      return;
    }
    else if (n > 100) {
      JOptionPane.showMessageDialog(Main.mainWnd, "Sorry, " + n + " is too many files to send - Tip, archive these files");
      return;
    }
    // The wait cursor covers the recipient scan, which opens and parses every PGP file on the
    // calling thread.
    Main.mainWnd.getFileTree().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    final String[] sDest = getRecipients(files);
    attach = new String[n];
    for (int i = 0; i < n; i++)
      attach[i] = files.get(i).toString();
    Main.mainWnd.getFileTree().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

    // sDest and attach are final so the thread can read them. The two empty arrays and the empty
    // string fill the remaining fields, and any nonzero result is shown as an error code.
    Thread t = new Thread() {
      public void run() {
        String[] s = new String[0];
        int nResult = Native.sendEmail(sDest, s, s, "", attach, note);
        if (nResult != 0)
          JOptionPane.showMessageDialog(Main.mainWnd, "Failed to create e-mail. Error code: " + nResult, "Error", JOptionPane.ERROR_MESSAGE);
      }
    };
    t.start();
  }

  public void actionPerformed(ActionEvent e) {
    File[] files = tree.getSelectedFiles();
    // Selected entries, which may include folders, are expanded by the builder; sending happens
    // only when its listener fires.
    FileListBuilder builder = new FileListBuilder(files);
    Listener l = new Listener();
    builder.setFileListBuilderListener(l);
    builder.start();
  }
}
