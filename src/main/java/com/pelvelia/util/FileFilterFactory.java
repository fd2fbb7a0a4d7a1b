/*
 * Builds file chooser filters that also act as java.io.FileFilter. One kind matches files by
 * extension, and the other accepts only directories. getFileFilter is static, while
 * getFoldersOnlyFilter needs an instance.
 */
package com.pelvelia.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileFilterFactory
{
	public static FileFilter getFileFilter(String[] extensions, String description, boolean includeFolders)
	{
		return new Filter(extensions, description, includeFolders);
	}

	public FileFilter getFoldersOnlyFilter()
	{
		return new FoldersOnly();
	}

	private static class Filter extends FileFilter implements java.io.FileFilter
	{
		private String[] extensions = null;
		private String description = null;
		private boolean bIncludeFolders = false;

		/**
		 * Takes the text after the last dot of the full path and compares it to each extension,
		 * ignoring case, so "report.PDF" matches "pdf". A directory is tested this way too when
		 * folders are not included.
		 */
		@Override
		public boolean accept(File f)
		{
			if (f.isDirectory() && bIncludeFolders)
				return true;

			String file = f.toString();

			if (file == null)
				return false;

			int start = file.lastIndexOf('.');
			if (start == -1)
				return false;

			start++;
			// A trailing dot gives an empty extension, which matches only an empty entry.
			if (start > file.length())
				return false;

			String ext = file.substring(start, file.length());
			for (String extension : extensions)
				if (extension.equalsIgnoreCase(ext))
					return true;

			return false;
		}

		@Override
		public String getDescription()
		{
			return description;
		}

		public Filter(String[] extensions, String description, boolean bIncludeFolders)
		{
			this.extensions = extensions;
			this.description = description;
			this.bIncludeFolders = bIncludeFolders;
		}

	}

	private static class FoldersOnly extends FileFilter implements java.io.FileFilter
	{
		@Override
		public boolean accept(File f)
		{
			return f.isDirectory();
		}

		@Override
		public String getDescription()
		{
			return "Folders";
		}

	}

}
