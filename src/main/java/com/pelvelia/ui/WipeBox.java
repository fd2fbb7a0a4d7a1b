/*
 * Gathers the files to wipe from a selection of files and folders, shows them for confirmation,
 * then overwrites and deletes each one with Eraser and finally removes the folders. When the
 * dialog is shown, build walks the selection on a worker thread, filling wipeFiles and folders
 * through FileFinder, and only then reveals the list and the confirm button. Confirming swaps the
 * list for a progress panel and calls wipe, which checks a keystore policy switch before starting
 * its own thread. The volatile stop flag is set by Cancel or by closing the window, and both
 * worker threads poll it.
 */
package com.pelvelia.ui;

import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.util.FileFinder;
import com.pelvelia.crypto.Eraser;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Provides facility for wiping files and folders <code>WipeBox</code>
 */

public class WipeBox extends ModalDialog implements Observer
{
  /**
   * Root directories already expanded; isFolderScanned checks new directories against these so a
   * nested selection is not walked twice.
   */
  private Vector<File> foldersScanned;
  /**
   * A set, so a file picked directly and also found inside a chosen folder is erased once; the
   * wipe order follows the set's iteration, not the selection order.
   */
  private HashSet<File> wipeFiles;
  /**
   * May hold the same directory more than once, because every selected directory is added before
   * the already-scanned check.
   */
  private Vector<File> folders;          // Folders to delete
  private File[] fileList;
  private JLabel     warnLab2;
  private JButton    wipeButton;
  private JButton    cancelButton;
  private JScrollPane scrollPane;
  private JList      list;
  private JLabel     progmsg;
  private JProgressBar bar;
  private JLabel     waitLabel;
  private JLabel     warnLabel;
  /**
   * Volatile because the event thread writes it and the build and wipe threads read it.
   */
  private volatile boolean stop = false;
  /**
   * Set once wipe has started its thread; stop then leaves hiding and disposal to that thread
   * instead of closing at once.
   */
  private boolean    wiping = false;

  public WipeBox(JFrame parent, File[] fileList, int modal)
  {
    super(parent, "Secure delete", modal);
    init(fileList);
  }

  public WipeBox(JDialog parent, File[] fileList, int modal)
  {
    super(parent, "Secure delete", modal);
    init(fileList);
  }

