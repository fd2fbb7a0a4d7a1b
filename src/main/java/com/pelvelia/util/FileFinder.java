/*
 * Walks a folder tree during construction and collects every file and subfolder into two flat
 * lists that callers read afterwards. Each subfolder is passed to the observers as it is found,
 * before it is descended.
 */
package com.pelvelia.util;

import java.io.File;
import java.util.Observable;
import java.util.Vector;

/*
 * Recursively searches a folder for files.
 */
public class FileFinder extends Observable
{
	private Vector<File> found = new Vector<File>();
	private Vector<File> foldersFound = new Vector<File>();

	public Vector<File> getFiles()
	{
		return found;
	}

	public Vector<File> getFolders()
	{
		return foldersFound;
	}

	public FileFinder(File f)
	{
		new Folder(f, null);
	}

	private class Folder
	{
		private Vector<Folder> folders = new Vector<Folder>();
		private Vector<File> filesInFolder = new Vector<File>();

		public Folder(File f, Folder parent)
		{
			// Folders that cannot be read or listed add nothing and are skipped without error.
			if (f.canRead() == false)
				return;
			File[] files = f.listFiles();

			if (files == null)
				return;

			for (File file : files)
			{
				if (file.isDirectory())
				{
					foldersFound.add(file);
					setChanged();
					notifyObservers(file);

					folders.add(new Folder(file, this));
				} else
				{
					filesInFolder.add(file);
					found.add(file);
				}
			}
		}

		/**
		 * True only when no file exists anywhere beneath this folder.
		 */
		public boolean isEmpty()
		{
			if (filesInFolder.size() == 0)
			{
				if (folders.size() == 0)
					return true;

				for (int x = 0; x < folders.size(); x++)
				{
					Folder folder = folders.elementAt(x);

					if (folder.isEmpty() == false)
						return false;
				}

				return true;
			}

			return false;
		}
	}

}
