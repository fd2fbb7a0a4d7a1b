/*
 * Shows the file system as a Swing tree backed by a FileSystemModel, which also receives
 * will-expand events, and adds file-manager behaviour on top. Enter, or a double-click on a leaf,
 * runs an open action that gives focus back to the tree. A wait cursor is shown while nodes expand
 * or the model re-sorts. Renaming happens in place in a bordered text field sized to the row.
 * getSelectedFiles turns the selection into files and drops any whose ancestor is also selected,
 * selectPath resolves a path string to its on-disk spelling before selecting it, and
 * collapseAllDescendants folds a subtree deepest-first.
 */
package com.pelvelia.ui;

import com.pelvelia.model.FileSystemModel;
import com.pelvelia.ui.action.OpenAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class FileSystemTree extends JTree implements TreeExpansionListener, TreeWillExpandListener, MouseListener {
  /**
   * The model receives this tree during field initialization, before the constructor body below
   * has set the model, renderer or listeners.
   */
  private FileSystemModel fsm = new FileSystemModel(this);
  /**
   * Cursor saved just before switching to the wait cursor; treeExpanded and sortBy put it back, so
   * treeWillExpand and treeExpanded act as a pair.
   */
  private Cursor     defaultCursor;
  private KeepFocusOpenAction openAction;
  /**
   * When true, the next double-click opens nothing and only clears this flag again.
   */
  private boolean    bSkipOpenAction;

  /**
   * Sort keys passed unchanged through sortBy to the model.
   */
  public static final int BY_NAME = 1;
  public static final int BY_TYPE = 2;

  public FileSystemTree() {
    setModel(fsm);
    addTreeWillExpandListener(fsm);
    setCellRenderer(new FileSystemRenderer());

    setCellEditor(new CellEditor(new EditorFix()));

    openAction = new KeepFocusOpenAction();
    // Enter on the focused tree runs the open action on the current selection, whether it is a
    // file or a folder.
    getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "open_selected");
    getActionMap().put("open_selected", openAction);
    
    setLargeModel(true);
    setExpandsSelectedPaths(true);
    // Two extra pixels per row; the cell editor later sizes itself from these row bounds.
    int n = getRowHeight()+2;
    setRowHeight(n);
    // A single click toggles a folder open or closed.
    setToggleClickCount(1);
    setEditable(true);
    // This later call wins, so changing the selection does not by itself expand the parents of the
    // selected path.
    setExpandsSelectedPaths(false);
    defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    addTreeExpansionListener(this);
    addTreeWillExpandListener(this);
    addMouseListener(this);
    
    // The model may supply an initial selection; null means nothing is selected at startup.
    TreePath select = fsm.getFirstSelect();
    if(select!=null) setSelectionPath(select);
    bSkipOpenAction = false;
  }

  /**
   * Runs the normal open action, then requests focus back for the tree so keyboard navigation
   * continues after opening.
   */
  private final class KeepFocusOpenAction extends OpenAction {
    public KeepFocusOpenAction() {
      super(FileSystemTree.this);
    }

    public void actionPerformed(ActionEvent event) {
      super.actionPerformed(event);
      FileSystemTree.this.requestFocus();
    }
  }

  public void refresh() {
    fsm.refresh();
  }
  
  public void rename() {
    // Editing starts only for a single selected node deeper than the root's direct children: a
    // path count of 1 is the root and 2 is a child of the root. Clicks never start editing because
    // the cell editor needs Integer.MAX_VALUE clicks.
    if(getSelectionCount()==1) {
      TreePath tp = getSelectionPath();
      if(tp.getPathCount()>2) {
        startEditingAtPath(tp);
      }
    }
  }

  /**
   * The cursor in effect before the sort is restored afterwards, which also refreshes
   * defaultCursor for later expansions.
   */
  public void sortBy(int type) {
    defaultCursor = getCursor();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    fsm.sortBy(type);
    setCursor(defaultCursor);
  }
  
  /**
   * Returns null when nothing is selected or only the root is selected. The order of the result
   * follows HashSet iteration, not selection order.
   */
  public File[] getSelectedFiles() {
    TreePath[] paths = getSelectionPaths();
    if(paths == null) return null;
    
    Vector<TreePath> sel = new Vector<>(paths.length);
    final int n= paths.length;
    // Path count 1 is the root node, which maps to no file and is skipped.
    for(int i=0;i<n;i++) 
      if(paths[i].getPathCount()>1) sel.add(paths[i]);
    
    int n2 = sel.size();
    if(n2==0) return null;
    
    // Ascending depth ensures every candidate ancestor is decided before any of its descendants is
    // checked.
    Collections.sort(sel,new Comparator<TreePath>() {
      @Override
      public int compare(TreePath t1, TreePath t2) {
        return t1.getPathCount()-t2.getPathCount();
      }
    });

    HashSet<TreePath> verified = new HashSet<>();
    // All paths at the shallowest selected depth are kept outright, since none of them can contain
    // another.
    int initialDepth = sel.get(0).getPathCount();
    int i;
    for(i=0;i<n2;i++) {
      TreePath crt = sel.get(i);
      if(crt.getPathCount()!=initialDepth) break;
      verified.add(crt);
    }
    // A deeper path is kept only if no ancestor is already kept. Example: with [r,a], [r,a,b] and
    // [r,c,d] selected, [r,a,b] is dropped because [r,a] is kept, and [r,c,d] is kept because
    // [r,c] is not selected.
    for(;i<n2;i++) {
      TreePath crt = sel.get(i);
      TreePath parent = crt.getParentPath();

      boolean parentSelected=false;
      for(;parent!=null;parent = parent.getParentPath()) {
        if(verified.contains(parent)) {
          parentSelected = true;
          break;
        }
      }
      if(!parentSelected) verified.add(crt);
    }
    
    File[] selFiles = new File[verified.size()];
    i=0;
    for (TreePath treePath : verified) {
      selFiles[i++]=((FileSystemModel.FileSystemNode) treePath.getLastPathComponent()).node;
    }
    
    return selFiles;
  }

  /**
   * Acts only when exactly one non-root leaf is selected. It then selects the parent's children
   * from firstFileIndex up to the last child, so entries before that index stay unselected. Any
   * exception is swallowed and leaves the selection as it was.
   */
  public void selectAll() {
    if(getSelectionCount() != 1) return;
    TreePath selected = getSelectionPath();
    if(selected.getPathCount()==1) return;
    
    try {
      Object lastComp = selected.getLastPathComponent();
      if(fsm.isLeaf(lastComp)) {
        TreePath parent = selected.getParentPath();
        Object pn = parent.getLastPathComponent();
        int childCount = fsm.getChildCount(pn);
        int startAt = fsm.firstFileIndex(pn);
        // -1 from the model means the parent has nothing from which to start the range.
        if(startAt!=-1) {
          TreePath startSel = parent.pathByAddingChild(fsm.getChild(pn,startAt));
          TreePath endSel = parent.pathByAddingChild(fsm.getChild(pn,childCount-1));
          setSelectionInterval(getRowForPath(startSel),getRowForPath(endSel));
        }
      }
    } catch (Exception exc) {}
  }

  /**
   * Rebuilds a File by recursing up to one of File.listRoots() and back down. At each level it
   * lists the parent directory for the single child whose name matches case-insensitively, so the
   * result carries the spelling stored on disk. Returns null if the top is not a listed root.
   */
  private File buildPath(File start) {
    File parent = start.getParentFile();
    if(parent==null) {
      // root ?
      File[] roots = File.listRoots();
      for (File root : roots)
        if (root.equals(start)) return root;
      // not found among roots
      return null;
    }

    File bp = buildPath(parent);

    // examine children for target
    if(bp!=null) {
      final String lookup = start.getName();
      String[] name = bp.list(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          return name.compareToIgnoreCase(lookup)==0;
        }
      });
      // Null comes back when the parent cannot be listed. Zero matches, or two names that differ
      // only in case, also make the lookup ambiguous, so the whole path fails.
      if(name == null || name.length != 1) return null;
      return new File(bp,name[0]);
    }
      
    return null;
  }

  /**
   * Returns false when the path does not exist or cannot be resolved through buildPath; otherwise
   * the existing selection is replaced.
   */
  public boolean selectPath(String path) {
    File fPath = new File(path);
    if(fPath.exists()) {
      
      fPath = buildPath(fPath);
      if(fPath==null) return false;
      
      clearSelection();
      Object[] tpFull = fsm.new TreePathConstructor(fPath).getTreePath();
      
      Object[] tpDir = tpFull;
      if(!fPath.isDirectory()) {
        tpDir = new Object[tpFull.length-1];
        System.arraycopy(tpFull,0,tpDir,0,tpDir.length);
      }
      TreePath tPath = new TreePath(tpDir);
      // For a file, tPath is rebuilt from the full array, so both cases end with the node's own
      // path being expanded, selected and scrolled into view.
      if(tpDir!=tpFull) tPath = new TreePath(tpFull);
      expandPath(tPath);
      setSelectionPath(tPath);
      scrollPathToVisible(tPath);
      return true;
    }
    return false;
  }


  public void treeExpanded(TreeExpansionEvent event) {
    setCursor(defaultCursor);
  }

  public void treeCollapsed(TreeExpansionEvent event) {}

  /**
   * Never vetoes; it only swaps in the wait cursor, which treeExpanded restores.
   */
  public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
    defaultCursor = getCursor();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {}

  /**
   * Deselects every selected path strictly below tp, keeping tp itself. It then collapses each
   * expanded descendant with the model's collapse flag turned off, and restores the flag and the
   * cursor even on failure.
   */
  public void collapseAllDescendants(TreePath tp) {
    Cursor def = getCursor();
    try {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // The toggled descendants are captured before the selection is changed.
      Enumeration<TreePath> e = getDescendantToggledPaths(tp);
      TreePath[] selected = getSelectionPaths();
      if(selected!=null) {
        TreePath crtAdjusted;
        int depth = tp.getPathCount();
        for (TreePath crt : selected) {
          if (crt.equals(tp))
            continue;

          int crtSelDepth = crt.getPathCount();
          if (crtSelDepth >= depth) {
            crtAdjusted = crt;
            // Walks a deeper selection up to tp's depth. Example: tp=[r,a] (count 2) and
            // crt=[r,a,b,c] (count 4) climb to [r,a], which equals tp, so crt is deselected.
            for (; crtSelDepth > depth; crtSelDepth = crtAdjusted.getPathCount())
              crtAdjusted = crtAdjusted.getParentPath();

            if (tp.equals(crtAdjusted))
              removeSelectionPath(crt);
          }
        }
      }
      
      // build sorted instance of toggled paths
      Vector<TreePath> v = new Vector<>();

      while(e.hasMoreElements()) {
        TreePath crt = e.nextElement();
        // tp itself is left out, so it stays expanded while everything under it folds.
        if(crt.equals(tp)) continue;
        v.add(crt);
      }

      Collections.sort(v,new Comparator<TreePath>() {
        @Override
        public int compare(TreePath t1, TreePath t2) {
          // Descending depth makes children collapse before their parents.
          return t2.getPathCount()-t1.getPathCount();
        }
      });

      // actually do collapse
      fsm.setCollapseAllDescendants(false);
      for (TreePath crt : v)
        collapsePath(crt);
    } finally {
      fsm.setCollapseAllDescendants(true);
      setCursor(def);
    }
  }

  /**
   * Text field whose preferred size is whatever bounds holds; bounds starts at 0x0 and is set by
   * CellEditor to the row's size before each edit.
   */
  private class EditorFix extends JTextField {
    public Dimension bounds = new Dimension(0,0);
    public Dimension getPreferredSize() { return bounds; }
  }

  /**
   * Editing starts only through rename, because the click count to start is Integer.MAX_VALUE.
   * Losing focus calls the outer JTree's stopEditing, which commits the typed name.
   */
  private class CellEditor extends DefaultCellEditor implements FocusListener {
    private JTextField editor;

    public CellEditor(JTextField ed) {
      super(ed);
      editor = ed;
      editor.setBorder(BorderFactory.createLineBorder(Color.black));
      editor.addFocusListener(this);
      setClickCountToStart(Integer.MAX_VALUE);
    }

    public void focusGained(FocusEvent e) { }
    
    public void focusLost(FocusEvent e) { stopEditing(); }

    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
      // the delegate component is the EditorFix passed to the constructor
      Component comp = super.getTreeCellEditorComponent(tree,value,isSelected,expanded,leaf,row);

      EditorFix ef = (EditorFix)comp;
      // Copying the row's width and height into the editor's preferred size makes the field cover
      // exactly that row.
      Rectangle r = tree.getRowBounds(row);

      ef.bounds.width = r.width;
      ef.bounds.height = r.height;

      return comp;
    }

  }

  //------------------------------------------------------------------------------
  // Mouse listener
  //------------------------------------------------------------------------------

  public void mouseClicked(MouseEvent e) {
    // A double-click opens only when the row nearest the pointer is a leaf; clicks below the last
    // row still resolve to the closest row.
    if(e.getClickCount()==2 && openAction!=null) {
      if(!bSkipOpenAction) { 
        TreePath sel = getClosestPathForLocation(e.getX(),e.getY());

        if(sel!=null && fsm.isLeaf(sel.getLastPathComponent()))
          openAction.actionPerformed(new ActionEvent(this,0,"open"));
      }
      else bSkipOpenAction=false;
    }
  }

  public void mousePressed(MouseEvent e) { }

  /**
   * The popup trigger is checked only on release, since mousePressed is empty. Right-clicking a
   * path already in the selection keeps a multi-selection intact; any other path replaces the
   * selection.
   */
  public void mouseReleased(MouseEvent e) {
    if(e.isPopupTrigger()) {
      TreePath tp = getClosestPathForLocation(e.getX(),e.getY());
      TreePath[] sel = getSelectionPaths();
      boolean mustSelect = true;
      
      if(sel!=null) {
        for (TreePath aSel : sel)
          if (aSel.equals(tp)) {
            mustSelect = false;
            break;
          }
      }
      
      if(mustSelect) setSelectionPath(tp);
    }
  }

  public void mouseEntered(MouseEvent e) { }

  public void mouseExited(MouseEvent e) { }
}
