/*
 * Action labelled "by type" that re-sorts the file system tree given at construction, by calling
 * its sortBy with the BY_TYPE key.
 */
package com.pelvelia.ui.action;

import com.pelvelia.ui.FileSystemTree;
import com.pelvelia.ui.IconFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ArrangeByTypeAction extends AbstractAction {
  private FileSystemTree tree;

  public ArrangeByTypeAction(FileSystemTree tree) {
    super("by type", IconFactory.getInstance().getIcon("Edit16.gif"));
    this.tree = tree;
  }

  /**
   * Orders the tree by type.
   */
  public void actionPerformed(ActionEvent e) {
    tree.sortBy(FileSystemTree.BY_TYPE);
  }
}
