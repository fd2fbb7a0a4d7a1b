package com.pelvelia.crypto;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JProgressBar;

public class Eraser {

	public Eraser() {
		this.dod5220 = true;
		this.file = null;
	}

	public void setExtraSecure() {
		this.dod5220 = false;
	}

	public int getIterations() {
		return (this.dod5220) ? 9 : 15;
	}

	public Eraser(String file) {
		this();
		this.file = file;
	}

	public void delete(JProgressBar bar) throws Exception {
		int count = 0;
		long fileLength;
		long blockCount;

		File victim = new File(file);
		RandomAccessFile ra;
		// Gives 3 passes per round by default, or 5 after setExtraSecure, and each pass uses
		// pattern[i], so the count must not exceed the pattern length.
		int iterations = getIterations() / 3;
		RandomAccessFile out = null;
		byte[] data = null;

		try {
			out = new RandomAccessFile(victim, "rw");
			blockCount = 0;
			fileLength = out.length();
			// Files larger than one buffer are written as whole blocks, with the remainder written
			// after them. Smaller files use one buffer of exactly the file length.
			if (fileLength > BUFSIZE) {
				data = new byte[BUFSIZE];
				blockCount = fileLength / BUFSIZE; // block count
			} else {
				data = new byte[(int) fileLength];
				blockCount = 1;
			}
		} catch (IOException e) {
			try {
				out.close();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			throw new Exception("Could not open file " + e.getMessage());
		}

		int y;
		// 3 pass
		for (int round = 0; round < 3; round++) {
			for (int i = 0; i < iterations; i++) {
				y = 0;
				while (y < data.length) { // fill the data array with the pattern
					data[y++] = pattern[i];
				}
				try {
					for (int x = 0; x < blockCount; x++) { // write the pattern blockCount times
						out.write(data);
						count++;
						// The bar advances once per block per pass, so its maximum should be
						// blockCount times the passes per round times 3.
						if (bar != null) bar.setValue(count);
					}
					if (out.getFilePointer() < fileLength) { // finish the job, there is something left
						out.write(data, 0, (int) (fileLength - out.getFilePointer()));
					}
					// Rewinding lets the next pass overwrite the same bytes from the start.
					out.seek(0); // return the file pointer to the beginning
				} catch (IOException e) {
					try {
						out.close();
					} catch (Exception ee) {
						ee.printStackTrace();
					}
					throw new Exception("Cannot wipe file " + file + " - the file may be already open");
				}
			}
		}
		if (bar != null) bar.setValue(bar.getMaximum());
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The content is overwritten with a short marker before the file is removed.
		ra = new RandomAccessFile(victim, "rw");
		ra.write("This file has been wiped by FileAssurity        \n".getBytes());
		ra.close();

		if (!victim.delete()) {
			throw new Exception("Failed to delete file " + "\"" + file + "\"");
		}
	}

	public static int BUFSIZE = 4096;
	private boolean dod5220;
	private String file;
	private byte[] pattern = new byte[] { (byte) 0xff, 0x00, (byte) 0xF6, 0x55, (byte) 0xAA };
}
