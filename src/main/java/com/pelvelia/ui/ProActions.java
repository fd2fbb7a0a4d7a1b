package com.pelvelia.ui;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * File/archive operation and extension constants.
 */
public class ProActions {
	
	/**
	 * Signals an archive sign operation.
	 */
	public static final int ARCHIVE_SIGN = 1;
	
	/**
	 * Signals an archive protect operation.
	 */
	public static final int ARCHIVE_PROTECT = 2;
	
	/**
	 * Signals an archive sign/protect operation.
	 */
	public static final int ARCHIVE_SIGN_PROTECT = 3;
	
	/**
	 * Signals a file sign operation.
	 */
	public static final int FILE_SIGN = 4;
	
	/**
	 * Signals a file protect operation.
	 */
	public static final int FILE_PROTECT = 5;

    /** 
     * Signals a file sign/protect operation.
     */
    public static final int FILE_SIGN_PROTECT = 9;

	/**
	 * The supported file extensions.
	 */
	public static final String[] fileExtensions = { 
		".asc", ".pgp", ".gpg",	".pkr", ".skr", ".cer",	".p12", ".pfx", ".p7b", ".sig" };
		
	/**
	 * Will return true only if <code>filename</code> has one of the supported extensions.
	 * @param filename the name and/or path to the file
	 * @return true is the file is recognized, false otherwise
	 */
	public static boolean isFile(String filename) {
		// The match ignores case, so "KEY.ASC" is accepted; a null filename throws.
		String fn = filename.toLowerCase();
		for (String fileExtension : fileExtensions) {
			if (fn.endsWith(fileExtension)) 
				return true;
		}
		return false;
	}

	/**
	 * Will return true if <code>filename</code> has a PGP file extension
	 * (.asc, .pgp, .gpg or .sig).
	 * @param filename the name and/or path to the file
	 * @return true if the given filename is a PGP file, false otherwise
	 */
	public static boolean isPGPFile(String filename) {
		String sname = filename.toLowerCase();

		// Only four of the fileExtensions entries count as PGP files; .pkr and .cer do not.
		return sname.endsWith(".asc") || 
			   sname.endsWith(".pgp") || 
			   sname.endsWith(".gpg") || 
			   sname.endsWith(".sig");
	}

	/**
	 * @return the protected file icon
	 */
	public static Icon getIcon() {
		return encIcon;
	}

	/**
	 * @return the default file icon
	 */
	public static Icon getNotProtectedIcon() {
		return notProtectedIcon;
	}
	/**
	 * @return an icon used in the tree view
	 */
	public static Icon getTreeViewIcon() {
		return encTreeViewIcon;
	}
	
	/**
	 * Static initializers run when the class loads, so IconFactory must be usable then.
	 */
	private static Icon encIcon = IconFactory.getInstance().getIcon("16enc.gif");
	private static Icon encTreeViewIcon = IconFactory.getInstance().getIcon("fa_logo16.gif");
	private static Icon notProtectedIcon = UIManager.getIcon("FileView.fileIcon");
}
