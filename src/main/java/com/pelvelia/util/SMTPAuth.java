package com.pelvelia.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Gives the SMTP server the user name and password of the settings.
 */
public class SMTPAuth extends Authenticator
{
	private String username;
	private String password;

	public SMTPAuth(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{
		// Returns the same stored name and password for every request, whatever host or prompt
		// asks.
		return new PasswordAuthentication(username, password);
	}
}
