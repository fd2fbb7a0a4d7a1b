/*
 * Action that starts protecting files from the main window, carrying a send flag and a flag that
 * forces save-as instead of taking it from the options.
 */
package com.pelvelia.ui.action;

import com.pelvelia.ui.IconFactory;
import com.pelvelia.ui.Main;
import com.pelvelia.ui.ModalDialog;
import com.pelvelia.ui.Options;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ProtectAction extends AbstractAction {
  private boolean bSend, bSaveAs;
  public ProtectAction(String title, boolean bSend, boolean bSaveAs) {
    super(title, IconFactory.getInstance().getIcon("fa_logo16.gif"));
    this.bSend = bSend;
    this.bSaveAs = bSaveAs;
  }

  public void actionPerformed(ActionEvent e) {
    // When bSaveAs is true, save-as is always passed as true; when false, the standard-modal
    // options setting decides.
    if (bSaveAs)
      Main.mainWnd.protect(Main.mainWnd, null, bSend, "", false, true, true, null, null);
    else
      Main.mainWnd.protect(Main.mainWnd, null, bSend, "", false, true, Options.getOptions(ModalDialog.STANDARD_MODAL).isSaveAs(), null, null);
  }
}
