/*
 * Opens the files selected in the tree. Recognized files go to the main window to be unprotected,
 * and a single unrecognized selection is either unprotected as a zip or launched through Main.Run.
 */
package com.pelvelia.ui.action;

import com.pelvelia.ui.FileSystemTree;
import com.pelvelia.ui.IconFactory;
import com.pelvelia.ui.Main;
import com.pelvelia.ui.ProActions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractAction;

public class OpenAction extends AbstractAction {
  private FileSystemTree tree;
  public OpenAction(FileSystemTree tree) {
    super("Open selected file(s)", IconFactory.getInstance().getIcon("Open16.gif"));
    this.tree = tree;
  }

  public void actionPerformed(ActionEvent e) {
    File[] files = tree.getSelectedFiles();
    if (files == null)
      return;

    // Only entries that ProActions.isFile accepts are kept; when at least one is kept, the rest of
    // the selection is ignored.
    Vector<File> knownFiles = new Vector<File>(files.length);
    for (int i = 0; i < files.length; i++) {
      if (ProActions.isFile(files[i].toString())) {
        knownFiles.add(files[i]);
      }
    }

    if (knownFiles.size() != 0) {
      File[] kf = new File[knownFiles.size()];
      knownFiles.copyInto(kf);
      Main.mainWnd.unprotectFiles(kf);
    }
    else if (files.length == 1) {
      if (files[0].toString().toLowerCase().endsWith("zip"))
        Main.mainWnd.unprotectFiles(files);
      else
        new Main.Run(files[0].toString()).start();
    }
  }
}
