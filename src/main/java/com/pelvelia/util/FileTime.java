package com.pelvelia.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A moment in a file's life, such as its creation time, as made by
 * Native.getFileCreationTime. The fields are in local time.
 */
public class FileTime implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Milliseconds since the epoch.
	 */
	private long time;

	public FileTime(long time)
	{
		this.time = time;
	}

	private int get(int field)
	{
		// A new calendar per call, in the default time zone as it is when read.
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(time);
		return c.get(field);
	}

	public int getYear()
	{
		return get(Calendar.YEAR);
	}

	/**
	 * @return the month, 1 to 12.
	 */
	public int getMonth()
	{
		// Calendar counts months from 0: March is 2 there and 3 here.
		return get(Calendar.MONTH) + 1;
	}

	public int getDay()
	{
		return get(Calendar.DAY_OF_MONTH);
	}

	public int getHour()
	{
		return get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute()
	{
		return get(Calendar.MINUTE);
	}

	public int getSecond()
	{
		return get(Calendar.SECOND);
	}

	/**
	 * @return the moment as 8 bytes, most significant first.
	 */
	public byte[] getTime()
	{
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++)
			b[i] = (byte) (time >>> (56 - 8 * i));
		return b;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof FileTime && ((FileTime) o).time == time;
	}

	@Override
	public int hashCode()
	{
		// The same fold as Long.hashCode, consistent with equals on time.
		return (int) (time ^ (time >>> 32));
	}
}
