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
   * The sort key is an int code the tree interprets; 2 selects ordering by type.
   */
  public void actionPerformed(ActionEvent e) {
    // 2 = sort by type
    tree.sortBy(2);
  }
}
