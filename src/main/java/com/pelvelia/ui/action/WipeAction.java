/*
 * Opens the secure-delete dialog for the tree's selected files, placed 30 pixels inside the tree's
 * visible corner, then refreshes the tree. In the OpenPGP Reader program type it only shows a
 * warning.
 */
package com.pelvelia.ui.action;

import com.pelvelia.Version;
import com.pelvelia.start.Boot;
import com.pelvelia.ui.FileSystemTree;
import com.pelvelia.ui.IconFactory;
import com.pelvelia.ui.Main;
import com.pelvelia.ui.ModalDialog;
import com.pelvelia.ui.WipeBox;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class WipeAction extends AbstractAction {
  private FileSystemTree tree;

  public WipeAction(FileSystemTree tree) {
    super("Secure Delete", IconFactory.getInstance().getIcon("Remove16.gif"));
    this.tree = tree;
  }

  public void actionPerformed(ActionEvent evt) {
    if (Boot.PROGRAM_TYPE == Boot.ProgramType.FAOPGP_READER) {
      JOptionPane.showMessageDialog(Main.mainWnd, "The secure delete feature is disabled in FileAssurity OpenPGP Reader", Version.NAME, JOptionPane.WARNING_MESSAGE);
      return;
    }

    WipeBox box = new WipeBox(Main.mainWnd, tree.getSelectedFiles(), ModalDialog.STANDARD_MODAL);
    Rectangle r = tree.getVisibleRect();
    // The offset is in tree coordinates and is converted to the screen coordinates that setBounds
    // uses; for example, a visible rect at (0, 400) gives the tree point (30, 430).
    Point p = new Point(r.x + 30, r.y + 30);
    SwingUtilities.convertPointToScreen(p, tree);
    box.setBounds(p.x, p.y, 560, 260);
    box.setVisible(true);
    // Runs after setVisible returns, so the tree reloads once the dialog is done.
    tree.refresh();
  }
}
