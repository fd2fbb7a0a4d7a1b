/*
 * Action labelled "by name" that re-sorts the file system tree given at construction, by calling
 * its sortBy with the BY_NAME key.
 */
package com.pelvelia.ui.action;

import com.pelvelia.ui.FileSystemTree;
import com.pelvelia.ui.IconFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ArrangeByAlphaAction extends AbstractAction {
  private FileSystemTree tree;

  public ArrangeByAlphaAction(FileSystemTree tree) {
    super("by name", IconFactory.getInstance().getIcon("Edit16.gif"));
    this.tree = tree;
  }

  /**
   * Orders the tree by name.
   */
  public void actionPerformed(ActionEvent e) {
    tree.sortBy(FileSystemTree.BY_NAME);
  }
}
