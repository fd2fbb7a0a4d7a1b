/*
 * Maps a proposed output file to the one to write, or null.
 */
package com.pelvelia.crypto;

import java.io.File;

public interface OutputFileChecker {
	public File checkOutputFile(File file);
}
