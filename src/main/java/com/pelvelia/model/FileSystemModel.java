/*
 * Supplies a Swing tree with a view of the local file system under a fixed string root, whose
 * children are the drive roots from File.listRoots. A directory's children are read from disk only
 * when the tree is about to expand it: expandNode stores the sorted child nodes in the expanded
 * table under the parent node and records the parent in expandedNodes, and getChild,
 * getIndexOfChild and getChildCount answer from those tables. Collapsing drops those entries at
 * once, or, while collapse-all-descendants is off, only when it is turned back on. A daemon
 * Monitor thread rescans every listed directory about every three seconds, updates the tables and
 * replays the resulting tree events on the event dispatch thread. Most table changes are made
 * while holding the model's own monitor.
 */
package com.pelvelia.model;

import com.pelvelia.ui.FileSystemTree;

import java.awt.EventQueue;
import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Serves as both the tree's data model and its will-expand listener, so a directory is listed in
 * treeWillExpand before the tree asks for its children.
 */
public class FileSystemModel implements TreeModel, TreeWillExpandListener {
	// some fields that marks expanded/collapsed nodes
	private Hashtable expanded;

	/**
	 * Maps a listed node to itself, so getChildCount can reach the instance whose childs
	 * expandNode set even when the tree passes an equal but different node object.
	 */
	private Hashtable expandedNodes;

	// root of this file system tree
	private String root;

	/**
	 * Drive root nodes shown as the root's children; filled once in the constructor and not
	 * changed afterwards.
	 */
	private Vector fsRoots;



	// some comparators for sorting files/directories
	private SortByName cmpByName;

	private SortByType cmpByType;

	/**
	 * Comparator in use, either cmpByName or cmpByType; sortBy switches it by identity, and
	 * expandNode and the monitor sort with it.
	 */
	private Comparator cmp;

	// registered listeners
	private Vector modelListeners;

	private FileSystemTree tree;

	/**
	 * When true, collapsing a node drops its listing at once; when false the node waits in
	 * nodesToRemove and its listing is still rescanned by the monitor.
	 */
	private boolean bCollapseAllDescendants;

	/**
	 * Nodes collapsed while bCollapseAllDescendants was false; they are removed from both tables
	 * in setCollapseAllDescendants(true).
	 */
	private Vector nodesToRemove;

	// monitors external changes of files and directories
	private Monitor monitor;

	/**
	 * The root is the label string itself, and the other methods test it with ==, so the tree must
	 * hand back this same String instance.
	 */
	public FileSystemModel(FileSystemTree tree) {
		this.root = "My Computer";
		bCollapseAllDescendants = true;
		this.tree = tree;

		// initialize fields
		expanded = new Hashtable();
		expandedNodes = new Hashtable();
		modelListeners = new Vector();
		nodesToRemove = new Vector();

		// fill-in drive roots
		fsRoots = new Vector(10);
		File[] r = File.listRoots();
		for (int i = 0; i < r.length; i++) {
			FileSystemNode fsn = new FileSystemNode(r[i].toString(), r[i]);
			// Drive roots get the placeholder count 2 so they show as expandable before they are
			// listed.
			prepareNode(fsn, true);
			fsRoots.add(fsn);
		}

		cmpByName = new SortByName();
		cmpByType = new SortByType();
		cmp = cmpByName;

		// start event monitoring
		monitor = new Monitor();
		// The monitor thread starts here, so refresh passes can run before any listener has been
		// added.
		monitor.start();
	}

	public Object getRoot() {
		return root;
	}

	/**
	 * Any failure, such as an index out of range, a parent with no listing (null Vector) or a
	 * wrong type, is caught, and a node labelled N/A is returned instead of an exception.
	 */
	public Object getChild(Object parent, int index) {
		try {
			if (parent == root)
				return fsRoots.get(index);
			FileSystemNode fsn = (FileSystemNode) parent;
			Vector v = (Vector) expanded.get(fsn);
			return v.get(index);
		} catch (Exception e) {
			return new FileSystemNode("N/A", new File("dummy"));
		}
	}

