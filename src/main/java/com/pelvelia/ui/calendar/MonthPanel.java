/*
 * Modal date-picker dialog built on a CalendarModel. The arrow buttons move the model by a month
 * or a year and rebuild the 7 by 7 day grid. Pressing a day toggle records its number, clears the
 * cancel flag and hides the dialog, after which the caller reads getSelectedDateString. The grid
 * is rebuilt from scratch on every move, with weekday headers starting on Monday.
 */
package com.pelvelia.ui.calendar;

import com.pelvelia.ui.IconFactory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

public class MonthPanel extends JDialog implements ActionListener {
  private JPanel daysPanel = new JPanel();
  private CalendarModel cal;
  private String[] shortDays = new String[7];
  private ButtonGroup group = new ButtonGroup();
  private JLabel monthLabel = new JLabel();
  /**
   * Day of month last picked, starting at the initial date's day; it is applied to whatever month
   * the model shows when the string is requested.
   */
  private int selectedDayOfMonth;

  public MonthPanel(Date initialDate) {
    cal = new CalendarModel(initialDate);
    selectedDayOfMonth = cal.getCalendar().get(Calendar.DAY_OF_MONTH);
    // Because the dialog is modal, setVisible(true) blocks the caller until a day hides the dialog
    // or the window is closed.
    setModal(true);
    setResizable(false);
    setSize(new Dimension(230, 210));
    monthLabel.setHorizontalAlignment(SwingConstants.CENTER);

    IconFactory factory = IconFactory.getInstance();

    getContentPane().setLayout(new BorderLayout());
    JPanel top = new JPanel();
    top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));

    JPanel nav = new JPanel(new BorderLayout());
    nav.add(monthLabel, BorderLayout.CENTER);
    Cursor c = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    Dimension d = new Dimension(22, 22);

    JButton back = new JButton();
    back.setIcon(factory.getIcon("Back16.gif"));
    back.setCursor(c);
    back.setPreferredSize(d);
    back.setFocusPainted(false);
    back.setActionCommand("back");
    back.addActionListener(this);

    JButton bback = new JButton();
    bback.setIcon(factory.getIcon("BBack16.gif"));
    bback.setCursor(c);
    bback.setPreferredSize(d);
    bback.setFocusPainted(false);
    bback.setActionCommand("bback");
    bback.addActionListener(this);

    JPanel p = new JPanel(new GridLayout(1, 2, 4, 0));
    p.add(bback);
    p.add(back);

    nav.add(p, BorderLayout.WEST);

    JButton forward = new JButton();
    forward.setIcon(factory.getIcon("Forward16.gif"));
    forward.setCursor(c);
    forward.setPreferredSize(d);
    forward.setFocusPainted(false);
    forward.setActionCommand("forward");
    forward.addActionListener(this);

    JButton fforward = new JButton();
    fforward.setIcon(factory.getIcon("FForward16.gif"));
    fforward.setCursor(c);
    fforward.setPreferredSize(d);
    fforward.setFocusPainted(false);
    fforward.setActionCommand("fforward");
    fforward.addActionListener(this);

    p = new JPanel(new GridLayout(1, 2, 4, 0));
    p.add(forward);
    p.add(fforward);

    nav.add(p, BorderLayout.EAST);

    top.add(nav);
    getContentPane().add(top, BorderLayout.NORTH);

    JLabel today = new JLabel("Today is: " + cal.getToday());
    today.setHorizontalAlignment(SwingConstants.CENTER);
    getContentPane().add(today, BorderLayout.SOUTH);
    // Builds the first day grid; later moves go through resetMonthPanel.
    setMonth();
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        dispose();
      }
    });
  }

  /**
   * The old grid is removed before setMonth adds a new one at the centre; validate and repaint are
   * needed because the components changed after the dialog was laid out.
   */
  private void resetMonthPanel() {
    remove(daysPanel);
    setMonth();
    validate();
    repaint();
  }

  public String getSelectedDateString() {
    // bCancel stays true if the window was closed without choosing a day, which gives null.
    if (bCancel)
      return null;

    cal.setMonthDay(selectedDayOfMonth);
    return cal.getDateString();
  }

  /**
   * Fills 49 cells: 7 weekday headers, blanks up to the first weekday, one toggle per day, then
   * blanks up to 49. At most 7 + 6 + 31 = 44 cells are used before the padding.
   */
  private void setMonth() {
    daysPanel = new JPanel();
    monthLabel.setText(cal.getMonth() + "  " + cal.getYear());

    GridLayout grid = new GridLayout();
    grid.setColumns(7);
    grid.setRows(7);
    grid.setHgap(4);
    grid.setHgap(4);
    daysPanel.setLayout(grid);
    getContentPane().add(daysPanel, BorderLayout.CENTER);

    // weekday headers, starting with Monday
    DateFormatSymbols dfs = new DateFormatSymbols();
    String[] sdays = dfs.getShortWeekdays();
    // getShortWeekdays is indexed Sunday 1 to Saturday 7, so copying six entries from index 2
    // gives Monday to Saturday, and Sunday is put last.
    System.arraycopy(sdays, 2, shortDays, 0, shortDays.length - 1);
    shortDays[6] = sdays[1];
    int cells = 0;
    for (int i = 0; i < shortDays.length; i++) {
      JLabel lab = new JLabel(shortDays[i]);
      daysPanel.add(lab);
      cells++;
    }

    int dom = cal.getFirstDayInMonth();
    int fill;
    // Blanks before day 1 in a Monday-first row: Sunday (1) needs 6, and any other weekday needs
    // its value minus 2, so Monday gives 0 and Wednesday (4) gives 2.
    if (dom == 1)
      fill = 6;
    else
      fill = dom - 2;

    for (int i = 0; i < fill; i++) {
      JLabel lab = new JLabel("");
      daysPanel.add(lab);
      cells++;
    }

    int dayCount = cal.getDaysInMonth();
    for (int i = 0; i < dayCount; i++) {
      DayButton but = new DayButton(i + 1);
      // Buttons join one ButtonGroup, so only one day stays selected at a time.
      group.add (but);
      daysPanel.add (but);
      cells++;
    }

    // add empty space
    for (int i = cells; i < 49; i++)
      daysPanel.add (new JLabel(""));
  }

  /**
   * The command strings match those set on the four arrow buttons; any other command still
   * rebuilds the grid.
   */
  public void actionPerformed (ActionEvent e) {
    String cmd = e.getActionCommand();
    if (cmd.equals ("forward"))
      cal.monthForward();
    else if (cmd.equals ("fforward"))
      cal.yearForward();
    else if (cmd.equals ("back"))
      cal.monthBackward();
    else if (cmd.equals ("bback"))
      cal.yearBackward();

    resetMonthPanel();
  }

  /**
   * True until any day toggle changes state; getSelectedDateString reads it to tell a pick from a
   * close.
   */
  private boolean bCancel = true;

  private class DayButton extends JToggleButton implements ItemListener {
    private int day = -1;

    public DayButton(int day) {
      this.day = day;
      setText ("" + day);
      setMargin(new Insets (1, 1, 1, 1));
      setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
      addItemListener(this);
    }

    /**
     * Fires both on selection and when the group deselects the previous day. Only selection
     * updates the day, but either event clears the cancel flag and hides the dialog, which returns
     * control to the modal caller.
     */
    public void itemStateChanged(ItemEvent e) {
      if (isSelected()) {
        setBackground(SystemColor.info);
        selectedDayOfMonth = day;
      }
      else
        setBackground(SystemColor.control);

      bCancel = false;
      MonthPanel.this.setVisible(false);
    }
  }


}
