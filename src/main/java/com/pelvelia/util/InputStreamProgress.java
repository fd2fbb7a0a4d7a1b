/*
 * Reports read progress to an observer in batches. Byte counts add up and are passed to update
 * once they reach 1024, and any remainder is flushed on close.
 */
package com.pelvelia.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Observer;

public class InputStreamProgress extends FilterInputStream
{
	private Observer obs;
	private int crtRead;

	public InputStreamProgress(Observer obs, InputStream in)
	{
		super(in);
		this.obs = obs;
	}

	private void update(int amount)
	{
		// End of stream (-1) adds nothing to the count.
		if (amount == -1)
			return;

		crtRead += amount;

		if (crtRead >= 1024)
		{
			obs.update(null, crtRead);
			crtRead = 0;
		}
	}

	@Override
	public int read() throws IOException
	{
		// Counts the byte before reading it, so a single read that hits end of stream still adds
		// one.
		update(1);
		return super.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int res = super.read(b, off, len);
		update(res);
		return res;
	}

	@Override
	public void close() throws IOException
	{
		if (crtRead > 0)
			obs.update(null, crtRead);

		super.close();
	}

}