	/**
	 * Looks up the count in this order: the instance stored by expandNode, then the equal entry in
	 * the parent's listing, then the node's own childs; an unlisted directory thus reports the
	 * placeholder 2 whether it holds none or fifty entries.
	 */
	public int getChildCount(Object parent) {
		if (parent == root)
			return fsRoots.size();
		FileSystemNode fsn = (FileSystemNode) parent;
		// if the node was expanded, use the child count of the expanded node
		FileSystemNode fChanged = (FileSystemNode) expandedNodes.get(fsn);
		if (fChanged != null)
			return fChanged.childs;

		File p = fsn.node.getParentFile();
		if (p != null) {
			// A throwaway node for the parent path is enough as a key, because hashCode and equals
			// use only the File.
			Vector v = (Vector) expanded.get(new FileSystemNode("", p));
			if (v != null) {
				int n = v.size();
				for (int i = 0; i < n; i++) {
					FileSystemNode crt = (FileSystemNode) v.get(i);
					if (crt.equals(fsn))
						return crt.childs;
				}
			}
		}

		return fsn.childs;
	}

	/**
	 * Runs one monitor pass on the caller's thread; off the event thread it blocks until the
	 * resulting events have been fired.
	 */
	public void refresh() {
		monitor.refresh();
	}

	public TreePath getFirstSelect() {
		int n = fsRoots.size();
		int sel = -1;
		if (n >= 0) {
			FileSystemNode fsn = (FileSystemNode) fsRoots.get(0);
			// A first root labelled A:\ (any case) is passed over: roots [A:\, C:\] give the path
			// root → C:\, while a lone [A:\] gives sel 1, which is not below 1, so null is
			// returned.
			if (fsn.label.compareToIgnoreCase("A:\\") == 0)
				sel = 1;
			else
				sel = 0;
		}

		if (sel < n) {
			Object[] path = new Object[2];
			path[0] = root;
			path[1] = fsRoots.get(sel);
			return new TreePath(path);
		}
		return null;
	}

