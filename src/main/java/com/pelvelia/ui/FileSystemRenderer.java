/*
 * Chooses the icon for each file-tree cell and caches it on the FileSystemModel.FileSystemNode. A
 * String value is the top node and gets the computer icon. Otherwise the icon comes first from
 * ProActions for files it recognises, then from the shared JFileChooser, then from drive or floppy
 * icons when that lookup throws for a root drive. The last fallback is the look-and-feel's default
 * file or folder icon, chosen by leaf.
 */
package com.pelvelia.ui;

import com.pelvelia.model.FileSystemModel;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

public class FileSystemRenderer extends DefaultTreeCellRenderer
{
	public Component getTreeCellRendererComponent(JTree tree,Object value,
		boolean sel,boolean expanded,boolean leaf,int row,boolean hasFocus) 
	{
		DefaultTreeCellRenderer rend = (DefaultTreeCellRenderer)super.getTreeCellRendererComponent(tree, value, sel,
			expanded, leaf, row, hasFocus);
		if(value instanceof String)
		{
			rend.setIcon(myComputer);
		}
		else
		{
			FileSystemModel.FileSystemNode fsn = (FileSystemModel.FileSystemNode)value;
			// A cached icon skips every lookup below, so each node is resolved once.
			if (fsn.icon == null)
			{
				if(ProActions.isFile(fsn.node.toString()))
				{
					fsn.icon = ProActions.getTreeViewIcon();
				}
			}
			if (fsn.icon == null)
			{
				try
				{
					fsn.icon = jfc.getIcon(fsn.node);
				} 
				catch (Throwable e) 
				{
					if (fsn.isRootDrive)
					{
						// Compared ignoring case, so "a:\" also gets the floppy icon.
						if(fsn.label.compareToIgnoreCase("A:\\")==0)
						{
							fsn.icon = floppyIcon;
						}
						else
						{
							fsn.icon = driveIcon;
						}
					}
				}
			}
			Icon ic = fsn.icon;
			if (ic == null) 
			{
				if (leaf) 
				{
					ic = defaultFileIcon;
				} 
				else 
				{
					ic = defaultDirIcon;
				}
				// The default is cached too, so a node first drawn as a leaf keeps the file icon
				// even if it is later expanded.
				fsn.icon = ic;
			}
			rend.setIcon(ic);
		}
		return rend;
	}

	private static JFileChooser jfc = new JFileChooser();
    private static Icon defaultFileIcon = UIManager.getIcon("FileView.fileIcon");
    private static Icon defaultDirIcon = UIManager.getIcon("FileView.directoryIcon");
    private static Icon myComputer = UIManager.getIcon("FileView.computerIcon");
    private static Icon floppyIcon = UIManager.getIcon("FileView.floppyDriveIcon");
    private static Icon driveIcon = UIManager.getIcon("FileView.hardDriveIcon");
}
