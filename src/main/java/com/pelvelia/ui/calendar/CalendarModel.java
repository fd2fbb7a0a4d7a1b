/*
 * Holds one GregorianCalendar position for the date picker and answers month, weekday and layout
 * questions about it in the default locale. The navigation methods move that position in place,
 * and getCalendar exposes the same instance, so callers share its state.
 */
package com.pelvelia.ui.calendar;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarModel {
  private GregorianCalendar cal = new GregorianCalendar();
  private DateFormatSymbols dfs;

  /**
   * Month of the current position as 1 to 12, refreshed after each month step and used to detect
   * the year boundary.
   */
  private int lastMonth;

  public CalendarModel(Date initialDate) {
    // A null date leaves the calendar at the current time.
    if (initialDate !=null)
      cal.setTime(initialDate);
    dfs = new DateFormatSymbols();
    lastMonth = cal.get(Calendar.MONTH) + 1;
  }

  public String getMonth() {
    return dfs.getMonths()[cal.get(Calendar.MONTH)];
  }

  public String getDay() {
    // DAY_OF_WEEK runs from 1 to 7, and getWeekdays is indexed the same way, with element 0
    // unused.
    return dfs.getWeekdays()[cal.get(Calendar.DAY_OF_WEEK)];
  }

  public int getYear() {
    return cal.get(Calendar.YEAR);
  }

  public int getDaysInMonth() {
    return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
  }

  public GregorianCalendar getCalendar() {
    return cal;
  }

  public void yearForward() {
    cal.roll(Calendar.YEAR, 1);
  }

  public void yearBackward() {
    cal.roll(Calendar.YEAR, -1);
  }

  public void monthForward() {
    // roll never carries into the year, so stepping from December to January rolls YEAR by hand.
    // The day is then reset to 1; for example, December 31 becomes January 1 of the next year.
    if (lastMonth == 12)
      cal.roll(Calendar.YEAR, 1);
    cal.roll(Calendar.MONTH, 1);
    cal.set(Calendar.DAY_OF_MONTH, 1);
    lastMonth = cal.get(Calendar.MONTH) + 1;
  }

  public void monthBackward() {
    // Mirror of monthForward: stepping back from January also rolls the year back, and the result
    // lands on day 1.
    if (lastMonth == 1)
      cal.roll(Calendar.YEAR, -1);
    cal.roll(Calendar.MONTH, -1);
    cal.set(Calendar.DAY_OF_MONTH, 1);
    lastMonth = cal.get(Calendar.MONTH) + 1;
  }

  public Date getDate() {
    return cal.getTime();
  }

  public void setMonthDay(int day) {
    cal.set(Calendar.DAY_OF_MONTH, day);
  }

  /**
   * Temporarily moves to day 1 to read its weekday, from Calendar.SUNDAY (1) to SATURDAY (7), then
   * restores the saved time so the position is unchanged.
   */
  public int getFirstDayInMonth() {
    Date d = cal.getTime();
    cal.set(Calendar.DAY_OF_MONTH, 1);
    int ret = cal.get(Calendar.DAY_OF_WEEK);
    cal.setTime(d);
    return ret;
  }

  public String getDateString() {
    return DateFormat.getDateInstance(DateFormat.LONG).format(cal.getTime());
  }

  public String getToday() {
    return DateFormat.getDateInstance(DateFormat.LONG).format(new Date());
  }

  public String getFirstWeekDayOfMonth() {
    return dfs.getWeekdays()[getFirstDayInMonth()];
  }
}
