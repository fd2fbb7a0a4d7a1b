package com.pelvelia.util;

import java.io.File;
import java.util.Vector;

/**
 * Receives the files and folders collected by a finished build.
 */
public interface FileListBuilderListener
{
	public void filesBuilt(Object source, Vector<File> data, Vector<File> folders);
}
