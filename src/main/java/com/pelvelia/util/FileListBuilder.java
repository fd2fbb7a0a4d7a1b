/*
 * Expands a list of files and folders into an ordered file list without duplicates, plus the
 * folders it saw, then hands both to the listener. It runs on its own thread or through a direct
 * call to build. Folders are scanned with FileFinder. Setting the stop flag from another thread
 * ends the work early, and the listener still receives what was gathered.
 */
package com.pelvelia.util;

import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

public class FileListBuilder extends Thread
{
	private Vector<File> foldersScanned = new Vector<File>();
	/**
	 * Mirrors data so that membership checks are fast. Each file is added to data only once, and
	 * data keeps its order.
	 */
	private HashSet<File> check = new HashSet<File>();
	public Vector<File> data = new Vector<File>();
	public Vector<File> folders = new Vector<File>();
	private File[] fileList;
	private FileListBuilderListener listener;
	public volatile boolean stop;

	public FileListBuilder(File[] _fileList)
	{
		fileList = _fileList;
	}

	public void setFileListBuilderListener(FileListBuilderListener l)
	{
		listener = l;
	}

	@Override
	public void run()
	{
		build(fileList);
	}

	public void build(File[] fileList)
	{
		if (fileList == null)
			return;

		for (File file : fileList)
		{
			if (stop == true)
				break;

			if (file.isDirectory())
			{
				folders.add(file);

				// The folder is still listed above, but it is not rescanned if it lies under a
				// folder that has already been scanned.
				if (isFolderScanned(file) == false)
				{
					foldersScanned.add(file);

					FileFinder ff = new FileFinder(file);
					folders.addAll(ff.getFolders());

					Enumeration<File> e = ff.getFiles().elements();
					while (e.hasMoreElements() && (stop == false))
					{
						file = e.nextElement();

						if (check.contains(file) == false)
						{
							data.add(file);
							check.add(file);
						}
					}
					if (stop == true)
						break;
				}
			} else
			{
				if (check.contains(file) == false)
				{
					data.add(file);
					check.add(file);
					if (stop == true)
						break;
				}
			}
		}

		if (listener != null)
			listener.filesBuilt(this, data, folders);
	}

	private boolean isFolderScanned(File folder)
	{
		Enumeration<File> e = foldersScanned.elements();

		while (e.hasMoreElements())
		{
			File f = e.nextElement();

			// Path.startsWith compares whole name elements, so /a/b counts as inside /a, but /ab
			// does not.
			if (folder.toPath().startsWith(f.toPath()))
				return true;
		}

		return false;
	}
}
