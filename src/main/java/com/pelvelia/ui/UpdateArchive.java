/*
 * Shows a modal progress dialog while a worker thread rewrites a zip archive: the constructor
 * starts the thread, then blocks in setVisible(true) until run hides the dialog again. run first
 * rebuilds the archive without the named entries, then either merges a second archive's entries
 * into it or, if the archive file is absent, copies the second archive into its place. Each
 * rebuild writes a temporary zip and then copies it byte for byte over the original. The progress
 * bar, label and cancel flag are shared by the worker and the Cancel button, and wasOk reports the
 * result once the constructor has returned.
 */
package com.pelvelia.ui;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

// Update an archive. Can delete entries and/or add files from
// another archive. The archive is copied and during the copy the
// entries to delete are ignored.
public class UpdateArchive extends JDialog implements Runnable {
	/**
	 * Set only after every requested step finishes without exception or cancellation, so it stays
	 * false after a cancel or an error.
	 */
	private boolean			allOk;
	private String			archive, addFromArchive;
	private JProgressBar	bar;
	private JLabel			display;
	/**
	 * Compared against entry names; a null or empty set skips the deletion step entirely.
	 */
	private Set<String>		entriesToDelete;
	/**
	 * Shared read buffer for copy and the final byte copy in addEntries, both of which run on the
	 * worker thread.
	 */
	private byte[]			buffer;
	private JButton			cancelButton;
	/**
	 * Written by the button listener on the event thread and read by the worker, hence volatile.
	 */
	private volatile boolean	cancelled;

	/**
	 * Thrown to unwind the worker on cancel; run catches it silently, so no error dialog appears
	 * and allOk stays false.
	 */
	private class StopException extends Exception {
	}

