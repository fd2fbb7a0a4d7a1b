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
   * The sort key is an int code the tree interprets; 1 selects ordering by name.
   */
  public void actionPerformed(ActionEvent e) {
    // 1 = sort by name
    tree.sortBy(1);
  }
}
