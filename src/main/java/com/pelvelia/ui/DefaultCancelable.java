/*
 * A Cancelable that never reports a cancel and ignores every Observable update.
 */
package com.pelvelia.ui;

import com.pelvelia.util.Cancelable;

import java.util.Observable;

public class DefaultCancelable implements Cancelable
{
	public boolean wasCancelled()
	{
		return false;
	}

	public void update(Observable o, Object arg)
	{

	}
}
