/*
 * Draws a rounded image button that fires an action event on click and takes dropped files. The
 * constructor picks the tooltips and a drop handler by button type. setImage sizes the two rounded
 * shapes that paintComponent draws. processMouseEvent keeps the pressed and entered flags that
 * decide the hover ring and whether a release counts as a click. A file drop collects the file
 * list and hands it to Main.mainWnd on a new thread, to protect or to unprotect the files.
 */
package com.pelvelia.ui;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Rounded image button that also accepts dropped files for protecting or unprotecting.
 */

public class ImageButton extends JComponent
{

  /**
   * Button types for the constructor; any other value leaves both tooltips and the drop handler
   * null, so no drop target is created.
   */
  public static final int PROTECT             = 1;
  public static final int UNPROTECT           = 2;
  public static final int PROTECT_AND_SEND    = 5;

  private static final String tipPDisabled    = "This function is disabled. Please select files for encryption/signing";
  private static final String tipUDisabled    = "This function is disabled. Please select files for decryption/verification";
  private static final String tipPSDisabled   = "This function is disabled. Please select files to protect and send";

  private static final String tipP            = "Protect selected files ";
  private static final String tipU            = "Unprotect selected files ";
  private static final String tipPS           = "Protect and send selected files to e-mail recipients";

  private String tip;
  private String tipDisabled;

  /**
   * Set by a press and cleared by release, enter or exit, so only a press followed by a release,
   * with no enter or exit between them, reaches the listeners.
   */
  private boolean pressed = false;
  private Image image, disabledImage;
  private ActionListener actionListener;
  /**
   * Inner ring drawn around the image; its zero size until setImage runs means nothing visible is
   * stroked before an image is set.
   */
  private RoundRectangle2D.Double circle =
    new RoundRectangle2D.Double (0, 0, 0, 0, 0, 0);
  /**
   * Outer shape used both as clip and as background fill, so the corners outside it stay
   * unpainted.
   */
  private RoundRectangle2D.Double outer =
    new RoundRectangle2D.Double (0, 0, 0, 0, 0, 0);
  private boolean entered = false;
  private boolean enabled = true;
  /**
   * True only for the protect-and-send type; it forces sending regardless of the options checkbox.
   */
  private boolean send = false;
  /**
   * Command string carried by every ActionEvent this button fires; null until setActionCommand is
   * called.
   */
  private String command;
  private DropTargetListener dtl;
  private DropTarget dropTarget;

  public ImageButton(int type)
  {
    switch (type) {
    case PROTECT:
      tip = tipP;
      tipDisabled = tipPDisabled;
      dtl = new ProtectDrop();
      break;
    case UNPROTECT:
      tip = tipU;
      tipDisabled = tipUDisabled;
      dtl = new UnprotectDrop();
      break;
    case PROTECT_AND_SEND:
      // Protect-and-send uses the same drop handler as protect, and always sends; for the protect
      // button the send choice comes from the options when the drop happens.
      tip = tipPS;
      tipDisabled = tipPSDisabled;
      send = true;
      dtl = new ProtectDrop();
      break;
    }

    if (dtl != null) {
      dropTarget = new DropTarget(this, dtl);
    }

    this.setToolTipText(tip);

    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
  }

  public void setImage(Image image)
  {
    // Blocks until the image is loaded, because getWidth and getHeight return -1 for an image that
    // is not yet loaded, which would give wrong shape and component sizes.
    MediaTracker mt = new MediaTracker (this);
    mt.addImage (image, 0);
    try { mt.waitForAll (); }
    catch (Exception e) {}

    this.image = image;

    int w = image.getWidth(this);
    int h = image.getHeight(this);

    // Example with a 32x32 image: the ring sits at (3, 2.2) and is 32.4 wide and 33.6 high, the
    // outer shape is 38x38 at (0.2, 0.2), and the component is fixed at 40x40.
    circle.y = 2.2;
    circle.x = 3;
    circle.archeight = h;
    circle.arcwidth = w;
    circle.height = h + 1.6;
    circle.width = w + 0.4;

    outer.y = 0.2;
    outer.x = 0.2;

    int x = 6;

    outer.archeight = h + x;
    outer.arcwidth = w + x;
    outer.height = h + x;
    outer.width = w + x;

    // Preferred, minimum and maximum are all set to the same size, so layouts cannot stretch the
    // button.
    Dimension d = new Dimension(w + 8, h + 8);

    super.setPreferredSize(d);
    super.setMinimumSize(d);
    super.setMaximumSize(d);
  }

