/*
 * Builds two parallel sets of file actions for a FileSystemTree: a popup menu shown on the tree,
 * and entries in a given File menu and in its own Actions menu. Each action is created twice under
 * the same key, one instance in actions for the popup and one in items for the menus, so each
 * set's enabled states are set on their own. Before the popup shows or either menu opens,
 * setMenuState enables every entry of that set and then disables the ones that don't fit the
 * selection, an open editor or a closed archive. The constructor reads Main.mainWnd, so the main
 * window must exist first.
 */
package com.pelvelia.ui;

import com.pelvelia.ui.action.AddToArchive;
import com.pelvelia.ui.action.ArrangeByAlphaAction;
import com.pelvelia.ui.action.ArrangeByTypeAction;
import com.pelvelia.ui.action.OpenAction;
import com.pelvelia.ui.action.ProtectAction;
import com.pelvelia.ui.action.RenameAction;
import com.pelvelia.ui.action.SecureEditorAction;
import com.pelvelia.ui.action.SelectFilesAction;
import com.pelvelia.ui.action.SendFileAction;
import com.pelvelia.ui.action.WipeAction;

import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class FaTreeMenu implements MenuListener
{
	private class TreeMouseListener extends MouseAdapter 
	{
		public void mouseReleased(MouseEvent e) 
		{
			if(e.isPopupTrigger()) 
			{
				// States are recomputed on every popup, so they follow the selection at the moment
				// of the right-click.
				setMenuState(actions);
				Main.mainWnd.setCurrentPopup(pop);
				showTreeMenu((JComponent)e.getSource(),e.getX(),e.getY());
			}
        }
	}
	
	public FaTreeMenu(FileSystemTree tree,JMenu fMenu)
	{
		actions = new Hashtable<String,AbstractAction>();
		pop = new JPopupMenu();
		this.tree = tree;
		this.tree.addMouseListener(new TreeMouseListener());
		AbstractAction action = new SecureEditorAction();
		secureEditor = new JMenuItem(action);
		// The secure editor item sits in neither table; setMenuState enables it only from the
		// editor state.
		actionMenu.add(secureEditor);
		actionMenu.addSeparator();
		JRootPane rootPane = Main.mainWnd.getRootPane();
		InputMap map = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		JMenuItem item;
		
		action = new OpenAction(tree);
		actions.put("open",action);
		pop.add(action);
		// A second instance for the menu bar, so setMenuState can give the popup and the menus
		// different enabled states.
		action = new OpenAction(tree);
		item = new JMenuItem(action);
		items.put("open",action);
		fMenu.add(item);
		
		action = new SelectFilesAction(tree);
		actions.put("select",action);
		pop.add(action);
		action = new SelectFilesAction(tree);
		item = new JMenuItem(action);
		items.put("select",action);
		fMenu.add(item);
		
		pop.addSeparator();
		action = new ProtectAction("Protect as",false,true);
		pop.add(action);
		actions.put("protectas",action);
		action = new ProtectAction("Protect as",false,true);
		item = new JMenuItem(action);
		items.put("protectas",action);
		actionMenu.add(item);
		
		action = new ProtectAction("Protect selected files",false,false);
		pop.add(action);
		actions.put("protect",action);
		action = new ProtectAction("Protect selected files",false,false);
		item = new JMenuItem(action);
		items.put("protect",action);
		actionMenu.add(item);
		
		action = new ProtectAction("Protect and send selected files to e-mail recipients",true,false);
		pop.add(action);
		actions.put("protectsend",action);
		action = new ProtectAction("Protect and send selected files to e-mail recipients",true,false);
		item = new JMenuItem(action);
		items.put("protectsend",action);
		actionMenu.add(item);
		
		action = new AddToArchive();
		actions.put("protecttoarchive",action);
		pop.add(action);
		action = new AddToArchive();
		item = new JMenuItem(action);
		items.put("protecttoarchive",action);
		actionMenu.add(item);
		
		pop.addSeparator();
		actionMenu.addSeparator();

		action = new SendFileAction(tree);
		actions.put("sendfiles",action);
		pop.add(action);
		action = new SendFileAction(tree);
		item = new JMenuItem(action);
		items.put("sendfiles",action);
		actionMenu.add(item);

		action = new WipeAction(tree);
		actions.put("wipe",action);
		pop.add(action);
		action = new WipeAction(tree);
		item = new JMenuItem(action);
		// The accelerator only shows the key on the item; the Delete key itself is bound at the
		// root pane below.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0));
		items.put("wipe",action);
		actionMenu.add(item);
		
		// Delete anywhere in the focused window runs a separate WipeAction that is in neither
		// table, so setMenuState never disables it.
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0),"secureDeleteAction");
        rootPane.getActionMap().put("secureDeleteAction",new WipeAction(tree));
        
		action = new RenameAction(tree);
		actions.put("rename",action);
		pop.add(action);
		action = new RenameAction(tree);
		item = new JMenuItem(action);
		items.put("rename",action);
		fMenu.add(item);
		
		// This menu-bar copy is enabled or disabled by setMenuState; the popup's own Arrange
		// submenu below is not tracked.
		arrange = new JMenu("Arrange Icons");
		arrange.add(new ArrangeByTypeAction(tree));
		arrange.add(new ArrangeByAlphaAction(tree));
		fMenu.addSeparator();
		fMenu.add(arrange);
		fMenu.addMenuListener(this);
		actionMenu.addMenuListener(this);
		actionMenu.setMnemonic('a');
		
		JMenu arrangeMenu = new JMenu("Arrange Icons");
		arrangeMenu.add(new ArrangeByTypeAction(tree));
		arrangeMenu.add(new ArrangeByAlphaAction(tree));
		pop.addSeparator();
        pop.add(arrangeMenu);
	}
	
	public void menuCanceled(MenuEvent menuevent)
	{
	}
	public void menuDeselected(MenuEvent menuevent)
	{
	}
	public void menuSelected(MenuEvent e)
	{
		setMenuState(items);
	}

	public JMenu getActionmenu()
	{
		return actionMenu;
	}

	/**
	 * Only stops the tree popup from showing; the File and Actions menu entries are not affected.
	 */
	public void setEnabled(boolean b)
	{
		enabled = b;
	}
	
	private FileSystemTree tree;
	private JPopupMenu pop;
    private boolean enabled = true;
	private Hashtable<String,AbstractAction> actions;
	/**
	 * setMenuState looks entries up by these keys ("select", "wipe", "rename", "protect",
	 * "protectas", "protectsend", "sendfiles", "protecttoarchive"), so each must exist in both
	 * tables or get returns null there.
	 */
	private Hashtable<String,AbstractAction> items = new Hashtable<String,AbstractAction>();
	private JMenu actionMenu = new JMenu("Actions");
	private JMenuItem secureEditor;
	private JMenu arrange;

	private void showTreeMenu(JComponent jc,int x,int y)
	{
		if(enabled)
		{
			pop.show(jc,x,y);
		}
	}
	
	/**
	 * Works in two passes: enable everything in the given set, then switch off entries by rule. It
	 * also sets the recent-file menu, the Arrange menu and the secure editor item from the editor
	 * state alone, whichever set is passed.
	 */
	private void setMenuState(Hashtable<String,AbstractAction> itemSet)
	{
		Enumeration<AbstractAction> elements = itemSet.elements();
		
		while(elements.hasMoreElements()) 
		{
			elements.nextElement().setEnabled(true);
		}
		
		File[] sel = tree.getSelectedFiles();
		boolean bEditor = Main.mainWnd.isEditorOpened();
		Main.mainWnd.recentFileMenu.setEnabled(!bEditor);
		arrange.setEnabled(!bEditor);
		secureEditor.setEnabled(!bEditor);
		// A null selection, or an open editor, disables the whole set.
		if(sel==null||bEditor)
		{
			elements = itemSet.elements();
			while(elements.hasMoreElements()) 
			{
				elements.nextElement().setEnabled(false);
			}
			return;
		}
		else
		{
			boolean bDriveSelected = false;
			boolean bDirSelected = false;
			// A directory with no parent file is a root such as "C:\" or "/". The loop can stop at
			// the first root because bDirSelected is already true by then.
			for(File aSel : sel)
			{
				if(aSel.isDirectory())
				{
					bDirSelected = true;
					if(aSel.getParentFile()==null)
					{
						bDriveSelected = true;
						break;
					}
				}
			}
			
			// Any directory in the selection disables Select: a file plus a folder disables it,
			// while two plain files leave it on.
			if(bDirSelected)
			{
				itemSet.get("select").setEnabled(false);
			}
			
			// With a root selected, only "open" and "protecttoarchive" can stay enabled.
			if(bDriveSelected)
			{
				itemSet.get("wipe").setEnabled(false);
				itemSet.get("select").setEnabled(false);
				itemSet.get("rename").setEnabled(false);
				itemSet.get("protect").setEnabled(false);
				itemSet.get("protectas").setEnabled(false);
				itemSet.get("protectsend").setEnabled(false);
				itemSet.get("sendfiles").setEnabled(false);
			}
			
			if(!Main.mainWnd.isArchiveOpened())
			{
				itemSet.get("protecttoarchive").setEnabled(false);
			}
		}		
	}
	
	/**
	 * Recomputes the menu-bar states as a side effect and then reports whether Protect is allowed
	 * for the current selection.
	 */
	public boolean canProtect()
	{
		setMenuState(items);
		return items.get("protect").isEnabled();
	}
}
