/*
 * Gathers the files chosen for protection into a three-column Swing table model and into a list of
 * files to wipe, expanding folders through FileFinder and setting aside paths that
 * ProActions.isFile reports. A HashSet drops duplicates across all inputs, and a folder inside an
 * already scanned folder is skipped. In archive mode the constructor also computes the deepest
 * folder shared by all accepted files, which is exposed as the common parent. The output file list
 * is set from outside and read back by row.
 */
package com.pelvelia.model;

import com.pelvelia.ui.IconFactory;
import com.pelvelia.ui.ProActions;
import com.pelvelia.util.FileFinder;

import java.io.File;
import java.util.HashSet;
import java.util.Stack;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

public class ArchiveModel extends AbstractTableModel {
	/**
	 * A null array returns an empty model without throwing; otherwise the constructor throws when
	 * no file is accepted, for example when ProActions.isFile reports every single file given.
	 */
	public ArchiveModel (File[] files, boolean archive) 
		throws Exception
	{
		HashSet<File>check = new HashSet<File> ();
		wipeFilesV = new Vector<File>();
		protectedFiles = new Vector<String>();
		if (files==null) return;
		for (File file : files) {
			if (file.isDirectory ()) {
				// Skips this folder when it is, or lies inside, a folder already scanned.
				if (isFolderScanned (file)) continue;
				foldersScanned.add (file);
				FileFinder finder = new FileFinder (file);
				for (File f : finder.getFiles()) {
					// Inside folders, files reported by ProActions.isFile are dropped without a
					// record, while such single files are listed in protectedFiles below.
					if (!check.contains (f) && !ProActions.isFile (f.toString())) {
						data.add (f);
						wipeFilesV.add (f);
						check.add (f);
					}
				}
			} else {
				if (!check.contains (file)) {
					if (ProActions.isFile (file.toString())) {
						protectedFiles.add (file.toString());
					} else {
						wipeFilesV.add (file);
						data.add (file);
						check.add (file);
					}
				}
			}
		}
		if (data.size () == 0) {
			throw (new Exception ("No files to protect"));
		}
    	// Folds the parent folders pairwise: for /a/b/x and /a/c/y, the parents /a/b and /a/c
    	// share /a. A null result, when paths share no root, stops the fold and leaves
    	// commonParent null.
    	if (archive) {
    		int n = data.size ();
    		File parent = data.get (0).getParentFile ();
    		for (int i=1; i<n; i++) {
    			File crt = data.get (i);
    			File crtParent = crt.getParentFile();
    			parent = getCommonParent (crtParent, parent);
    			if (parent == null)
    				break;
    		} 
    		commonParent = parent;
    	}
	}
	/**
	 * Replaces the computed base with the relative path "archive".
	 */
	public void saveAsAdjustCommonParent() {
		commonParent = new File ("archive");
	}
	
	public File getCommonParent () {
		return commonParent;
	}

	/**
	 * Compares the two ancestor stacks from the root downward and keeps the last folder on which
	 * they still agree.
	 */
	private File getCommonParent (File first, File second) {
		// If they are the same, the "common parent" will be the same
		if (first.equals (second)) return first;

		Stack<File> firstParents = getParents (first);
		Stack<File> secondParents = getParents (second);
		
		File commonParent = null;
		while (!firstParents.empty() && !secondParents.empty()) {
			File crtP1 = firstParents.pop();
			File crtP2 = secondParents.pop();
			if (!crtP1.equals (crtP2)) break;
			commonParent = crtP1;
		}
		return commonParent;
	}

	private Stack<File> getParents (File p) {
		Stack<File> s = new Stack<File>();
		
		while (p != null) {
			s.push (p);
			p = p.getParentFile();
		}
		
		return s;
	}


	private boolean isFolderScanned (File f) {
		for (File file : foldersScanned) {
        	// Path.startsWith compares whole name elements, so /data2 is not treated as inside
        	// /data.
        	if (f.toPath ().startsWith (file.toPath ())) {
        		return true;
        	}
		}
    	
		return false;
	}
	
	public String[] getExcludedFiles () {
		return protectedFiles.toArray (new String[protectedFiles.size()]);
	}
	
	
	public File[] getFilesToWipe () {
		return wipeFilesV.toArray (new File[wipeFilesV.size()]);
	}
	
	
	public Class getColumnClass (int col) {
		if (col == 0) return ImageIcon.class;
		return String.class;
	}
	

	public int getColumnCount() {
		return 3;
	}

	public String getColumnName (int col) {
		if (col == 0) return ("  ");
		else if (col == 1) return ("Folder");
		else return ("File Name");
	}

	public void setNSecure (int n) {
		nsecure = n;
	}
	
	/**
	 * Rows up to and including nsecure show the lock icon and later rows show the plain file icon;
	 * with the default of -1 every row shows the file icon, and setNSecure(2) marks rows 0 to 2.
	 */
	public Object getValueAt (int row, int col) {
		File f = data.elementAt (row);
		if (col == 0) {
			if (row > nsecure) {
				return fileIcon;
			} else {
				return secureIcon;
			}
		} else if (col == 1) {
			return f.getParentFile ();
		} else {
			return f.getName ();
		}
	}

	public int getRowCount() {
		return data.size ();
	}
	
	public Vector<File> getFiles () {
		return data;
	}

	public void setOutputFiles (Vector<File> v) {
		outputFiles = v;
	}
	
	public File getOutputFile (int row) {
		return outputFiles.elementAt (row);
	}

	public Vector<File> getOutputFiles () {
		return outputFiles;
	}
	
	/**
	 * Sums the current lengths from the file system; File.length gives 0 for a missing file.
	 */
	public long getTotalFileSize () {
		long n = 0;
		for (File file : data) {
			n +=  file.length ();
		}
		return n;
	}
	
	
	private Vector<File> outputFiles = new Vector<File> ();
	private Vector<File> data = new Vector<File> ();
    private static Icon fileIcon = UIManager.getIcon ("FileView.fileIcon");
    private static Icon secureIcon = IconFactory.getInstance().getIcon ("16lockfolder.gif");
    private int nsecure = -1;
    private Vector<File> foldersScanned = new Vector<File> ();
    private Vector<File> wipeFilesV;
    private Vector<String> protectedFiles;
    private File commonParent;
}
