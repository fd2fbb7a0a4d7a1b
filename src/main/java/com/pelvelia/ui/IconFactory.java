/*
 * Shared loader that lazily creates one factory and caches icons loaded by name from the classpath
 * images folder.
 */
package com.pelvelia.ui;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.ImageIcon;

public class IconFactory {
	private static IconFactory instance;
	private Hashtable<String, ImageIcon> images = new Hashtable<String, ImageIcon>();
	private List<Image> windowIcon;
	
	private IconFactory() {	}
	public static IconFactory getInstance() {
		if (instance == null) {
			instance = new IconFactory();
		}
		return instance;
	}
	
	public Image getImage(String name) {
		ImageIcon img = getIcon(name);
		if (img == null) {
			System.out.println("Can't find image icon for " + name);
			return null; 
		}
		return img.getImage();
	}
	
	public ImageIcon getIcon(String name) {
		// A cached icon is returned without loading it again.
		if (images.containsKey(name)) {
			return images.get(name);
		}
		try {
			ImageIcon image = new ImageIcon(getClass().getClassLoader().getResource("images/" + name));
			images.put(name, image);
			return image;
		} catch (Exception e) {
			System.out.println("Failed to load icon");
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Builds a new two-size list on each call; an entry is null if its image could not be found.
	 */
	public List<Image> getWindowIcon() {
		ArrayList<Image> imgs = new ArrayList<Image>();
		imgs.add(getImage("fa_logo16.gif"));
		imgs.add(getImage("fa_logo24.gif"));
		return imgs;
	}
}
