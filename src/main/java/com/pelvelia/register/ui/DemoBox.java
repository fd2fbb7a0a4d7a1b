/*
 * Shows a modal limited-license dialog that reports the current day of a time-limited license and
 * offers buy, continue and register choices. The constructor stores the day count, elapsed time
 * and license type, jbInit lays out the controls, and init wires the listeners and calls calc.
 * calc sets the label text and the window caption, and decides whether to show the box. calc also
 * sets demoExpired, and the close and button handlers read it to decide between disposing the
 * dialog and ending the process. Registering goes through the static doRegister. It opens the
 * nested InputRegistrationData form, checks the decrypted registration code against an MD5 digest
 * of the entered data, saves a new license and returns the caption the main window should use.
 */
package com.pelvelia.register.ui;

import com.pelvelia.Version;
import com.pelvelia.register.CheckLicense;
import com.pelvelia.start.Boot;
import com.pelvelia.util.FileTime;
import com.pelvelia.util.Native;
import com.pelvelia.util.SecureBuffer;
import com.pelvelia.util.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class DemoBox extends JDialog implements Observer, ActionListener {
  private String application;
  private JPanel mainPan;
  private JButton buyButton;
  private JButton continueBut;
  private BorderLayout borderLayout1;
  private JLabel stateLab;
  private JButton btnRegister;
  /**
   * Set to true by calc when the license is out of range; while true, closing the window,
   * Continue, Buy and a failed registration end the process instead of only disposing the dialog.
   */
  private boolean demoExpired = false;
  /**
   * Length of the license in days; calc treats any value below 1 as expired.
   */
  private int days = 0;
  /**
   * Milliseconds elapsed since the license started; calc turns it into whole days.
   */
  private long timePassed;
  /**
   * Only chooses the dialog height in setBounds, 170 versus 140, so that the extra Register row
   * fits.
   */
  private boolean registerable;
  /**
   * Caption for the main window, written by calc or by a successful doRegister and read through
   * getMainTitle.
   */
  private String mainTitle;
  /**
   * When false, calc takes the expired branch whatever the day count, with an invalid-time
   * message.
   */
  private boolean bValidTime;
  /**
   * License types 2 and 4 make calc show the box only once expired; the value is also passed to
   * doRegister.
   */
  private int licenseType;

  /**
   * Fields must be set before jbInit and init run, because both read them. If calc decides to show
   * the box, setVisible on this modal dialog blocks, so the constructor returns only after the
   * user closes it.
   */
  public DemoBox(JFrame p, int n, long t, boolean canRegister, boolean validTime, int licType) {
    super(p, "Frostline limited license", true);
    licenseType = licType;
    bValidTime = validTime;
    registerable = canRegister;
    timePassed = t;
    application = "";
    mainPan = new JPanel();
    buyButton = new JButton();
    continueBut = new JButton();
    btnRegister = new JButton("Register");
    borderLayout1 = new BorderLayout();
    stateLab = new JLabel();
    demoExpired = false;
    days = n;
    // Kept disabled until calc has worked out the license state and enables them.
    buyButton.setEnabled(false);
    continueBut.setEnabled(false);
    jbInit(canRegister);
    init();
  }

  private void init() {
    addWindowListener(new WindowAdapter() {
      // Runs when the user closes the window; an expired license ends the process here rather than
      // letting the caller go on.
      public void windowClosing(WindowEvent evt) {
        // Drops the native always-on-top flag before the window goes away.
        Native.setNotOnTop(DemoBox.this);
        if (demoExpired)
          System.exit(0);
        dispose();
      }
    });

    addComponentListener(new ComponentAdapter() {
      public void componentShown(ComponentEvent evt) {
        // Raises the dialog above other windows each time it is shown.
        Native.setOnTop(DemoBox.this);
      }
    });

    continueBut.addActionListener(this);
    buyButton.addActionListener(this);
    btnRegister.addActionListener(this);
    Cursor c = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    buyButton.setCursor(c);
    continueBut.setCursor(c);
    btnRegister.setCursor(c);
    // These command strings are the ones actionPerformed compares against, so the two must change
    // together.
    buyButton.setActionCommand("buy");
    continueBut.setActionCommand("continue");
    btnRegister.setActionCommand("register");

    application = Version.NAME;
    continueBut.setText("Continue Using " + application);
    // Called last, because it needs application and the listeners in place; it may open the modal
    // box and block.
    calc();
  }

  public String getMainTitle() {
    return mainTitle;
  }

  /**
   * Dispatches on the action commands set in init.
   */
  public void actionPerformed(ActionEvent e) {

    if (e.getActionCommand().equals("buy")) {
      // Hidden first so that the dialog does not cover the page opened next.
      setVisible(false);
      try {
        Native.setNotOnTop(this);
        // Opens buy.html from the working directory through the shell. With an expired license the
        // process exits after launching it, and any exception while opening also exits.
        Utils.shellOpenFile((new File(System.getProperty("user.dir"), "buy.html")).toString());
        if (demoExpired)
          System.exit(0);
      } catch (Exception ex) {
        Native.setNotOnTop(this);
        System.exit(0);
      }
      Native.setNotOnTop(this);
      dispose();
    } else if (e.getActionCommand().equals("continue")) {
      Native.setNotOnTop(this);
      if (demoExpired)
        System.exit(0);
      dispose();
    } else if (e.getActionCommand().equals("register")) {
      try {
        // doRegister shows its own form and messages. On success the caption is replaced; on
        // failure an expired license exits with status -2, otherwise the old caption stays and the
        // dialog closes.
        mainTitle = doRegister(this, licenseType);
        System.out.println("Main title: " + mainTitle);
      } catch (RegistrationException ex) {
        if (demoExpired)
          System.exit(-2);
      }
      dispose();
    }
  }

  /**
   * Observer callback with no effect.
   */
  public void update(Observable o, Object arg) {
  }

  /**
   * Turns elapsed milliseconds into a 1-based day number. Example: timePassed of 36 hours is
   * 129,600,000 / 86,400,000 = 1, so dayn is 2, and with days 30 the label reads "Day 2 of your 30
   * day license".
   */
  public void calc() {
    int dayn;
    dayn = (int) (timePassed / (1000 * 60 * 60 * 24));
    dayn++;

    // Valid only for days of at least 1, dayn within 0..days and a valid time. Example: exactly 30
    // days elapsed on a 30-day license gives dayn 31, which is expired. A negative elapsed time of
    // under one day still rounds toward zero to dayn 1.
    if ((dayn <= days) && (days >= 1) && (dayn >= 0) && bValidTime) {
      stateLab.setText("Day " + dayn + " of your " + days + " day license");
      mainTitle = application + " - day " + dayn + " of your " + days + " day license";
    } else {
      if (bValidTime)
        stateLab.setText("The license has expired.");
      else
        stateLab.setText("The license has expired. Invalid time detected.");

      demoExpired = true;
      continueBut.setText("Exit");
      mainTitle = application + " license has expired";
    }
    buyButton.setEnabled(true);
    continueBut.setEnabled(true);
    // Types 2 and 4 see the box only when expired. For other types the test days - dayn < days + 1
    // reduces to dayn >= 0, and a negative dayn has already set demoExpired, so the box opens in
    // every case unless it is already showing.
    if ((licenseType == 4) || (licenseType == 2)) {
      if (demoExpired)
        showBox();
    } else if (((days - dayn) < (days + 1)) || demoExpired) {
      if (!isShowing())
        showBox();
    }
  }

  /**
   * Sizes and centers the dialog before showing it; because the dialog is modal, this blocks until
   * it is hidden or disposed.
   */
  private void showBox() {
    setBounds();
    setVisible(true);
  }

  /**
   * Centers on the screen, 10 pixels above the middle. Example: on a 1920x1080 screen with
   * registering allowed, x is 960 and y is 530, giving bounds (797, 445, 327, 170).
   */
  private void setBounds() {
    int w = 327;
    int h;

    if (registerable)
      h = 170;
    else
      h = 140;

    Dimension scrsize = getToolkit().getScreenSize();
    int x = (int) scrsize.getWidth() / 2;
    int y = (int) scrsize.getHeight() / 2 - 10;

    setBounds(x - (w / 2), y - (h / 2), w, h);
  }

  /**
   * Uses a null layout, so every control gets absolute bounds. The Continue button sits at y 106
   * below the Register button when registering is allowed, otherwise at y 76.
   */
  void jbInit(boolean canRegister) {
    mainPan.setLayout(null);
    buyButton.setText("Buy ".concat(String.valueOf(String.valueOf(application))));
    buyButton.setBounds(new Rectangle(15, 40, 291, 24));
    btnRegister.setBounds(15, 73, 291, 24);
    continueBut.setText("Continue Using ".concat(String.valueOf(String.valueOf(application))));

    if (canRegister)
      continueBut.setBounds(new Rectangle(15, 106, 291, 24));
    else
      continueBut.setBounds(new Rectangle(15, 76, 291, 24));

    getContentPane().setLayout(borderLayout1);
    stateLab.setBackground(SystemColor.info);
    stateLab.setBorder(BorderFactory.createLineBorder(Color.black));
    stateLab.setHorizontalAlignment(SwingConstants.CENTER);
    // Placeholder text that calc replaces.
    stateLab.setText("Day X of your " + days + " day evaluation");
    stateLab.setBounds(new Rectangle(15, 10, 291, 21));
    mainPan.add(continueBut, null);

    if (canRegister)
      mainPan.add(btnRegister);

    mainPan.add(stateLab, null);
    mainPan.add(buyButton, null);
    getContentPane().add(mainPan, "Center");
    setResizable(false);
  }

  /**
   * Display the registration screen. If the user provides the correct input, then save the license.
   * 
   * @param owner:
   *          the frame that will straddle the dialog
   * @param licenseType:
   *          the license type of the currently active license.
   * @return: if successful the caption that the main window should have
   * @exception RegistrationException
   *              is thrown if registration failed
   */

  public static String doRegister(Component owner, int licenseType) throws RegistrationException {
    // Stays null unless the save step completes.
    String mainTitle = null;

    // Step 1: let the user enter the registration data
    InputRegistrationData ird;

    // The owner's class picks the constructor; any owner that is neither a JDialog nor a JFrame
    // fails the cast. Constructing the form shows it modally, so the getters below read the values
    // as they stood when it closed.
    if (owner instanceof JDialog)
      ird = new InputRegistrationData((JDialog) owner);
    else
      ird = new InputRegistrationData((JFrame) owner);

    String username = ird.getUsername();

    // A null username means Cancel, closing the window, or a form that never opened because no
    // check code was available.
    if (username == null) {
      throw new RegistrationException();
    }

    // Step 2: do further validation
    String regCode = ird.getRegCode();
    String checkCode = ird.getCheckCode();
    String password = ird.getPassword();
    String regMsg = "";
    int nDays = 0;
    int newLicenseType = licenseType;
    try {
      // Decrypts the hex-decoded registration code with the key held by CheckLicense. Any
      // exception here falls through to the generic "Invalid registration code" message below.
      SecureBuffer sb = new SecureBuffer(CheckLicense.password);
      String test = new String(sb.decrypt(CheckLicense.hexDecode(regCode)));

      if (Boot.PROGRAM_TYPE == Boot.ProgramType.CLS) {
        String regMD5, regDays;
        // For this program type the decrypted text is 32 hex digest characters followed by a term
        // suffix; text shorter than 32 characters throws and is reported as an invalid code.
        regMD5 = test.substring(0, 32);
        regDays = test.substring(32, test.length());
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // The digest covers username, password, check code and the literal "cls" in that order.
        // Each uses the platform default charset, and the comparison ignores case.
        md5.update(username.getBytes());
        md5.update(password.getBytes());
        md5.update(checkCode.getBytes());
        md5.update("cls".getBytes());
        String res = new String(CheckLicense.hexEncode(md5.digest()));

        if (res.compareToIgnoreCase(regMD5) != 0)
          throw new Exception();

        if (regDays.compareToIgnoreCase("1y") == 0) {
          if (licenseType == 2) {
            // An upgrade from license type 2 keeps the time already used. Remaining days are 365
            // minus the whole days since the license file was created; for example, a file created
            // 100 days and 6 hours ago leaves 265 days.
            File regfile = new File(Native.getLD(), Boot.LICENSE_FILENAME);
            FileTime lt = Native.getFileCreationTime(regfile.toString());

            if (lt == null) {
              JOptionPane.showMessageDialog(owner, "Failed to check your current license.", "Error",
                  JOptionPane.ERROR_MESSAGE);
              throw new Exception();
            }

            Date d = new java.util.Date();
            // The month is lowered by one because GregorianCalendar months start at 0.
            int m = lt.getMonth() - 1;
            GregorianCalendar gct = new GregorianCalendar(lt.getYear(), m, lt.getDay(), lt.getHour(), lt.getMinute(),
                lt.getSecond());
            int nd = (int) ((d.getTime() - gct.getTime().getTime()) / (1000 * 60 * 60 * 24));
            nDays = 365 - nd;

            if (nDays <= 0) {
              JOptionPane.showMessageDialog(owner, "There are no more days left for your license.", "Error",
                  JOptionPane.ERROR_MESSAGE);
              throw new Exception();
            }
            newLicenseType = 4;
            regMsg = "Thank you. You have successfully registered for 1 year "
                + "license from extended trial. You have " + nDays + " day(s) left.";
          } else if ((licenseType == 4) || (licenseType == 1)) {
            newLicenseType = 4;
            nDays = 365;
            regMsg = "Thank you. You have successfully registered for 1 year " + "license.";
          } else {
            JOptionPane.showMessageDialog(owner, "Unable to identify your current license type.", "Error",
                JOptionPane.ERROR_MESSAGE);
            throw new Exception();
          }
        } else if (regDays.compareToIgnoreCase("un") == 0) {
          // An unlimited license becomes type 3 and keeps nDays at 0.
          newLicenseType = 3;
          regMsg = "Thank you. You have successfully registered for unlimited " + "license.";
        } else {
          try {
            // A numeric suffix gives a type-2 license of that many days. Zero or less throws
            // RegistrationException directly, so only the "expired" message appears.
            nDays = Integer.parseInt(regDays);

            if (nDays <= 0) {
              JOptionPane.showMessageDialog(owner, "The license has expired.", "Error", JOptionPane.ERROR_MESSAGE);
              throw new RegistrationException();
            }
            newLicenseType = 2;
            regMsg = "Thank you. You have successfully registered for a " + nDays + " day(s) " + "license.";
          } catch (NumberFormatException ex) {
            // A suffix that is neither "1y", "un" nor a number shows this message, and the thrown
            // Exception then adds the generic invalid-code message too.
            JOptionPane.showMessageDialog(owner, "Unknown license code.", "Error", JOptionPane.ERROR_MESSAGE);
            throw new Exception();
          }
        }
      } else {
        // For other program types the whole decrypted text must equal the digest of the three
        // fields, with no term suffix. The license type therefore stays as passed in and nDays
        // stays 0.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(username.getBytes());
        md5.update(password.getBytes());
        md5.update(checkCode.getBytes());

        String res = new String(CheckLicense.hexEncode(md5.digest()));

        if (res.compareToIgnoreCase(test) != 0)
          throw new Exception();
        regMsg = "Thank you for registering " + Version.NAME + ".";
      }
    } catch (RegistrationException ex) {
      throw ex;
    } catch (Exception ex) {
      // Every plain Exception above, including those thrown after a specific error message, ends
      // here with this message and a RegistrationException.
      JOptionPane.showMessageDialog(owner, "Registration failed. Invalid registration code.", "Error",
          JOptionPane.ERROR_MESSAGE);
      throw new RegistrationException();
    }

    // Step 3: save
    try {
      File regfile = new File(Native.getLD(), Boot.LICENSE_FILENAME);
      boolean reg = false;

      // Time-limited types 2 and 4 reset the license file's creation time so that day counting
      // restarts. A failed reset takes the I/O error path before any license is written.
      if ((newLicenseType == 4) || (newLicenseType == 2)) {
        if (!Native.updateFileCreationTime(regfile.toString()))
          throw new IOException();
        CheckLicense.setSerialNumber();
        reg = true;
      }
      CheckLicense.generateLicense(reg, username, password, newLicenseType, nDays);

      if (Boot.PROGRAM_TYPE == Boot.ProgramType.CLS) {
        // A new time-limited license starts at day 1 of nDays in the caption; the other cases use
        // the plain product name.
        if ((newLicenseType == 4) || (newLicenseType == 2))
          mainTitle = Version.NAME + " - day 1 of your " + nDays + " day license";
        else
          mainTitle = Version.NAME;
      } else
        mainTitle = Version.NAME;

      // The success message appears only after the license has been saved.
      JOptionPane.showMessageDialog(owner, regMsg, "Registration", JOptionPane.INFORMATION_MESSAGE);

    } catch (IOException ex) {
      JOptionPane.showMessageDialog(owner, "An I/O error occurred while saving you registration data.", "Error",
          JOptionPane.ERROR_MESSAGE);
      throw new RegistrationException();
    }
    return mainTitle;
  }

  /**
   * Modal registration form: constructing it shows it and blocks until it closes. The username,
   * password and code fields hold values only after OK with all three non-empty; the check code is
   * filled before the form is shown.
   */
  static class InputRegistrationData extends JDialog implements ActionListener, MouseListener {
    /**
     * One popup menu serves all four text fields; crtTf records the field it was last opened on.
     */
    private JPopupMenu ctxMenu;
    private JTextField crtTf;
    private JTextField txtUsername, txtPassword, txtCheckCode, txtRegCode;
    private String username, password, regCode, checkCode;
    private JMenuItem paste, clear;

    public InputRegistrationData(JDialog parent) {
      super(parent, "Register", true);
      init();
    }

    public InputRegistrationData(JFrame parent) {
      super(parent, "Register", true);
      init();
    }

    private void init() {
      ctxMenu = new JPopupMenu();

      paste = new JMenuItem("Paste", KeyEvent.VK_P);
      paste.addActionListener(this);
      ctxMenu.add(paste);

      JMenuItem m = new JMenuItem("Copy", KeyEvent.VK_C);
      m.addActionListener(this);
      ctxMenu.add(m);

      ctxMenu.addSeparator();

      clear = new JMenuItem("Clear", 'r');
      clear.addActionListener(this);
      ctxMenu.add(clear);

      JButton b;
      Font bold = getFont().deriveFont(Font.BOLD, getFont().getSize());
      JLabel l;
      JPanel content = new JPanel();
      content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      GridBagLayout gbl = new GridBagLayout();
      // One constraints object is reused for every component. setConstraints copies it, so each
      // block only changes what differs, and insets and anchor carry over from earlier blocks.
      GridBagConstraints gbc = new GridBagConstraints();
      content.setLayout(gbl);

      // Step 1: enter username and password
      l = new JLabel("Step 1: Enter registration data");
      l.setFont(bold);
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.gridwidth = 2;
      gbc.gridheight = 1;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.WEST;
      gbl.setConstraints(l, gbc);
      content.add(l);

      l = new JLabel("Username:");
      gbc.gridx = 0;
      // Row 1 is left empty; GridBagLayout gives an empty row no height.
      gbc.gridy = 2;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 0;
      gbc.weighty = 0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.insets.left = 10;
      gbc.insets.top = 5;
      gbc.insets.right = 3;
      gbl.setConstraints(l, gbc);
      content.add(l);

      txtUsername = new JTextField();
      gbc.gridx = 1;
      gbc.gridy = 2;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets.left = 0;
      gbc.insets.right = 0;
      gbc.insets.top = 5;
      gbl.setConstraints(txtUsername, gbc);
      content.add(txtUsername);

      l = new JLabel("Password:");
      gbc.gridx = 0;
      gbc.gridy = 3;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 0;
      gbc.weighty = 0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.insets.left = 10;
      gbc.insets.top = 5;
      gbc.insets.right = 3;
      gbl.setConstraints(l, gbc);
      content.add(l);

      txtPassword = new JTextField();
      gbc.gridx = 1;
      gbc.gridy = 3;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets.left = 0;
      gbc.insets.right = 0;
      gbc.insets.top = 5;
      gbl.setConstraints(txtPassword, gbc);
      content.add(txtPassword);

      // Step 2: click on "get registration code" button
      l = new JLabel("Step 2: Get registration code");
      l.setFont(bold);
      gbc.gridx = 0;
      gbc.gridy = 4;
      gbc.gridwidth = 2;
      gbc.gridheight = 1;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets.top = 10;
      gbl.setConstraints(l, gbc);
      content.add(l);

      l = new JLabel("Check code:");
      gbc.gridx = 0;
      gbc.gridy = 5;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 0;
      gbc.weighty = 0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.insets.left = 10;
      gbc.insets.top = 5;
      gbc.insets.right = 3;
      gbl.setConstraints(l, gbc);
      content.add(l);

      txtCheckCode = new JTextField();
      // Read-only; it holds the machine check code, and the popup disables Paste and Clear on it.
      txtCheckCode.setEditable(false);
      gbc.gridx = 1;
      gbc.gridy = 5;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets.left = 0;
      gbc.insets.top = 5;
      gbl.setConstraints(txtCheckCode, gbc);
      content.add(txtCheckCode);
      // row numbers the remaining grid rows from 6 onward; y is the dialog height used when
      // centering below.
      int row = 6, y = 370;
      b = new JButton("Get registration code");
      b.addActionListener(this);
      gbc.gridx = 0;
      gbc.gridy = row++;
      gbc.gridwidth = 2;
      gbc.gridheight = 1;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.insets.left = 10;
      gbc.insets.top = 5;
      gbl.setConstraints(b, gbc);
      content.add(b);

      l = new JLabel("Note: For each registration you must obtain a registration code.");
      gbc.gridx = 0;
      gbc.gridy = row++;
      gbc.gridwidth = 2;
      gbc.gridheight = 1;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets.left = 10;
      gbl.setConstraints(l, gbc);
      content.add(l);

      l = new JLabel("<html><p>" + "If this computer doesn't have internet access then you can get a"
          + " registration code using another computer connected to internet by " + "visiting "
          + "http://licensing.example/register.php. " + "On the registration page you must enter the checkcode "
          + "from above along with the username and the password."
          + "</p></html>");
      gbc.gridx = 0;
      gbc.gridy = row++;
      gbc.gridwidth = 2;
      gbc.gridheight = 1;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets.left = 10;
      gbl.setConstraints(l, gbc);
      content.add(l);

      // Step 3: enter registration code and click "OK"
      l = new JLabel("Step 3: Complete registration");
      l.setFont(bold);
      gbc.gridx = 0;
      gbc.gridy = row++;
      gbc.gridwidth = 2;
      gbc.gridheight = 1;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets.top = 10;
      gbc.insets.left = 0;

      gbl.setConstraints(l, gbc);
      content.add(l);

      l = new JLabel("Registration code:");
      gbc.gridx = 0;
      gbc.gridy = row;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 0;
      gbc.weighty = 0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.insets.left = 10;
      gbc.insets.top = 5;
      gbc.insets.right = 3;
      gbl.setConstraints(l, gbc);
      content.add(l);

      txtRegCode = new JTextField();
      gbc.gridx = 1;
      gbc.gridy = row++;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets.left = 0;
      gbc.insets.top = 5;
      gbc.insets.right = 0;
      gbl.setConstraints(txtRegCode, gbc);
      content.add(txtRegCode);

      JPanel btns = new JPanel(new GridLayout(1, 2, 8, 8));
      b = new JButton("OK");
      b.addActionListener(this);
      // Makes Enter submit the form.
      getRootPane().setDefaultButton(b);
      btns.add(b);

      b = new JButton("Cancel");
      b.addActionListener(this);
      btns.add(b);

      gbc.gridx = 0;
      gbc.gridy = row;
      gbc.gridwidth = 2;
      gbc.gridheight = 1;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets.left = 0;
      gbc.insets.top = 10;
      gbc.insets.right = 0;

      gbl.setConstraints(btns, gbc);
      content.add(btns);

      getContentPane().add(content, BorderLayout.CENTER);

      txtPassword.addMouseListener(this);
      txtUsername.addMouseListener(this);
      txtRegCode.addMouseListener(this);
      txtCheckCode.addMouseListener(this);

      addWindowListener(new WindowAdapter() {
        // Closing the window clears the fields, so doRegister sees a null username and fails.
        public void windowClosing(WindowEvent e) {
          password = null;
          username = null;
          regCode = null;
          dispose();
        }
      });

      // Leaves closing entirely to the listener above.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

      // center the dialog on the screen
      Dimension scrsize = getToolkit().getScreenSize();
      int xc = (int) scrsize.getWidth() / 2;
      int yc = (int) scrsize.getHeight() / 2 - 10;
      int x = 400;
      setBounds(xc - x / 2, yc - y / 2, x, y);

      // The serial number serves as the check code. If none is available, an error is shown and
      // the form is never displayed, leaving username null.
      byte[] chkCode = CheckLicense.getSerialNumber();
      if (chkCode == null) {
        JOptionPane.showMessageDialog(this, "Failed to get check code.", "Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
      try {
        checkCode = new String(CheckLicense.hexEncode(chkCode));
        txtCheckCode.setText(checkCode);
        setResizable(false);
        // Blocks here, since the dialog is modal, until OK, Cancel or closing disposes it.
        setVisible(true);
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(this, "Failed to generate check code. Error: " + ex.getMessage(), "Error",
            JOptionPane.ERROR_MESSAGE);
      }
    }

    public String getUsername() {
      return username;
    }

    public String getPassword() {
      return password;
    }

    public String getRegCode() {
      return regCode;
    }

    public String getCheckCode() {
      return checkCode;
    }

    public void actionPerformed(ActionEvent e) {
      // The commands are the button and menu labels, so renaming a label changes the command it
      // sends.
      String cmd = e.getActionCommand();

      if (cmd.equals("OK")) {
        // Each field is trimmed. An empty one shows an error, moves focus there and keeps the
        // dialog open.
        username = txtUsername.getText().trim();

        if (username.length() == 0) {
          JOptionPane.showMessageDialog(this, "You must enter a username", "Error", JOptionPane.ERROR_MESSAGE);
          txtUsername.requestFocus();
          return;
        }
        password = txtPassword.getText().trim();

        if (password.length() == 0) {
          JOptionPane.showMessageDialog(this, "You must enter a password", "Error", JOptionPane.ERROR_MESSAGE);
          txtPassword.requestFocus();
          return;
        }
        regCode = txtRegCode.getText().trim();

        if (regCode.length() == 0) {
          JOptionPane.showMessageDialog(this, "You must enter a registration code.", "Error",
              JOptionPane.ERROR_MESSAGE);
          txtRegCode.requestFocus();
          return;
        }
        dispose();
        return;
      }

      if (cmd.equals("Cancel")) {
        // Clearing the username is enough for doRegister to stop; regCode keeps whatever it held.
        username = null;
        password = null;
        dispose();
        return;
      }

      // Clear, Paste and Copy act on the field the popup was last opened on, and do nothing before
      // any popup has been opened.
      if (cmd.equals("Clear")) {
        if (crtTf != null)
          crtTf.setText("");
        return;
      }

      if (cmd.equals("Paste")) {
        if (crtTf != null)
          crtTf.paste();
        return;
      }

      if (cmd.equals("Copy")) {
        if (crtTf != null) {
          crtTf.copy();
        }
        return;
      }

      if (cmd.equals("Get registration code")) {
        // These checks use the untrimmed text, so whitespace-only input passes here though OK
        // rejects it.
        if (txtUsername.getText().length() == 0) {
          JOptionPane.showMessageDialog(this, "Username is missing.", "Error", JOptionPane.ERROR_MESSAGE);
          txtUsername.requestFocus();
          return;
        }

        if (txtPassword.getText().length() == 0) {
          JOptionPane.showMessageDialog(this, "Password is missing.", "Error", JOptionPane.ERROR_MESSAGE);
          txtPassword.requestFocus();
          return;
        }

        // Opens the licensing web page, with the URL-encoded username, password and check code as
        // query parameters. The page depends on the program type; other types only print a
        // message.
        switch (Boot.PROGRAM_TYPE) {
        case FAOPGP:
          Utils.shellOpenFile("http://licensing.example/cgi-bin/check4.cgi?username="
              + urlEncode(txtUsername.getText().trim()) + "&password=" + urlEncode(txtPassword.getText().trim())
              + "&checkcode=" + urlEncode(checkCode));
          break;

        case CLS:
          Utils.shellOpenFile("http://licensing.example/cgi-bin/check_cls2.cgi?username="
              + urlEncode(txtUsername.getText().trim()) + "&password=" + urlEncode(txtPassword.getText().trim())
              + "&checkcode=" + urlEncode(checkCode));
          break;

        default:
          System.out.println("unknown program type: " + Boot.PROGRAM_TYPE);
          break;
        }
      }
    }

    /**
     * null becomes an empty string; the exception path only wraps the checked exception, since
     * every Java platform must support UTF-8.
     */
    private static String urlEncode(String s) {
      if (s == null)
        return "";
      try {
        return URLEncoder.encode(s, "UTF-8");
      } catch (UnsupportedEncodingException ex) {
        throw new IllegalStateException(ex);
      }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
      // The menu opens on release when that event is the platform's popup trigger. Paste and Clear
      // are enabled only for editable fields.
      if (e.isPopupTrigger()) {
        Object obj = e.getSource();

        if (obj instanceof JTextField) {
          crtTf = (JTextField) obj;
          crtTf.requestFocus();
          paste.setEnabled(crtTf.isEditable());
          clear.setEnabled(crtTf.isEditable());
          ctxMenu.show(crtTf, e.getX(), e.getY());
        }
      }
    }
  }
}
