/*
 * Stand-in for the Windows look-and-feel combo box UI of the Windows JDK, which
 * Linux JDKs do not ship. KeysChooser's popup UI extends it; here it is the
 * plain basic combo box UI.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * Unlike the Windows JDK class, this adds no Windows styling.
 */
public class WindowsComboBoxUI extends BasicComboBoxUI {
}
