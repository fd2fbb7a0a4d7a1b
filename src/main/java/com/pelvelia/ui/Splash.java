/*
 * Shows an undecorated 289x153 window with a black-bordered image centred on the screen, and a
 * background thread hides it after 20 seconds if it is still visible.
 */
package com.pelvelia.ui;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;

public class Splash extends JWindow {
  public Splash(String img) 
  {
    setVisible(false);
    JLabel lab = new JLabel();
    lab.setIcon( IconFactory.getInstance().getIcon(img));
    lab.setHorizontalAlignment(JLabel.CENTER);
    lab.setBorder(BorderFactory.createLineBorder(Color.black));
    getContentPane().add(lab);
    Dimension screen = getToolkit().getScreenSize();
    // Screen centre; for example, on a 1920x1080 screen the window starts at (960-144, 540-76) =
    // (816, 464).
    int x = (int)screen.getWidth()/2;
    int y = (int)screen.getHeight()/2;
    int w = 289;
    int h = 153;
    setBounds(x-w/2,y-h/2,w,h);
    setVisible(true);
    // hide the splash automatically after 20 seconds
    Thread t = new Thread() {
            public void run() {
                try {
                    // 20000 ms, after which the window is hidden only if nothing else has hidden
                    // it already.
                    sleep(20000);
                    if (isVisible())
                        setVisible(false);
                } catch (Exception e) { e.printStackTrace(); }
            }
        };
    t.start();
  }
}
