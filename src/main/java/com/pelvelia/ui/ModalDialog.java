package com.pelvelia.ui;

import java.awt.Frame;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * A modal dialog that can either be truly modal or simulate modality.
 */
public class ModalDialog extends JDialog implements WindowFocusListener {
	/**
	 * This shows a modal dialog.
	 */
	public final static int STANDARD_MODAL = 1;
	/**
	 * This does not show a modal dialog, but simulates it by disabling the
	 * application's window and returning only after the dialog has been hidden.
	 */
	public final static int SIMULATE_MODAL = 2;

	private volatile SecondaryLoop modalLoop;
	private int modalType;

	/**
	 * Creates a new modal dialog.
	 * 
	 * @param owner
	 *            the owner of the dialog
	 * @param title
	 *            the title of the dialog
	 * @param modalType
	 *            modal type
	 */
	public ModalDialog(JFrame owner, String title, int modalType) {
		// Only STANDARD_MODAL makes a truly modal JDialog; any other value gives a non-modal one.
		super(owner, title, modalType == STANDARD_MODAL);
		this.modalType = modalType;
	}

	/**
	 * Creates a new modal dialog.
	 * 
	 * @param owner
	 *            the owner of the dialog
	 * @param title
	 *            the title of the dialog
	 * @param modalType
	 *            modal type
	 */
	public ModalDialog(JDialog owner, String title, int modalType) {
		super(owner, title, modalType == STANDARD_MODAL);
		this.modalType = modalType;
	}

	/**
	 * In simulated mode this ends the waiting setVisible(true) before the window is released.
	 */
	public void dispose() {
		if (modalType == SIMULATE_MODAL)
			setVisibleImpl(false);
		super.dispose();
	}

	public void setVisible(boolean b) {
		if (modalType == SIMULATE_MODAL)
			setVisibleImpl(b);
		else
			super.setVisible(b);
	}

	/**
	 * Showing blocks the calling thread in a secondary loop until a later hide exits it; on the
	 * event thread the loop goes on dispatching events meanwhile.
	 */
	private void setVisibleImpl(boolean b) {
		if (b) {
			if (isVisible())
				return;
			// The same snapshot of frames is re-enabled afterwards, so a frame opened meanwhile is
			// not touched.
			Frame frames[] = Frame.getFrames();
			for (Frame frame : frames) {
				frame.setEnabled(false);
				// Whenever a disabled frame gains focus, this dialog is brought back to the front.
				frame.addWindowFocusListener(this);
			}
			setModal(false);
			modalLoop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
			super.setVisible(true);
			// Waits here until setVisibleImpl(false) or dispose() exits the loop; an exit that
			// comes first makes enter return at once.
			modalLoop.enter();
			for (Frame frame : frames) {
				frame.setEnabled(true);
				frame.removeWindowFocusListener(this);
			}
			super.setVisible(false);

		} else {
			// Hiding an invisible dialog does nothing, so the loop is not exited.
			if (!isVisible())
				return;
			modalLoop.exit();
		}
	}

	public void windowGainedFocus(WindowEvent e) {
		toFront();
	}

	public void windowLostFocus(WindowEvent e) {
	}
}
