/*
 * Gives text components a right-click menu with Paste, Copy and Clear. Calling add registers this
 * one shared object as a mouse listener on a component. When the popup trigger fires, that
 * component is recorded and the menu is shown over it. The menu items then act on the recorded
 * component.
 */
package com.pelvelia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

public class EditCtxMenuManager implements ActionListener,MouseListener
{
	private JPopupMenu ctxMenu;
	private JMenuItem paste;
	private JMenuItem clear;
	/**
	 * The component the menu was last shown for; it stays null until the first popup, which is why
	 * each action checks it.
	 */
	private JTextComponent crtTf;
	
	public EditCtxMenuManager()
	{
		ctxMenu = new JPopupMenu();
		paste = new JMenuItem("Paste",KeyEvent.VK_P);
		paste.addActionListener(this);
		ctxMenu.add(paste);
		JMenuItem copy = new JMenuItem("Copy",KeyEvent.VK_C);
		copy.addActionListener(this);
		ctxMenu.add(copy);
		ctxMenu.addSeparator();
		clear = new JMenuItem("Clear",KeyEvent.VK_R);
		clear.addActionListener(this);
		ctxMenu.add(clear);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		// No action command is set on the items, so the command is the item's label; renaming an
		// item means changing these string matches too.
		if(cmd.equals("Clear"))
		{
			if(crtTf!=null)
			{
				crtTf.setText("");
			}
			return;
		}
		else if(cmd.equals("Paste"))
		{
			if(crtTf!=null)
			{
				crtTf.paste();
			}
			return;
		}
		
		else if(cmd.equals("Copy"))
		{
			if(crtTf!=null)
			{
				crtTf.copy();
			}
		}
	}
	public void mouseClicked(MouseEvent e)
	{
	}
	public void mousePressed(MouseEvent e)
	{
		mouseReleased(e);
	}
	/**
	 * The popup trigger is checked on press and on release, as platforms differ.
	 */
	public void mouseReleased(MouseEvent e)
	{
		if(e.isPopupTrigger())
		{
			Object obj = e.getSource();
			if(!(obj instanceof JTextComponent))
			{
				return;
			}
			crtTf = (JTextComponent)obj;
			crtTf.requestFocus();
			// Paste and Clear change the text, so they are offered only on editable components;
			// Copy stays enabled, e.g. for read-only fields.
			paste.setEnabled(crtTf.isEditable());
			clear.setEnabled(crtTf.isEditable());
			ctxMenu.show(crtTf,e.getX(),e.getY());
		}
	}
	public void mouseEntered(MouseEvent e)
	{

	}
	public void mouseExited(MouseEvent e)
	{

	}
	
	public void add(JTextComponent tc)
	{
		tc.addMouseListener(this);
	}
}