	/**
	 * Both comparators put directories first, so the first entry that has childs 0, is no drive
	 * and is no directory marks where files begin; for [docs, src, a.txt, b.txt] this is 2, and -1
	 * when no file is present or the parent is not listed.
	 */
	public int firstFileIndex(Object parent) {
		synchronized (this) {
			Vector v = (Vector) expanded.get(parent);
			if (v != null) {
				int n = v.size();
				for (int i = 0; i < n; i++) {
					FileSystemNode fsn = (FileSystemNode) v.get(i);
					if (fsn.childs == 0 && fsn.isRootDrive == false
							&& fsn.node.isDirectory() == false) {
						return i;
					}
				}
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Decides by the file system rather than by childs, so an empty directory still shows as
	 * expandable and drive roots are never leaves.
	 */
	public boolean isLeaf(Object node) {
		if (node == root)
			return false;
		FileSystemNode fsn = (FileSystemNode) node;
		if (fsn.isRootDrive)
			return false;
		return (fsn.node.isDirectory() == false);
	}

	/**
	 * The new name is newValue.toString(), resolved in the file's current parent directory; on
	 * failure a modal error is shown and the model is left as it was.
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
		FileSystemNode fsn = (FileSystemNode) path.getLastPathComponent();
		File newFile = new File(fsn.node.getParentFile(), newValue.toString());
		if (fsn.node.renameTo(newFile) == false) {
			JOptionPane.showMessageDialog(null,
					"Failed to rename \"" + fsn.toString() + "\" to \""
							+ newFile + "\".", "Error",
					JOptionPane.ERROR_MESSAGE);
		} else {
			boolean wasExpanded;
			synchronized (this) {
				// The tables are keyed by the node's file, so an expanded directory is taken out
				// under its old path and listed again under the new one.
				wasExpanded = expanded.remove(fsn) != null;
				// Removal must come before fsn.node changes, since hashCode and equals follow the
				// file and the old entries could no longer be found afterwards.
				expandedNodes.remove(fsn);
				fsn.label = newValue.toString();
				fsn.node = newFile;
				if (wasExpanded)
					expandNode(fsn);
			}
			fsn.icon = null;
			// A node-changed event updates the label; the structure-changed event is added only
			// when the directory was listed again, so the tree rereads its children.
			fireNodeChanged(new TreeModelEvent(this, path));
			if (wasExpanded)
				fireStructureChanged(new TreeModelEvent(this, path));
		}
	}

	/**
	 * Drive roots are searched in fsRoots, other parents in their listing; a parent that is not
	 * listed makes v null, and the caught exception yields -1.
	 */
	public int getIndexOfChild(Object parent, Object child) {
		if (parent == root) {
			int nSize = fsRoots.size();
			for (int i = 0; i < nSize; i++) {
				if (fsRoots.get(i).equals(child))
					return i;
			}
			return -1;
		}
		try {
			FileSystemNode fsn = (FileSystemNode) parent;
			Vector v = (Vector) expanded.get(fsn);
			int nSize = v.size();
			for (int i = 0; i < nSize; i++)
				if (v.get(i).equals(child))
					return i;
			return -1;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Duplicates are judged by identity, so adding the same listener twice registers it once.
	 */
	public void addTreeModelListener(TreeModelListener l) {
		synchronized (modelListeners) {
			if (findListener(l) == -1)
				modelListeners.add(l);
		}
	}

	public void removeTreeModelListener(TreeModelListener l) {
		synchronized (modelListeners) {
			int n = findListener(l);
			if (n != -1)
				modelListeners.remove(n);
		}
	}

	/**
	 * Compares with ==, not equals; callers already hold the modelListeners lock, which Java lets
	 * the same thread take again.
	 */
	private int findListener(TreeModelListener l) {
		synchronized (modelListeners) {
			int n = modelListeners.size();
			for (int i = 0; i < n; i++) {
				if (modelListeners.get(i) == l)
					return i;
			}
		}
		return -1;
	}

	/**
	 * Sets the placeholder count 2 for drives and directories and 0 for files; the real count
	 * replaces it once the node is listed.
	 */
	private void prepareNode(FileSystemNode fsn, boolean bIsRoot) {
		fsn.isRootDrive = bIsRoot;
		if (bIsRoot)
			fsn.childs = 2;
		if (bIsRoot == false) {
			if (fsn.node.isDirectory())
				fsn.childs = 2;
			else
				fsn.childs = 0;
		}
	}

	/**
	 * Lists the node again on every expansion, replacing any earlier listing, and never vetoes.
	 */
	public void treeWillExpand(TreeExpansionEvent event)
			throws ExpandVetoException {
		synchronized (this) {
			FileSystemNode fsn = (FileSystemNode) (event.getPath()
					.getLastPathComponent());
			expandNode(fsn);
		}
	}

	public void treeWillCollapse(TreeExpansionEvent event)
			throws ExpandVetoException {
		// A path of length 1 is the root alone; the veto keeps the root expanded.
		if (event.getPath().getPathCount() == 1)
			throw new ExpandVetoException(event);
		FileSystemNode fsn = (FileSystemNode) event.getPath()
				.getLastPathComponent();
		if (bCollapseAllDescendants) {
			// Descendants are collapsed in the tree first, then the node's listing is dropped so
			// the next expansion reads the disk again.
			tree.collapseAllDescendants(event.getPath());
			synchronized (this) {
				expanded.remove(fsn);
				expandedNodes.remove(fsn);
			}
		} else {
			nodesToRemove.add(fsn);
		}
	}

	/**
	 * Turning the flag on flushes the deferred nodes from both tables; turning it off only changes
	 * the flag, which is written outside the lock.
	 */
	public void setCollapseAllDescendants(boolean bb) {
		bCollapseAllDescendants = bb;
		if (bb == true) {
			synchronized (this) {
				int n = nodesToRemove.size();
				for (int i = 0; i < n; i++) {
					Object o = nodesToRemove.get(i);
					expanded.remove(o);
					expandedNodes.remove(o);
				}
				nodesToRemove.removeAllElements();
			}
		}
	}

	/**
	 * Callers hold the model lock. listFiles returns null for a non-directory or an I/O error,
	 * which gives an empty listing; a directory with 3 subdirectories and 4 files gets childs 7,
	 * and its listing is the 3 subdirectories followed by the 4 files.
	 */
	private void expandNode(FileSystemNode fsn) {
		File files[] = fsn.node.listFiles();
		if (files == null)
			files = new File[0];
		Vector v = new Vector(files.length);
		for (int i = 0; i < files.length; i++) {
			FileSystemNode fn = new FileSystemNode(files[i].getName(),
					files[i]);
			if (files[i].isDirectory()) {
				fn.childs = 2;
			} else {
				fn.childs = 0;
			}
			v.add(fn);
		}

		Collections.sort(v, cmp);
		fsn.childs = files.length;

		expanded.put(fsn, v);
		expandedNodes.put(fsn, fsn);
	}

	/**
	 * The fire methods call listeners in registration order while holding the listener lock, so a
	 * listener added or removed from another thread waits until the loop ends.
	 */
	private void fireNodeRemoved(TreeModelEvent e) {
		synchronized (modelListeners) {
			int n = modelListeners.size();
			for (int i = 0; i < n; i++)
				((TreeModelListener) modelListeners.get(i)).treeNodesRemoved(e);
		}
	}

	void fireNodeChanged(TreeModelEvent e) {
		synchronized (modelListeners) {
			int n = modelListeners.size();
			for (int i = 0; i < n; i++)
				((TreeModelListener) modelListeners.get(i)).treeNodesChanged(e);
		}
	}

	void fireStructureChanged(TreeModelEvent e) {
		synchronized (modelListeners) {
			int n = modelListeners.size();
			for (int i = 0; i < n; i++)
				((TreeModelListener) modelListeners.get(i))
						.treeStructureChanged(e);
		}
	}

	private void fireNodeInserted(TreeModelEvent e) {
		synchronized (modelListeners) {
			int n = modelListeners.size();
			for (int i = 0; i < n; i++)
				((TreeModelListener) modelListeners.get(i)).treeNodesInserted(e);
		}
	}

	/**
	 * FileSystemTree.BY_NAME sorts by name, BY_TYPE by extension; any other value changes nothing.
	 */
	public void sortBy(int type) {
		boolean bChange = false;

		synchronized (this) {
			switch (type) {
			case FileSystemTree.BY_NAME:
				if (cmp != cmpByName) {
					cmp = cmpByName;
					bChange = true;
				}
				break;

			case FileSystemTree.BY_TYPE:
				if (cmp != cmpByType) {
					cmp = cmpByType;
					bChange = true;
				}
				break;
			}

			// When the comparator changed, each cached listing is sorted in place; the event
			// carries every index from 0 to size-1 and the children in their order before sorting,
			// for example {0,1,2} for a listing of three.
			if (bChange) {
				// resort all nodes and inform the tree to reset the model
				Enumeration e = expanded.keys();
				Enumeration val = expanded.elements();
				while (e.hasMoreElements()) {
					FileSystemNode fsn = (FileSystemNode) (e.nextElement());
					Vector v = (Vector) (val.nextElement());
					int idxs[] = new int[v.size()];
					for (int i = 0; i < idxs.length; i++)
						idxs[i] = i;
					Object[] childs = new Object[v.size()];
					// The copy is taken before sorting, so the event reports the old order.
					v.copyInto(childs);
					Collections.sort(v, cmp);
					// The path is rebuilt from the file, as fresh nodes that match the tree's
					// nodes by File.
					Object[] path = (new TreePathConstructor(fsn.node))
							.getTreePath();
					fireNodeChanged(new TreeModelEvent(this, path, idxs, childs));
				}
			}
		}
	}

	// // INNER CLASSES
	// /////////////////////////////////////////////////////////////////////////////
	private class SortByName implements Comparator {
		/**
		 * Directories come before files, and each group is ordered by label ignoring case; [b.txt,
		 * Src, a.txt, docs] becomes [docs, Src, a.txt, b.txt].
		 */
		public int compare(Object o1, Object o2) {
			FileSystemNode f1 = (FileSystemNode) o1;
			FileSystemNode f2 = (FileSystemNode) o2;

			// directories first
			if (f1.node.isDirectory()) {
				if (f2.node.isDirectory())
					return f1.label.compareToIgnoreCase(f2.label);
				return -1;
			}

			if (f2.node.isDirectory())
				return 1;
			return f1.label.compareToIgnoreCase(f2.label);
		}
	}

	/**
	 * Directories come first by name; files follow by the text after the last dot, ignoring case,
	 * and files without one come before the rest. A name ending in a dot counts as having no
	 * extension. Equal extensions compare as 0, and Collections.sort is stable, so [x.txt, README,
	 * a.doc, b.txt] becomes [README, a.doc, x.txt, b.txt].
	 */
	private class SortByType implements Comparator {
		public int compare(Object o1, Object o2) {
			FileSystemNode f1 = (FileSystemNode) o1;
			FileSystemNode f2 = (FileSystemNode) o2;

			if (f1.node.isDirectory()) {
				if (f2.node.isDirectory())
					return f1.label.compareToIgnoreCase(f2.label);
				return -1;
			}

			if (f2.node.isDirectory())
				return 1;

			// compare by type
			int n = f1.label.lastIndexOf('.');
			String ext1;
			if (n != -1)
				ext1 = f1.label.substring(n + 1);
			else
				ext1 = new String();

			n = f2.label.lastIndexOf('.');
			String ext2;
			if (n != -1)
				ext2 = f2.label.substring(n + 1);
			else
				ext2 = new String();

			// files without extensions first
			if (ext1.length() != 0) {
				if (ext2.length() != 0)
					return ext1.compareToIgnoreCase(ext2);
				return 1;
			}
			if (ext2.length() != 0)
				return -1;

			// no extensions -> sort by name
			return f1.label.compareToIgnoreCase(f2.label);
		}
	}

	/**
	 * Equality and hash use only the File, so two nodes for one path are interchangeable as table
	 * keys whatever their label, count or icon.
	 */
	public class FileSystemNode {
		public String label;

		public File node;

		/**
		 * 2 is the placeholder for unlisted directories and drives and 0 marks files; after
		 * listing it holds the real entry count, which the monitor adjusts.
		 */
		public int childs;

		public boolean isRootDrive;

		/**
		 * Cleared to null when the node is renamed.
		 */
		public Icon icon;

		public FileSystemNode(String label, File fsNode) {
			this.label = label;
			node = fsNode;
			isRootDrive = false;
		}

		public int hashCode() {
			return node.hashCode();
		}

		public String toString() {
			return label;
		}

		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (o instanceof FileSystemNode)
				return ((FileSystemNode) o).node.equals(node);
			return false;
		}
	}

	/**
	 * Runs as a daemon thread, so it does not keep the JVM alive.
	 */
	private class Monitor extends Thread {
		// keeps a cache of the generated tree events
		private Vector eventCache;

		/**
		 * Counts three-second sleeps; at 60, about three minutes, it requests a garbage collection
		 * and starts over.
		 */
		private int gc;

		public Monitor() {
			setDaemon(true);
			eventCache = new Vector(10);
			gc = 0;
		}

		public void run() {
			while (true) {
				try {
					// An interrupt only cuts the sleep short, and the pass runs anyway.
					sleep(3000);
				} catch (InterruptedException ie) {
				}
				gc++;
				if (gc == 60) { // default is 3 minutes
					// try to garbage collect and lower memory usage
					System.gc();
					gc = 0;
				}

				refresh();
			}
		}

		/**
		 * Compares each listed directory that still exists with its current contents by name;
		 * missing entries are removed, new names are appended and sorted later in fireEvents, and
		 * a directory once counted empty that now has content gets childs 2 and a change event.
		 */
		public void refresh() {
			TreePath toCollapse = null;
			synchronized (FileSystemModel.this) {
				eventCache.removeAllElements();
				Iterator k = expanded.keySet().iterator();
				Iterator val = expanded.values().iterator();
				while (k.hasNext()) {
					FileSystemNode fsn = (FileSystemNode) k.next();
					Vector crtList = (Vector) val.next();

					if (fsn.node.exists()) {
						// construct a hashtable with all current files/dirs
						String[] files = fsn.node.list();
						if (files == null)
							files = new String[0];
						Hashtable htemp = new Hashtable();
						int n = files.length;
						for (int i = 0; i < n; i++)
							htemp.put(files[i], Boolean.FALSE);

						// and compare with the previous content
						// return a vector of the new files, and remove
						// the old, unused entries
						Vector delAtIdxs = new Vector();
						Vector delObj = new Vector();
						Vector addAtIdx = new Vector();
						Vector addObj = new Vector();
						// pos counts removed entries too, so the indices refer to positions in the
						// listing before this pass, which is what the removal event needs.
						int pos = 0;
						for (Iterator i = crtList.listIterator(); i.hasNext();) {
							FileSystemNode fn = (FileSystemNode) i.next();

							// Matching is by label, which expandNode and prepareNode set to the
							// file name.
							if (htemp.get(fn.label) == null) {
								// will remove this element
								delAtIdxs.add(new Integer(pos));
								delObj.add(fn);
								i.remove();
								--fsn.childs;
							} else {
								// path already exists, mark as processed
								htemp.put(fn.label, Boolean.TRUE);

								// if directory & not yet processed,
								// take as a new dir
								if (fn.node.isDirectory()) {
									if (fn.childs == 0) {
										// if directory has contents
										String[] subDirFiles = fn.node.list();
										if ((subDirFiles != null)
												&& (subDirFiles.length > 0)) {
											addAtIdx.add(new Integer(pos));
											addObj.add(fn);
											fn.childs = 2;
										}
									}
								}
							}
							pos++;
						}

						// cache changed & removed events (in this order)
						if (addAtIdx.size() != 0)
							cacheEvent(EventCache.NODES_CHANGED, fsn.node,
									addAtIdx, addObj, false);
						if (delAtIdxs.size() != 0)
							cacheEvent(EventCache.NODES_REMOVED, fsn.node,
									delAtIdxs, delObj, false);

						Iterator keys = htemp.keySet().iterator();
						Iterator values = htemp.values().iterator();
						addAtIdx.removeAllElements();
						addObj.removeAllElements();
						boolean mustCollapse = false;
						while (keys.hasNext()) {
							if (values.next() == Boolean.FALSE) {
								String name = (String) keys.next();
								FileSystemNode fnNew = new FileSystemNode(name,
										new File(fsn.node, name));
								prepareNode(fnNew, false);
								if (fnNew.childs != 0)
									mustCollapse = true;
								// New entries are appended, so each index is the size before the
								// add: a listing of 5 gets new nodes at 5 and 6.
								addAtIdx.add(new Integer(crtList.size()));
								addObj.add(fnNew);
								crtList.add(fnNew);
								++fsn.childs; // keep count in the
								// father node
							} else
								keys.next();
						}

						if (addAtIdx.size() != 0)
							cacheEvent(EventCache.NODES_ADDED, fsn.node,
									addAtIdx, addObj, mustCollapse);
					} else {
						// node does not exist;
						// - was moved to another location
						// - was deleted
						// - attached removable device was removed
						// check according to the first parent in the tree that
						// exists
						File parentDrive = null;
						if (fsn.isRootDrive) {
							parentDrive = fsn.node;
						} else {
							File crt = fsn.node;
							// Climbs to the topmost ancestor, the drive the path lies on.
							do {
								parentDrive = crt;
								crt = crt.getParentFile();
							} while (crt != null);
						}

						if (parentDrive == null) {
							// deleted or moved to another location
							k.remove();
							File pf = fsn.node.getParentFile();
							FileSystemNode parent = new FileSystemNode(
									pf.getName(), pf);
							TreePath parentPath = new TreePath(
									(new TreePathConstructor(parent.node))
											.getTreePath());
							Vector v = (Vector) expanded.get(parent);
							if (v != null) {
								int n = v.size();
								int pos = -1;
								for (int i = 0; i < n; i++) {
									if (v.get(i).equals(fsn)) {
										pos = i;
										break;
									}
								}
								if (pos != -1) {
									TreeModelEvent ev = new TreeModelEvent(
											FileSystemModel.this, parentPath,
											new int[] { pos },
											new Object[] { v.get(pos) });
									v.remove(pos);
									--parent.childs;
									eventCache.add(new EventCache(
											EventCache.NODES_REMOVED, ev));
								}
							}
						} else if (parentDrive.exists() == false) {
							// medium containing this node was removed
							toCollapse = new TreePath(
									(new TreePathConstructor(parentDrive))
											.getTreePath());
							// Ends the scan; with toCollapse set, fireEvents collapses that drive
							// path and fires none of the events cached in this pass.
							break;
						}
					}
				}
			}

			// fire events in the awt thread
			try {
				// The model lock is released before this hand-off, because fireEvents takes the
				// same lock on the event thread while invokeAndWait blocks this one.
				if (EventQueue.isDispatchThread()) {
					fireEvents(toCollapse);
				} else {
					final TreePath toCollapseAccess = toCollapse;
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							fireEvents(toCollapseAccess);
						}
					});
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Either collapses the given path and fires nothing else, or replays the cached events in
		 * the order they were cached. For additions it collapses the parent's descendants, reports
		 * the appended indices, then sorts the listing and reports all indices: [a, c] plus b at 2
		 * gives an insert at 2, then [a, b, c] changed at {0,1,2}.
		 */
		private void fireEvents(TreePath toCollapseAccess) {
			synchronized (FileSystemModel.this) {
				if (toCollapseAccess != null) {
					tree.collapsePath(toCollapseAccess);
					return;
				}

				int n = eventCache.size();
				for (int i = 0; i < n; i++) {
					EventCache c = (EventCache) eventCache.get(i);
					switch (c.type) {
					case EventCache.NODES_CHANGED:
						fireNodeChanged(c.event);
						break;
					case EventCache.NODES_REMOVED:
						fireNodeRemoved(c.event);
						break;
					case EventCache.NODES_ADDED:
						// collapse the descendants of the parent node
						// before informing the tree that the nodes were
						// inserted
						TreePath parent = c.event.getTreePath();
						tree.collapseAllDescendants(parent);

						// inform it now
						fireNodeInserted(c.event);

						// and now sort the model and inform the tree that a
						// change
						// took place
						Object[] path = c.event.getPath();
						// The last path element is a fresh node from TreePathConstructor; it finds
						// the listing because equality goes by File.
						Vector v = (Vector) expanded
								.get(path[path.length - 1]);
						if (v != null) {
							Collections.sort(v, cmp);
							int m = v.size();
							int idxs[] = new int[m];
							for (int j = 0; j < m; j++)
								idxs[j] = j;
							Object[] objs = new Object[m];
							v.copyInto(objs);
							TreeModelEvent e = new TreeModelEvent(
									FileSystemModel.this, c.event.getPath(),
									idxs, objs);
							fireNodeChanged(e);
						}
						break;
					}
				}
			}
		}

		/**
		 * Turns the Integer indices into an int array and builds the event on the path rebuilt
		 * from the parent file.
		 */
		private void cacheEvent(int type, File parent, Vector indexes,
				Vector objects, boolean mustCollapse) {
			int n = indexes.size();
			int idxs[] = new int[n];
			for (int i = 0; i < n; i++)
				idxs[i] = ((Integer) indexes.get(i)).intValue();
			Object[] objs = new Object[n];
			objects.copyInto(objs);
			TreeModelEvent ev = new TreeModelEvent(FileSystemModel.this,
					(new TreePathConstructor(parent)).getTreePath(), idxs, objs);
			EventCache e = new EventCache(type, ev);
			e.mustCollapse = mustCollapse;
			eventCache.add(e);
		}

		/**
		 * Pairs a queued TreeModelEvent with the kind of listener call that fireEvents makes for
		 * it.
		 */
		private class EventCache {
			public static final int NODES_CHANGED = 1;

			public static final int NODES_REMOVED = 2;

			public static final int NODES_ADDED = 3;

			public int type;

			public TreeModelEvent event;

			public boolean mustCollapse;

			public EventCache(int type, TreeModelEvent event) {
				this.type = type;
				this.event = event;
				mustCollapse = false;
			}
		}
	}

	/**
	 * Builds an Object[] tree path for a file by climbing getParentFile. Each level is labelled by
	 * getName, and the topmost by toString, matching the drive labels; only the topmost is marked
	 * as a drive. The list is reversed behind the root string: /data/docs gives [root, "/",
	 * "data", "docs"].
	 */
	public class TreePathConstructor {
		private Object[] tp;

		public TreePathConstructor(File f) {
			Vector path = new Vector();
			File crt = f;
			File parent = f.getParentFile();
			while (crt != null) {
				FileSystemNode fsn;
				if (parent != null)
					fsn = new FileSystemNode(crt.getName(), crt);
				else
					fsn = new FileSystemNode(crt.toString(), crt);
				fsn.isRootDrive = (parent == null);
				path.add(fsn);
				crt = parent;
				if (crt != null)
					parent = crt.getParentFile();
			}

			tp = new Object[path.size() + 1];
			tp[0] = root;
			int pos = 1;
			for (int i = path.size() - 1; i >= 0; --i)
				tp[pos++] = path.get(i);
		}

		public Object[] getTreePath() {
			return tp;
		}
	}
}