	public UpdateArchive(JFrame owner, String archive, Set<String> entriesToDelete,
			String addFromArchive) {
		super(owner, "Update archive", true);
		this.archive = archive;
		this.entriesToDelete = entriesToDelete;
		this.addFromArchive = addFromArchive;
		buffer = new byte[4096];

		display = new JLabel();
		cancelButton = new JButton();
		bar = new JProgressBar();

		// Create GUI
		cancelButton.setCursor(Cursor
				.getPredefinedCursor(Cursor.HAND_CURSOR));
		cancelButton.setToolTipText("Cancel archive update");
		cancelButton.setIcon(IconFactory.getInstance().getIcon("Stop16.gif"));
		cancelButton.setText("Cancel");
		// Hiding the dialog releases the blocked constructor at once, while the worker only stops
		// at its next check of the flag.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UpdateArchive.this.setVisible(false);
				cancelled = true;
			}
		});

		GridBagLayout gridBagLayout = new GridBagLayout();
		JPanel content = new JPanel(gridBagLayout);
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets.bottom = 5;
		gridBagLayout.setConstraints(display, constraints);
		content.add(display);

		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.insets.top = 5;
		constraints.insets.bottom = 5;
		constraints.anchor = GridBagConstraints.WEST;
		gridBagLayout.setConstraints(bar, constraints);
		content.add(bar);

		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;

		constraints.fill = GridBagConstraints.NONE;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.insets.top = 5;
		constraints.insets.bottom = 0;
		constraints.anchor = GridBagConstraints.CENTER;
		gridBagLayout.setConstraints(cancelButton, constraints);
		content.add(cancelButton);

		setContentPane(content);

		setSize(580, 140);
		setResizable(false);
		setLocationRelativeTo(owner);

		// The thread must start before setVisible(true), because showing a modal dialog blocks
		// this thread until it is hidden again.
		Thread	th = new Thread(this);
		
		th.start();
		// Returns only when run or the Cancel button hides the dialog.
		setVisible(true);
	}

	// TRUE if the archive was updated ok
	public boolean wasOk() {
		return (allOk);
	}

	/**
	 * The flag is checked after each write, so at most one more buffer is written after Cancel is
	 * pressed.
	 */
	private void copy(InputStream src, OutputStream dest) throws Exception {
		int nRead;

		while ((nRead = src.read(buffer)) != -1) {
			dest.write(buffer, 0, nRead);
			if (cancelled)
				throw new StopException();
		}
	}

	private void copyEntries(ZipFile src, ZipOutputStream out)
			throws Exception {
		Enumeration<? extends ZipEntry> e = src.entries();
		ZipEntry entry;
		BufferedInputStream bIn;
		// Counting continues from the bar's current value, so two calls in a row fill one bar:
		// with the bar at 0 and a maximum of 3+2, the first call ends at 3 and the second at 5.
		int crt = bar.getValue();

		while (e.hasMoreElements()) {
			entry = e.nextElement();
			bIn = new BufferedInputStream(src.getInputStream(entry), 4096);
			// Only the name is carried over; compression and other entry metadata come from the
			// output stream's defaults.
			out.putNextEntry(new ZipEntry(entry.getName()));
			copy(bIn, out);
			out.closeEntry();
			bIn.close();
			crt++;
			bar.setValue(crt);
		}
	}

	private void deleteEntries() throws Exception {
		ZipFile zf = null;
		ZipOutputStream bakArchive = null;
		BufferedOutputStream fCopyOut = null;
		BufferedInputStream fCopyIn = null;
		Enumeration<? extends ZipEntry> e;
		ZipEntry entry;
		BufferedInputStream bIn;
		int nread;
		byte[] buf;
		int crt, crtLen;
		File fBakArchive;

		display.setText("Delete entries from archive \"" + archive
				+ "\". Please wait ...");

		try {
			zf = new ZipFile(archive);
			// Equal counts are taken to mean every entry goes, so the file is deleted instead of
			// rewritten, and the bar is set to 1 of 1 to show completion.
			if (zf.size() == entriesToDelete.size()) {
				bar.setMaximum(1);
				bar.setValue(1);
				zf.close();
				(new File(archive)).delete();
				zf = null;
				return;
			}

			bar.setMaximum(zf.size());
			// Kept entries go to a temporary file first, so the original stays readable through zf
			// while it is being filtered.
			fBakArchive = File.createTempFile("FAOPGP", null);
			bakArchive = new ZipOutputStream(new FileOutputStream(fBakArchive));

			// 1. Copy not to delete entries
			e = zf.entries();
			buf = new byte[4096];
			crt = 0;
			while (e.hasMoreElements()) {
				entry = e.nextElement();
				if (!entriesToDelete.contains(entry.getName())) {
					bIn = new BufferedInputStream(zf.getInputStream(entry),
							4096);
					bakArchive.putNextEntry(new ZipEntry(entry.getName()));
					while ((nread = bIn.read(buf)) != -1) {
						bakArchive.write(buf, 0, nread);
						if (cancelled)
							throw new StopException();
					}
					bakArchive.closeEntry();
					bIn.close();
				}
				// Skipped entries are counted too, so the bar reaches zf.size() at the end.
				crt++;
				bar.setValue(crt);
			}

			zf.close();
			zf = null;
			// Closing the zip stream writes its central directory, which completes the temporary
			// file before it is copied back.
			bakArchive.close();
			bakArchive = null;

			// 2. Copy to the bak file to the original archive location
			fCopyOut = new BufferedOutputStream(
					new FileOutputStream(archive), 4096);
			fCopyIn = new BufferedInputStream(
					new FileInputStream(fBakArchive), 4096);

			display.setText("Update archive \"" + archive + "\". Please wait ...");
			// The bar now counts bytes instead of entries.
			bar.setMaximum((int) fBakArchive.length());
			crtLen = 0;
			bar.setValue(0);

			// User can no longer cancel now
			cancelButton.setEnabled(false);

			while ((nread = fCopyIn.read(buf)) != -1) {
				fCopyOut.write(buf, 0, nread);
				crtLen += nread;
				bar.setValue(crtLen);
			}
			fCopyIn.close();
			fCopyIn = null;
			fBakArchive.delete();
		}
		finally {
			if (zf != null)
				zf.close();
			if (bakArchive != null)
				bakArchive.close();
			if (fCopyOut != null)
				fCopyOut.close();
			if (fCopyIn != null)
				fCopyIn.close();
		}
	}

	private void addEntries() throws Exception {
		File f, fBakArchive = null;
		ZipFile zToAdd = null, zf = null;
		ZipOutputStream bakArchive = null;
		BufferedOutputStream fCopyOut = null;
		BufferedInputStream fCopyIn = null;

		// Re-enabled because deleteEntries disables it before its final copy.
		cancelButton.setEnabled(true);
		display.setText("Add files to archive \"" + archive
				+ "\". Please wait ...");

		// 1. If the archive was already created we should then
		// copy it first
		try {
			f = new File(archive);
			// An existing archive is merged with the other archive through a temporary file;
			// otherwise the other archive becomes the new archive unchanged.
			if (f.exists()) {
				zToAdd = new ZipFile(addFromArchive);
				zf = new ZipFile(archive);

				bar.setMaximum(zf.size() + zToAdd.size());
				fBakArchive = File.createTempFile("FAOPGP", null);
				bakArchive = new ZipOutputStream(new FileOutputStream(
						fBakArchive));

				copyEntries(zf, bakArchive);
				// The added entries follow the existing ones; a name present in both makes
				// putNextEntry throw a ZipException, which run reports as a failure.
				copyEntries(zToAdd, bakArchive);

				zf.close();
				zf = null;
				bakArchive.close();
				bakArchive = null;
				zToAdd.close();
				zToAdd = null;

				// 2. Copy to the bak file to the original archive location
				fCopyIn = new BufferedInputStream(new FileInputStream(
						fBakArchive), 4096);
				bar.setMaximum((int) fBakArchive.length());
			}
			else {
				fCopyIn = new BufferedInputStream(new FileInputStream(
						addFromArchive), 4096);
				bar.setMaximum((int) (new File(addFromArchive).length()));
			}
			fCopyOut = new BufferedOutputStream(new FileOutputStream(archive),
					4096);

			display.setText("Update archive \"" + archive + "\". Please wait ...");

			int nread, crtLen = 0;

			bar.setValue(0);

			// User can no longer cancel now
			cancelButton.setEnabled(false);

			// Unlike copy, this loop has no cancel check, since the button is already disabled.
			while ((nread = fCopyIn.read(buffer)) != -1) {
				fCopyOut.write(buffer, 0, nread);
				crtLen += nread;
				bar.setValue(crtLen);
			}
			fCopyIn.close();
		}
		finally {
			if (zf != null)
				zf.close();
			if (zToAdd != null)
				zToAdd.close();
			if (bakArchive != null)
				bakArchive.close();
			if (fCopyOut != null)
				fCopyOut.close();
			if (fCopyIn != null)
				fCopyIn.close();
			// The temporary file is removed here whether the copy succeeded or failed.
			if (fBakArchive != null)
				fBakArchive.delete();

			// Delete the add from file
			f = new File(addFromArchive);
			f.delete();
		}
	}

	// Update the archive
	public void run() {
		// Waits until the modal dialog shows, so the hide at the end cannot come before it.
		while (!isShowing()) {
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
			}
		}
		try {
			// Deletion runs before the add, so entries brought in from addFromArchive are never
			// filtered by the deletion set.
			if ((entriesToDelete != null) && (entriesToDelete.size() > 0))
				deleteEntries();
			// Catches a cancel that arrived after deleteEntries returned normally, skipping the
			// add and leaving allOk false.
			if (cancelled)
				return;

			if (addFromArchive != null)
				addEntries();

			allOk = true;
		}
		catch (StopException ex) {
		}
		catch (Exception e) {
			// Any other failure is reported here, and the finally block still hides the dialog
			// afterwards.
			JOptionPane.showMessageDialog(this,
					"Failed to update archive \"" + archive + "\"\nError: "
							+ e.getMessage());
		}
		finally {
			// Hiding the dialog lets the constructor's setVisible(true) return to its caller.
			setVisible(false);
		}
	}
}
