package com.pelvelia.util;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * This class wraps native functions.
 */
public class Native
{
	/**
	 * Set the foreground window whose title matches the string passed to it.
	 *
	 * @param title
	 *            The title of the window.
	 */
	public native static void setForegroundWindow(String title);

	/**
	 * These overloads take the window handle as an int.
	 */
	public native static void setForegroundWindow(int hwnd);

	private native static int getHwnd(String title);

	private native static void setTopmost(int hwnd);

	private native static void setNotTopmost(int hwnd);

	/**
	 * The handle is found by briefly changing the window title.
	 */
	public static void setOnTop(Dialog dlg)
	{
		setTopmost(getHwnd(dlg));
	}

	public static void setNotOnTop(Dialog dlg)
	{
		setNotTopmost(getHwnd(dlg));
	}

	public static void setOnTop(Frame frame)
	{
		setTopmost(getHwnd(frame));
	}

	public static void setNotOnTop(Frame frame)
	{
		setNotTopmost(getHwnd(frame));
	}

	/**
	 * Static synchronized methods share the Native class lock, so this also waits on any email
	 * being sent by the SMTP method.
	 */
	public synchronized static int getHwnd(Frame frame)
	{
		// Temporarily give the window a unique title so the native lookup finds it
		String cs = frame.getTitle();
		// The prefix and hash code make the title unlikely to match another window during the
		// native lookup; the original title is set back straight after.
		String ts = "Frame:" + frame.hashCode() + ":" + cs;

		frame.setTitle(ts);
		int h = getHwnd(ts);

		frame.setTitle(cs);
		return h;
	}

	public static int getHwnd(Dialog dlg)
	{
		// Temporarily give the window a unique title so the native lookup finds it
		String cs = dlg.getTitle();
		String ts = "Frame:" + dlg.hashCode() + ":" + cs;

		dlg.setTitle(ts);
		int h = getHwnd(ts);

		dlg.setTitle(cs);
		return h;
	}

	/**
	 * Sends in the calling thread and blocks until the server has taken the message or an
	 * exception is thrown.
	 */
	public synchronized static void sendEmail(String[] toAddress, String subject, String[] files, String body,
			String SMTPServer, String sender, boolean auth, String username, String password)
			throws MessagingException
	{
		/*
		 * Create the mail properties and the Session
		 */
		Properties props = new Properties(System.getProperties());
		props.put("mail.smtp.host", SMTPServer);
		props.put("mail.transport.protocol", "smtp");

		Session session;

		if (auth)
		{
			session = Session.getInstance(props, new SMTPAuth(username, password));
			props.put("mail.smtp.user", username);
			props.put("mail.smtp.auth", "true");
		} else
			session = Session.getInstance(props);

		MimeMessage message = new MimeMessage(session);

		// An empty sender leaves the From header unset.
		if (sender.length() > 0)
			message.setFrom(new InternetAddress(sender));

		// A malformed address throws here, before any connection is made.
		InternetAddress[] address = new InternetAddress[toAddress.length];
		for (int x = 0; x < toAddress.length; x++)
			address[x] = new InternetAddress(toAddress[x]);

		message.setRecipients(MimeMessage.RecipientType.TO, address);
		message.setSubject(subject);

		BodyPart messageBodyPart = new MimeBodyPart();

		// Only a body starting exactly with "<html>", case-sensitive, is sent as HTML; anything
		// else goes as plain text.
		if (body.startsWith("<html>"))
			messageBodyPart.setContent(body, "text/html");
		else
			messageBodyPart.setText(body);

		Multipart multipart = new MimeMultipart();

		// The body is always the first part, and attachments follow in the order of files.
		multipart.addBodyPart(messageBodyPart);

		for (int x = 0; x < files.length; x++)
		{
			messageBodyPart = new MimeBodyPart();

			DataSource source = new FileDataSource(files[x]);

			messageBodyPart.setDataHandler(new DataHandler(source));

			// The attachment is named by its file name alone, without the folder path.
			messageBodyPart.setFileName((new File(files[x])).getName());
			multipart.addBodyPart(messageBodyPart);
		}

		message.setContent(multipart);

		Transport transport = session.getTransport("smtp");
		// The username and password are passed to connect even when auth is false.
		transport.connect(SMTPServer, username, password);

		// saveChanges fills in headers such as Content-Type and Message-ID before sending.
		message.saveChanges();
		transport.sendMessage(message, message.getAllRecipients());

		transport.close();
	}

	/**
	 * Send an email message using a native call, waiting on the email to be
	 * sent.
	 *
	 * @param toList
	 *            An array of String objects containing email addresses to send
	 *            this email to.
	 * @param ccList
	 *            To array of String objects containing the email addresses to CC
	 *            this email to.
	 * @param bccList
	 *            An array of String objects containing the email addresses to BCC
	 *            this email to.
	 * @param subject
	 *            The subject of the email.
	 * @param files
	 *            An array of String objects containing files to attach
	 * @param message
	 *            The body of the email.
	 * @return The status code returned by the native call.
	 */
	public static int sendEmail(String[] toList, String[] ccList, String[] bccList, String subject, String[] files,
			String message)
	{
		return sendEmail(toList, ccList, bccList, subject, files, message, true);
	}

	/**
	 * Send an email message using a native call to send the email. This method
	 * lets you specify whether the mail client has a modal dialog in which case
	 * it must wait on the email to be sent.
	 *
	 * @param toList
	 *            An array of String objects containing email addresses to send
	 *            this email to.
	 * @param ccList
	 *            To array of String objects containing the email addresses to CC
	 *            this email to.
	 * @param bccList
	 *            An array of String objects containing the email addresses to BCC
	 *            this email to.
	 * @param subject
	 *            The subject of the email.
	 * @param files
	 *            An array of String objects containing files to attach
	 * @param message
	 *            The body of the email.
	 * @param modal
	 *            true if the email will be sent via a modal dialog
	 * @return The status code returned by the native call.
	 */
	public native static int sendEmail(String[] toList, String[] ccList, String[] bccList, String subject, String[] files,
			String message, boolean modal);

	public native static FileTime getFileCreationTime(String path);
	public native static boolean updateFileCreationTime( String path );
	public native static String getLD();
	public native static String getWindowsDir();
	public native static String waitForOpenFileRequest(int timeout, int userTimeout);
	public native static void createPDFViewer(String path);
	public native static void redirectIO(String stdout, byte[] args);
	public native static String scheduleTask(String taskName, String args, int scheduleInMinutes);

	/**
	 * Get the current machines hardware address (also called MAC). You should not
	 * pass in a null addresses.
	 *
	 * @param addresses
	 *            A Vector to which all of the hardware addresses will be added
	 *            as byte[] values.
	 */
	public native static void getHAddresses(@SuppressWarnings("rawtypes") Vector addresses);
}
