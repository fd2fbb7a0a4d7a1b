/*
 * Renames the one selected tree entry through FileSystemTree.rename, after checking the selection.
 */
package com.pelvelia.ui.action;

import com.pelvelia.ui.FileSystemTree;
import com.pelvelia.ui.IconFactory;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

public class RenameAction extends AbstractAction {
  private FileSystemTree tree;

  public RenameAction(FileSystemTree tree) {
    super("Rename selected file or folder", IconFactory.getInstance().getIcon("Edit16.gif"));
    this.tree = tree;
  }

  public void actionPerformed(ActionEvent e) {
    // Each guard returns silently, so rename runs only with exactly one selection, a non-null
    // non-empty file array, and a file that has a parent; filesystem roots are never renamed.
    if (tree.getSelectionCount() != 1)
      return;

    File[] files = tree.getSelectedFiles();
    if (files == null)
      return;

    if (files.length == 0)
      return;

    File f = files[0];
    if (f.getParentFile() == null)
      return;

    tree.rename();
  }

}
