/*
 * Action labelled "Secure text editor" that asks the main window to show its secure editor,
 * passing true.
 */
package com.pelvelia.ui.action;

import com.pelvelia.ui.Main;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SecureEditorAction extends AbstractAction {

  public SecureEditorAction() {
    super("Secure text editor");
  }

  public void actionPerformed(ActionEvent e) {
    Main.mainWnd.showSecureEditor(true);
  }
}