  public void setDisabledImage(Image image)
  {
    MediaTracker mt = new MediaTracker (this);
    mt.addImage (image, 0);
    try { mt.waitForAll (); }
    catch (Exception e) {}

    disabledImage = image;
  }

  public void paintComponent(Graphics g)
  {
    Graphics2D g2 = (Graphics2D) g;

    // Saved so that the antialiasing change below can be undone before the superclass paints.
    RenderingHints hints = g2.getRenderingHints();

    g2.setStroke(new BasicStroke (2.6f));
    g2.setRenderingHint
      (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    g2.setColor(this.getBackground());
    // The ring is stroked before clipping so its full width is drawn; the fill that follows is
    // clipped to the outer shape.
    g2.draw(circle);
    g2.clip(outer);
    g2.fill(outer);

    if (!enabled && disabledImage != null) {
      // The image is drawn at (3, 3), inside the ring that setImage placed around it.
      g2.drawImage(disabledImage, 3, 3, this);
    }
    else {
      if (image != null) {
        g2.drawImage(image, 3, 3, this);
      }
    }

    // When the button is disabled or not hovered, a wider stroke in the background color paints
    // over the ring so no border shows; when it is hovered and enabled, the ring is drawn dark
    // gray.
    if (!enabled || !entered) {
      g2.setStroke (new BasicStroke (3.2f));
      g2.setColor(this.getBackground());
      g2.draw(circle);
    }
    else {
      g2.setColor(Color.DARK_GRAY);
      g2.draw(circle);
    }

    g2.setRenderingHints(hints);

    super.paintComponent(g);
  }

  public void setActionCommand(String command)
  {
    this.command = command;
  }

  public String getEnabledTooltip()
  {
    return tip;
  }

  /**
   * The new text is shown at once only while the button is enabled; otherwise it is stored and
   * shown by the next setEnabled(true).
   */
  public void setEnabledTooltip(String s)
  {
    tip = s;
    if (enabled) {
      super.setToolTipText(s);
    }
  }

  public String getDisabledTooltip()
  {
    return tipDisabled;
  }

  public void setDisabledTooltip(String s)
  {
    tipDisabled = s;
    if (!enabled) {
      super.setToolTipText(s);
    }
  }

  public void enableDragAndDrop(boolean flag)
  {
    if (flag) {
      try {
        dropTarget.addDropTargetListener(dtl);
      }
      catch(TooManyListenersException tmle){}
    }
    else {
      dropTarget.removeDropTargetListener(dtl);
    }
  }

  public void setEnabled(boolean flag)
  {
    // This method keeps its own flag, which isEnabled returns, rather than the JComponent enabled
    // state, and repaints so the image and ring follow the change.
    enabled = flag;

    if (flag) {
      disableEvents(AWTEvent.ACTION_EVENT_MASK);

      if (dropTarget != null) {
        try {
          dropTarget.addDropTargetListener(dtl);
        }
        catch(Exception e) {}
      }

      setToolTipText(tip);
    }
    else {
      enableEvents(AWTEvent.ACTION_EVENT_MASK);

      setToolTipText(tipDisabled);
    }


    repaint();
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void addActionListener(ActionListener l)
  {
    // AWTEventMulticaster chains the listeners; adding one when none exist returns that listener
    // itself.
    actionListener = AWTEventMulticaster.add(actionListener, l);

    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
  }

  public void removeActionListener(ActionListener l)
  {
    actionListener = AWTEventMulticaster.remove(actionListener, l);
  }

  public void processMouseEvent(MouseEvent e)
  {
    switch (e.getID()) {
    case MouseEvent.MOUSE_ENTERED:
      // Re-entering after a press that left the button drops the press and clears the hover, so a
      // release after coming back does not fire.
      if (pressed) {
        pressed = false;
        entered = false;
        repaint();
        return;
      }
      entered = true;
      repaint();
      break;
    case MouseEvent.MOUSE_EXITED:
      if (pressed) {
        pressed = false;
        repaint();
        return;
      }
      entered = false;
      repaint();
      break;
    case MouseEvent.MOUSE_PRESSED:
      pressed = true;
      repaint();
      break;
    case MouseEvent.MOUSE_RELEASED:
      // Listeners fire only on the release of a press on the enabled button; leaving the button
      // while pressed cancels the click.
      if (actionListener != null && pressed && enabled) {
        actionListener.actionPerformed(new ActionEvent
          (this, ActionEvent.ACTION_PERFORMED, command));
      }

      if (pressed) {
        pressed = false;
        entered = false;
        repaint();
      }
      break;
    }

    super.processMouseEvent(e);
  }

  class ProtectDrop implements DropTargetListener
  {
    public ProtectDrop()
    {
    }

    public void dragEnter (DropTargetDragEvent e)
    {
    }

    public void dragOver (DropTargetDragEvent dte)
    {
    }

    public void dropActionChanged (DropTargetDragEvent dte)
    {
    }

    public void dragExit (DropTargetEvent dte)
    {
    }

    public void drop (DropTargetDropEvent e)
    {
      // Only file-list drags are taken; any other content is rejected before it is accepted.
      if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        e.rejectDrop();
        return;
      }

      e.acceptDrop(DnDConstants.ACTION_COPY);

      Transferable trans = e.getTransferable();

      Vector v = new Vector();

      try {
        // Any failure while reading the list is swallowed, which leaves the vector empty, so the
        // work below runs with no files.
        List list = (List) trans.getTransferData(DataFlavor.javaFileListFlavor);

        Iterator i = list.iterator();
        while(i.hasNext()) {
          v.add(i.next());
        }
      }
      catch (Exception err) {
      }

      // The drop is reported complete before the files are checked, so a refusal below shows only
      // as an error dialog.
      e.dropComplete (true);

      // Sized from the collected list; if getTransferData failed or the list was empty, the array
      // is empty.
      final File[] files = new File[v.size()];
      v.copyInto(files);

      // If any dropped file is already a protected file or archive the whole drop is refused.
      for (File f : files) {
        if (ProActions.isFile(f.toString())) {
          JOptionPane.showMessageDialog(ImageButton.this,
            "You cannot protect/sign a secure file or archive",
            "FileAssurity",
            JOptionPane.ERROR_MESSAGE);
          return;
        }
      }

      try {
        // Protection runs on a new thread, off the event thread, and reads the options when it
        // runs; send is true when the button type or the options checkbox asks for it.
        Thread t = new Thread() {
          public void run() {
            Options opt = Options.getOptions(ModalDialog.STANDARD_MODAL);
            Main.mainWnd.protect(
              Main.mainWnd, files,
              send || opt.checkSend.isSelected(), "", false, true,
              opt.isSaveAs(), null, null);
          }
        };

        t.start();
      }
      catch (Exception ee) {
        e.rejectDrop();
      }
    }
  }

  class UnprotectDrop implements DropTargetListener
  {
    public UnprotectDrop()
    {
    }

    public void dragEnter (DropTargetDragEvent e)
    {
    }

    public void dragOver (DropTargetDragEvent dte)
    {
    }

    public void dropActionChanged (DropTargetDragEvent dte)
    {
    }

    public void dragExit (DropTargetEvent dte)
    {
    }

    public void drop (DropTargetDropEvent e)
    {
      // Follows the same steps as the protect handler, but without the check on the dropped files
      // before they are handed on.
      if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        e.rejectDrop();
        return;
      }

      e.acceptDrop(DnDConstants.ACTION_COPY);

      Transferable trans = e.getTransferable();

      Vector v = new Vector();

      try {
        List list = (List) trans.getTransferData(DataFlavor.javaFileListFlavor);

        Iterator i = list.iterator();
        while(i.hasNext()) {
          v.add(i.next());
        }
      }
      catch (Exception err) {
      }

      e.dropComplete (true);

      final File[] files = new File[v.size()];
      v.copyInto(files);

      try {
        Thread t = new Thread() {
          public void run() {
            // The files go straight to unprotectFiles on a new thread; the array may be empty if
            // reading the drop failed.
            Main.mainWnd.unprotectFiles(files);
          }
        };

        t.start();
      }
      catch (Exception ee) {
        e.rejectDrop();
      }
    }
  }
}