  private void init(File[] fileList)
  {
    foldersScanned = new Vector<File>();
    folders = new Vector<File>();
    wipeFiles = new HashSet<File>();

    setResizable(false);
    warnLab2   = new JLabel();
    
    wipeButton = new JButton();
    cancelButton = new JButton();
    scrollPane = new JScrollPane();
    list       = new JList();
    progmsg    = new JLabel();
    bar        = new JProgressBar();
    waitLabel  = new JLabel();
    warnLabel  = new JLabel();

    // Kept for the dialog; the shown-listener below scans the parameter itself.
    this.fileList = fileList;

    // Must follow the component creation above, since jbInit configures and lays out those
    // instances.
    jbInit();

    progmsg.setIcon(IconFactory.getInstance().getIcon("Delete16.gif"));
    warnLabel.setIcon((Icon)UIManager.get("OptionPane.warningIcon"));

    // Scanning starts only when the dialog is shown, so the user sees the wait label while
    // directories are walked.
    this.addComponentListener(new ComponentAdapter()
    {
      public void componentShown(ComponentEvent e)
      {
        build(fileList);
      }
    });

    this.addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        stop();
      }
    });

    // Closing goes through windowClosing and stop, so a running wipe is not disposed of in the
    // middle of a file.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    wipeButton.setCursor(cursor);
    cancelButton.setCursor(cursor);
  }

  @SuppressWarnings("unchecked")
  public void build(final File[] files)
  {
    Thread thread = new Thread()
    {
      public void run()
      {
        try
        {
          Thread.sleep(100);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
        
        // With a null array nothing is collected, and the thread goes straight to showing an empty
        // list and the confirm button.
        if (files != null)
        {
          for (File f : files)
          {
            if (stop)
            {
              return;
            }

            if (f.isDirectory())
            {
              folders.add(f);
              // Skips a directory when it is, or lies inside, a folder already scanned.
              if (isFolderScanned(f))
              {
                continue;
              }
              
              foldersScanned.add(f);

              // WipeBox observes the finder, and update shows each notification in the wait label.
              FileFinder ff = new FileFinder(f);
              ff.addObserver(WipeBox.this);

              // Add any sub folders to the list of folders to
              // delete

              folders.addAll(ff.getFolders());

              // Add each of the files in the folder to the delete list.

              Enumeration<File> elements = ff.getFiles().elements();
              while (elements.hasMoreElements())
              {
                if (stop)
                {
                  return;
                }
                wipeFiles.add(elements.nextElement());
              }

              if (stop)
              {
                return;
              }
            }
            else if (!wipeFiles.contains(f))
            {
              wipeFiles.add(f);

              if (stop)
              {
                return;
              }
            }
          }
        }

        // Every early return above skips this block, so after a cancel the confirm button never
        // appears; otherwise the placeholder list is replaced by one built from the collected set.
        list = new JList(wipeFiles.toArray());
        scrollPane.getViewport().add(list);
        waitLabel.setVisible(false);
        wipeButton.setVisible(true);
      }
    };

    thread.start();
  }

  /**
   * Receives FileFinder notifications and shows the argument's text as the path being searched.
   */
  public void update(Observable o, Object arg)
  {
    waitLabel.setText("Searching " + arg.toString());
  }

  /**
   * Path.startsWith compares whole name elements and is true for the folder itself: with
   * /home/u/docs scanned, /home/u/docs/x and /home/u/docs match but /home/u/docsold does not.
   */
  private boolean isFolderScanned(File f)
  {
    Enumeration<File> e = foldersScanned.elements();
    while (e.hasMoreElements())
    {
      File folder = e.nextElement();
      if (f.toPath().startsWith(folder.toPath()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Cancel is disabled so it acts once. When a wipe is running, the dialog stays open until the
   * wipe thread reaches its next per-file check, so the file being erased is finished first.
   */
  private void stop()
  {
    stop = true;
    cancelButton.setEnabled(false);
    
    if (!wiping)
    {
      this.setVisible(false);
      this.dispose();
    }
  }

  private void wipe()
  {
    // If the policy switch is off, the dialog is left showing the progress panel with confirm
    // disabled, and only Cancel or closing will dismiss it.
    if (!PGPKeyStore.getInstance().getSwitch("Policy_UseSecureDelete"))
    {
      JOptionPane.showMessageDialog(this, "You are not allowed to use secure delete", "Policy", JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    Thread thread = new Thread()
    {
      @SuppressWarnings("unchecked")
      public void run()
      {
        bar.setVisible(true);
        bar.setMinimum(0);

        // One-based position shown in the progress message, counted against the set's size.
        int count = 0;
        int max = wipeFiles.size();

        for (File file : WipeBox.this.wipeFiles)
        {
          count++;

          // Checked once per file before erasing, so a cancel takes effect between files and
          // leaves the folders in place.
          if (stop)
          {
            WipeBox.this.setVisible(false);
            WipeBox.this.dispose();
            return;
          }

          progmsg.setText("Deleting (" + count + " of " + max + "): " + file.toString());
          Thread.yield();

          Eraser eraser = new Eraser(file.toString());
          eraser.setExtraSecure();          

          long size = file.length();
          
          // Total bytes written over all passes, rounded up to BUFSIZE units for the bar
          // maximum. For example, a 10,000-byte file with 3 passes gives 30,000 bytes, which is 7
          // full units plus a remainder, so the maximum is 8.
          long total = size * eraser.getIterations();
          
          int progThresh = (int) (total / Eraser.BUFSIZE);
          if (total % Eraser.BUFSIZE != 0)
          {
            progThresh++;
          }
          
          // Files under 1 MiB (1,048,576 bytes) do not drive the bar: it is shown full at 1 of 1,
          // and the eraser gets null. Larger files reset the bar to 0 with progThresh as its
          // maximum and hand the bar to Eraser.delete. The != 1 test avoids resetting the bar for
          // each run of small files.
          if (size < 1024 * 1024)
          {
            if (bar.getMaximum() != 1)
            {
              bar.setMaximum(1);
              bar.setValue(1);
            }
          }
          else
          {
            bar.setValue(0);
            bar.setMaximum(progThresh);
          }

          try
          {
            if (size >= 1024 * 1024)
            {
              eraser.delete(bar);
            }
            else
            {
              eraser.delete(null);            
            }
          }
          catch (Exception e)
          {
            JOptionPane.showMessageDialog(WipeBox.this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            WipeBox.this.setVisible(false);
            WipeBox.this.dispose();
            return;
          }
        }

        // Remove the folders, deepest first

        Collections.sort(folders, Collections.reverseOrder());
        progmsg.setText("Please wait deleting folders...");
        // The bar now counts folders; its value goes from 0 up to one less than the folder count.
        bar.setMaximum(folders.size());

        Enumeration<File> e = folders.elements();
        int index = 0;

        while (e.hasMoreElements())
        {
          File f = e.nextElement();
          // A folder that fails to delete is reported, and the loop goes on with the rest. A folder
          // listed twice is gone the second time, which is no failure.
          if (!f.delete() && f.exists())
          {
            JOptionPane.showMessageDialog(WipeBox.this, "Failed to delete \"" + f + "\" because it may be used by another application.", "Error", JOptionPane.ERROR_MESSAGE);
          }
          bar.setValue(index++);
        }

        WipeBox.this.setVisible(false);
        WipeBox.this.dispose();
      }
    };

    thread.start();
    wiping = true;
  }

  /**
   * Stacks a bold warning title, an explanatory line and the file list on the left of a grid, with
   * the list taking all spare space. A bottom row holds the wait label and the two buttons. The
   * confirm button starts hidden until build finishes.
   */
  private void jbInit()
  {
    warnLab2.setToolTipText("");
    warnLab2.setHorizontalAlignment(SwingConstants.LEFT);
    warnLab2.setHorizontalTextPosition(SwingConstants.LEFT);
    warnLab2.setText("Files deleted using this facility are impossible to recover.");
    wipeButton.setMnemonic('D');
    wipeButton.setVisible(false);
    wipeButton.setIcon(IconFactory.getInstance().getIcon("Delete16.gif"));
    wipeButton.setText("Confirm deletion");
    wipeButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        wipeButton_actionPerformed();
      }
    });
    cancelButton.setMnemonic('C');
    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        stop();
      }
    });
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    waitLabel.setText("Please wait loading files ...");
    warnLabel.setFont(warnLabel.getFont().deriveFont(Font.BOLD, 18F));
    warnLabel.setForeground(SystemColor.activeCaption);
    warnLabel.setText("Warning");
    

    // The list only displays the files; rows cannot be selected.
    list.setEnabled(false);

    scrollPane.getViewport().add(list);

    JPanel spane = new JPanel();
    spane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    GridBagLayout gl = new GridBagLayout();
    GridBagConstraints gc = new GridBagConstraints();

    spane.setLayout(gl);

    gc.gridx = 0;
    gc.gridy = 0;
    gc.gridwidth = 2;
    gc.gridheight = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.weightx = 0;
    gc.weighty = 0;
    gc.anchor = GridBagConstraints.WEST;
    gc.insets.top = 10;
    gc.insets.bottom = 10;
    gl.setConstraints(warnLabel, gc);

    spane.add(warnLabel);

    gc.gridx = 0;
    gc.gridy = 1;
    gc.gridwidth = 2;
    gc.gridheight = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.weightx = 0;
    gc.weighty = 0;
    gc.insets.top = 0;
    gc.insets.bottom = 10;
    gc.anchor = GridBagConstraints.WEST;
    gl.setConstraints(warnLab2, gc);

    spane.add(warnLab2);

    gc.gridx = 0;
    gc.gridy = 2;
    gc.gridwidth = 2;
    gc.gridheight = 1;
    gc.fill = GridBagConstraints.BOTH;
    gc.weightx = 1.0D;
    gc.weighty = 1.0D;
    gc.insets.bottom = 0;
    gc.anchor = GridBagConstraints.CENTER;
    gl.setConstraints(scrollPane, gc);

    spane.add(scrollPane);

    gc.gridx = 0;
    gc.gridy = 3;
    gc.gridwidth = 1;
    gc.gridheight = 1;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.weightx = 1.0D;
    gc.weighty = 0.0D;
    gc.anchor = GridBagConstraints.WEST;
    gc.insets.top = 5;
    gl.setConstraints(waitLabel, gc);

    spane.add(waitLabel);

    JPanel panel = new JPanel(new GridLayout(1, 2, 8, 8));
    panel.add(wipeButton);
    panel.add(cancelButton);

    gc.gridx = 1;
    gc.gridy = 3;
    gc.gridwidth = 1;
    gc.gridheight = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.weightx = 0.0D;
    gc.weighty = 0.0D;
    gc.anchor = GridBagConstraints.EAST;
    gl.setConstraints(panel, gc);

    spane.add(panel);

    this.setContentPane(spane);
    // Enter presses Cancel rather than confirming the wipe.
    this.getRootPane().setDefaultButton(cancelButton);
  }

  /**
   * Replaces the file list with a panel holding the progress message, the bar and a stretching
   * spacer, placed in the same grid cell the list used. Confirm is then disabled so wipe starts
   * only once.
   */
  private void wipeButton_actionPerformed()
  {
    Container pane = this.getContentPane();
    scrollPane.setVisible(false);
    pane.remove(scrollPane);

    JPanel panel = new JPanel();
    GridBagLayout gl = new GridBagLayout();
    GridBagConstraints gc = new GridBagConstraints();
    panel.setLayout(gl);

    gc.gridx = 0;
    gc.gridy = 0;
    gc.gridwidth = 1;
    gc.gridheight = 1;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.weightx = 1.0D;
    gc.weighty = 0.0D;
    gc.anchor = GridBagConstraints.WEST;
    gc.insets.bottom = 10;
    gl.setConstraints(progmsg, gc);

    panel.add(progmsg);

    gc.gridx = 0;
    gc.gridy = 1;
    gc.gridwidth = 1;
    gc.gridheight = 1;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.weightx = 1.0D;
    gc.weighty = 0.0D;
    gc.anchor = GridBagConstraints.WEST;
    gl.setConstraints(bar, gc);

    panel.add(bar);

    JLabel spacer = new JLabel();

    gc.gridx = 0;
    gc.gridy = 2;
    gc.gridwidth = 1;
    gc.gridheight = 1;
    gc.fill = GridBagConstraints.BOTH;
    gc.weightx = 1.0D;
    gc.weighty = 1.0D;
    gc.anchor = GridBagConstraints.NORTH;
    gl.setConstraints(spacer, gc);

    panel.add(spacer);

    // The cast holds because jbInit set a GridBagLayout on this content pane.
    GridBagLayout gbl = (GridBagLayout)pane.getLayout();

    gc.gridx = 0;
    gc.gridy = 2;
    gc.gridwidth = 2;
    gc.gridheight = 1;
    gc.fill = GridBagConstraints.BOTH;
    gc.weightx = 1.0D;
    gc.weighty = 1.0D;
    gc.insets.bottom = 0;
    gc.anchor = GridBagConstraints.CENTER;
    gbl.setConstraints(panel, gc);

    pane.add(panel);

    cancelButton.requestFocus();
    wipeButton.setEnabled(false);
    wipe();
  }

}
