/*
 * Action that selects every entry in the tree it was built with, by calling the tree's selectAll.
 */
package com.pelvelia.ui.action;

import com.pelvelia.ui.FileSystemTree;
import com.pelvelia.ui.IconFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SelectFilesAction extends AbstractAction {
  private FileSystemTree tree;

  public SelectFilesAction(FileSystemTree tree) {
    super("Select all files", IconFactory.getInstance().getIcon("Copy16.gif"));
    this.tree = tree;
  }

  public void actionPerformed(ActionEvent e) {
    tree.selectAll();
  }
}
