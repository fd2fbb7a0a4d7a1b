/*
 * Toolbar or menu action that protects content into the archive open in the main window. When no
 * archive is open it shows an error dialog and does nothing; otherwise save-as behaviour follows
 * the standard-modal options setting.
 */
package com.pelvelia.ui.action;

import com.pelvelia.ui.IconFactory;
import com.pelvelia.ui.Main;
import com.pelvelia.ui.ModalDialog;
import com.pelvelia.ui.Options;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class AddToArchive extends AbstractAction {

  public AddToArchive() {
    super("Protect and add to the opened archive", IconFactory.getInstance().getIcon("fa_logo16.gif"));
  }

  public void actionPerformed(ActionEvent e) {
    if (!Main.mainWnd.isArchiveOpened()) {
      JOptionPane.showMessageDialog(Main.mainWnd, "There is no archive opened.", "Error", JOptionPane.ERROR_MESSAGE);
      return;

    }

    // Unlike ProtectAction, this passes true as the fifth argument, and the send flag is always
    // false here.
    Main.mainWnd.protect(Main.mainWnd, null, false, "", true, true, Options.getOptions(ModalDialog.STANDARD_MODAL).isSaveAs(), null, null);
  }

}
