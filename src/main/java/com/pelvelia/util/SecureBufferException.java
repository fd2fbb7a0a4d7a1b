package com.pelvelia.util;

/**
 * A checked exception that encapsulates a
 * JCE exception.
 *
 */
public class SecureBufferException extends Exception
{
	public SecureBufferException( Throwable t )
	{
		super( t );
	}

	@Override
	public String getMessage()
	{
		// Returns the wrapped exception's message, which may be null.
		return getCause().getMessage();
	}
}
