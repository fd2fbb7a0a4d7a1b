/*
 * Observer that can also report whether the work it is watching was cancelled.
 */
package com.pelvelia.util;

import java.util.Observer;

public interface Cancelable extends Observer
{
	public boolean wasCancelled();
}
