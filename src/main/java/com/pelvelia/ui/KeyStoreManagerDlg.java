/*
 * A modal Swing dialog for browsing and managing the shared PGPKeyStore singleton, with four tabs:
 * own keys, other people's keys, authorities and groups. A toolbar and a menu bar both fire string
 * action commands, and every one of them is routed into actionPerformed. That method dispatches by
 * string to import, export, export-and-send, generate, delete, password change, backup, restore
 * and help. Operations that add or remove keys then save the keystore. The dialog registers itself
 * as a keystore listener at the end of construction and reloads every tab on each change
 * notification. dispose unregisters it again.
 */
package com.pelvelia.ui;

import com.pelvelia.Version;
import com.pelvelia.keystore.KeyRing;
import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.keystore.PGPKeyStoreException;
import com.pelvelia.keystore.PGPKeyStoreListener;
import com.pelvelia.util.FileFilterFactory;
import com.pelvelia.util.Native;
import com.pelvelia.util.Utils;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

/**
 * Acting as ActionListener lets one method serve every button and menu item. Acting as
 * PGPKeyStoreListener keeps the tabs in step with the keystore.
 */
public class KeyStoreManagerDlg extends JDialog
                                implements ActionListener, PGPKeyStoreListener {

    /**
     * Tab positions are fixed by the order in $$$setupUI$$$: 0 own keys, 1 other keys, 2
     * authorities, 3 groups. exportAndSend, exportKey, deleteKey and the set_default branch all
     * index by these positions.
     */
    private JTabbedPane tabKeys;
    private JPanel content;

    /**
     * Each button's action command equals the command of a menu item, so a button and its menu
     * entry reach the same branch of actionPerformed.
     */
    private JButton btnImport;
    private JButton btnExport;
    private JButton btnGenerate;
    private JButton btnDelete;
    private JButton btnChangePassword;
    private JButton btnBackup;
    private JButton btnRestore;

    /**
     * Three KeyPanels share one type and differ only in the key list refresh gives them and in the
     * options the constructor sets.
     */
    private KeyPanel pnOwnKeys;
    private KeyPanel pnOtherKeys;
    private KeyPanel pnAuthorities;
    private GroupsPanel pnGroups;

    public KeyStoreManagerDlg(final Window owner)
    {
        super(owner, Version.NAME + " Key Manager");
        // This call must come first because it creates content, tabKeys, every button and every
        // panel, and all later lines of the constructor dereference them.
        $$$setupUI$$$();

        setContentPane(content);
        // Being modal, the dialog makes setVisible block its caller until the dialog is closed.
        setModal(true);

        btnImport.addActionListener(this);
        btnChangePassword.addActionListener(this);
        btnBackup.addActionListener(this);
        btnRestore.addActionListener(this);
        btnGenerate.addActionListener(this);
        btnDelete.addActionListener(this);
        btnExport.addActionListener(this);

        // Only the own-keys panel is switched to support setting a default key, matching the
        // set_default branch, which acts on tab 0 alone.
        pnOwnKeys.setUseSetDefaultKey(true);
        // Own and other keys get this dialog as their export-and-send listener, which matches the
        // only two tabs that exportAndSend accepts. The authorities panel gets none.
        pnOwnKeys.setExportAndSendListener(this);
        pnOtherKeys.setExportAndSendListener(this);

        setUpMenu();

        // The window close button is disabled as a direct action and routed through onClose
        // instead, so closing always runs the overridden dispose and unregisters the listener.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(final WindowEvent e)
                {
                    onClose();
                }
            });
        
        // Escape pressed anywhere inside the content panel closes the dialog by the same path as
        // the close button.
        content.registerKeyboardAction(new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    onClose();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // The dialog is centred as a 680 by 600 window on the screen size. For example, on a
        // 1920x1080 screen x = 960 - 340 = 620 and y = 540 - 300 = 240.
        final Dimension screenSize = getToolkit().getScreenSize();
        setBounds(screenSize.width / 2 - 340, screenSize.height / 2 - 300, 680, 600);
        setIconImages(IconFactory.getInstance().getWindowIcon());

        // The panels are filled once here, before listening starts. Later updates arrive through
        // onKeystoreChanged.
        refresh();

        // Registration comes last so that no change notification reaches a half-built dialog. The
        // singleton keeps this reference until dispose removes it.
        PGPKeyStore.getInstance().addListener(this);
    }

    /**
     * Every close path ends here: the Exit menu, Escape and the window close button. Unregistering
     * first stops the keystore from refreshing a dialog that is being torn down.
     */
    @Override
    public void dispose()
    {
        PGPKeyStore.getInstance().removeListener(this);
        super.dispose();
    }

    /**
     * Reloads all four tabs from the current keystore contents. The groups panel reloads itself
     * instead of being handed a key list.
     */
    private void refresh()
    {
        final PGPKeyStore keyStore = PGPKeyStore.getInstance();

        pnOwnKeys.setKeys(keyStore.getOwnKeys());
        pnOtherKeys.setKeys(keyStore.getOtherKeys());
        pnAuthorities.setKeys(keyStore.getAuthorities());
        pnGroups.loadGroups();
    }

    /**
     * Single exit point used by the window listener, the Escape binding and the exit command.
     */
    private void onClose()
    {
        dispose();
    }

    /**
     * Builds the File, Keys, Tools and Help menus. Each item's action command must match a string
     * tested in actionPerformed, or the item silently does nothing. The exit, export_and_send,
     * set_default and help commands exist only here, not on the toolbar.
     */
    private void setUpMenu()
    {
        final JMenuBar bar = new JMenuBar();

        JMenu file = new JMenu("File");
        file.setMnemonic('F');
        bar.add(file);

        // mnuItem is reassigned for each new item. Each one is fully configured and added before
        // the variable moves on.
        JMenuItem mnuItem = new JMenuItem("Exit");
        mnuItem.setActionCommand("exit");
        mnuItem.addActionListener(this);
        file.add(mnuItem);

        JMenu keys = new JMenu("Keys");
        keys.setMnemonic('K');
        bar.add(keys);

        mnuItem = new JMenuItem("Import key(s)");
        mnuItem.setActionCommand("import");
        mnuItem.addActionListener(this);
        keys.add(mnuItem);

        mnuItem = new JMenuItem("Export key");
        mnuItem.setActionCommand("export");
        mnuItem.addActionListener(this);
        keys.add(mnuItem);

        mnuItem = new JMenuItem("Export and send");
        mnuItem.setActionCommand("export_and_send");
        mnuItem.addActionListener(this);
        keys.add(mnuItem);

        keys.addSeparator();
        mnuItem = new JMenuItem("Generate new key");
        mnuItem.setActionCommand("generate");
        mnuItem.addActionListener(this);
        keys.add(mnuItem);

        mnuItem = new JMenuItem("Delete selected key");
        mnuItem.setActionCommand("delete");
        mnuItem.addActionListener(this);
        keys.add(mnuItem);

        mnuItem = new JMenuItem("Set as default key");
        mnuItem.setActionCommand("set_default");
        mnuItem.addActionListener(this);
        keys.add(mnuItem);

        JMenu tools = new JMenu("Tools");
        tools.setMnemonic('T');
        bar.add(tools);

        mnuItem = new JMenuItem("Change password");
        mnuItem.setActionCommand("changePassword");
        mnuItem.addActionListener(this);
        tools.add(mnuItem);

        mnuItem = new JMenuItem("Backup keystore");
        mnuItem.setActionCommand("backup");
        mnuItem.addActionListener(this);
        tools.add(mnuItem);

        mnuItem = new JMenuItem("Restore keystore");
        mnuItem.setActionCommand("restore");
        mnuItem.addActionListener(this);
        tools.add(mnuItem);

        JMenu help = new JMenu("Help");
        help.setMnemonic('H');
        bar.add(help);

        mnuItem = new JMenuItem("Help");
        mnuItem.setActionCommand("help");
        mnuItem.addActionListener(this);
        help.add(mnuItem);
        // The bar is installed only after every menu and item has been added to it.
        setJMenuBar(bar);
    }

    /**
     * Compares the command against each literal in turn with equals. A command that matches no
     * branch is ignored without any message.
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        final String actionCmd = e.getActionCommand();

        if (actionCmd.equals("changePassword"))
        {
            changeKeyStorePassword();
        }
        else if (actionCmd.equals("backup"))
        {
            backupKeystore();
        }
        else if (actionCmd.equals("restore"))
        {
            restoreKeystore();
        }
        else if (actionCmd.equals("import"))
        {
            importKey();
        }
        else if (actionCmd.equals("export"))
        {
            exportKey();
        }
        else if (actionCmd.equals("generate"))
        {
            generateKey();
        }
        else if (actionCmd.equals("delete"))
        {
            deleteKey();
        }
        else if (actionCmd.equals("exit"))
        {
            onClose();
        }
        else if (actionCmd.equals("set_default"))
        {
            // Only tab 0 has a case. On the other tabs "Set as default key" does nothing.
            switch (tabKeys.getSelectedIndex())
            {
            case 0: pnOwnKeys.setDefaultKey();
                    break;
            }
        }
        else if (actionCmd.equals("help"))
        {
            // The help page path is the process working directory followed by help\index.htm,
            // joined with backslash separators.
            final File dir = new File(System.getProperty("user.dir"));
            Utils.shellOpenFile(dir.toString() + "\\help\\index.htm");
        }
        else if (actionCmd.equals("export_and_send"))
        {
        	exportAndSend();
        }
    }

    /**
     * Public so that the key panels, which hold this dialog as their listener, can call it as well
     * as the menu.
     */
    public void exportAndSend()
    {        
    	final int idx = tabKeys.getSelectedIndex();
    	// The array index equals the tab index, so only tabs 0 and 1 can be mapped to a panel.
    	final KeyPanel []panels = { pnOwnKeys, pnOtherKeys };
        int result;
    	
        // Authorities (2), groups (3) and a missing selection (-1) get a warning instead of an
        // out-of-range array access.
        if (idx < 0 || idx > 1)
        {
            JOptionPane.showMessageDialog(this, "Operation not available for selected key.",
                    "Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }
    	
        final KeyRing keyRing = panels[idx].getSelectedKeySet();

        if (keyRing == null)
        {
            JOptionPane.showMessageDialog(this, "No key selected. Please select a key and try again.",
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Every array argument and the empty string passed to sendEmail carry nothing. Only the
        // body text and the final flag hold data.
        String []empty = new String[0];
        
        // The export goes into memory and becomes the body text of the message; 8192 is only the
        // initial buffer size, and it grows as needed. If exporting throws, the user is told and
        // no mail is created.
        final ByteArrayOutputStream bOut = new ByteArrayOutputStream(8192);
        try
        {
            keyRing.exportPGPKeyRing(bOut, null);
            // Closing a ByteArrayOutputStream has no effect on its content, so toByteArray below
            // still returns the full export.
            bOut.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Failed to export key.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // A non-zero return code counts as failure and is shown to the user. The body bytes are
        // decoded with the platform default charset.
        if (0 != (result = Native.sendEmail(empty, empty, empty, "", empty, new String(bOut.toByteArray()), true)))
        {
        	JOptionPane.showMessageDialog(this, "Failed to create e-mail. Error code: " + result,
                    "Error", JOptionPane.ERROR_MESSAGE);        	
        }
    }

    /**
     * Accepts tabs 0 to 2. On the groups tab, or with no tab selected, it returns silently with no
     * message, unlike exportAndSend.
     */
    private void exportKey()
    {
        final int idx = tabKeys.getSelectedIndex();
        final KeyPanel []panels = { pnOwnKeys, pnOtherKeys, pnAuthorities };

        if (idx < 0 || idx > 2)
        {
            return;
        }

        final KeyRing keyRing = panels[idx].getSelectedKeySet();

        if (keyRing == null)
        {
            JOptionPane.showMessageDialog(this, "No key selected. Please select a key and try again.",
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // ExportDialog does the rest of the work. This method does nothing after that dialog
        // returns.
        final ExportDialog dialog = new ExportDialog(keyRing, this);
        dialog.setVisible(true);
    }

    /**
     * The selected panel performs the removal and reports through its return value whether a key
     * was deleted. The groups tab falls to default and leaves bDeleted false.
     */
    private void deleteKey()
    {
        final int idx = tabKeys.getSelectedIndex();
        boolean bDeleted = false;

        switch (idx)
        {
            case 0: bDeleted = pnOwnKeys.deleteSelectedKey(); break;
            case 1: bDeleted = pnOtherKeys.deleteSelectedKey(); break;
            case 2: bDeleted = pnAuthorities.deleteSelectedKey(); break;
            default: break;
        }

        // The keystore is saved only when a key was actually removed, so a cancelled or empty
        // deletion writes nothing.
        if (bDeleted)
        {
            try
            {
                PGPKeyStore.getInstance().save();
            }
            catch (PGPKeyStoreException e)
            {
                e.printStackTrace();
                JOptionPane.showMessageDialog(this, "Failed to save keystore.",
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Reading wasKeyGenerated right after setVisible requires setVisible to block until
     * GenerateKeyDlg is closed.
     */
    private void generateKey()
    {
        final GenerateKeyDlg generateKeyDlg = new GenerateKeyDlg(this);
        generateKeyDlg.setVisible(true);

        // Saving happens only when a key was produced. A save failure is reported but does not
        // undo the generation result.
        if (generateKeyDlg.wasKeyGenerated())
        {
            try
            {
                PGPKeyStore.getInstance().save();
            }
            catch (PGPKeyStoreException e)
            {
                e.printStackTrace();
                JOptionPane.showMessageDialog(this, "Unable to save keystore.",
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void importKey()
    {
        final JFileChooser fileChooser = new JFileChooser();
        // The combined filter lists all ten extensions. It is preselected below, so every
        // supported file is visible by default.
        final String[] extensionsASCx = { "asc", "pgp", "gpg", "pkr", "skr", "p7b", "p12", "pfx", "cer", "pem" };
        final String[] extensionsASC = { "asc" };
        final String[] extensionsPGP = { "pgp" };
        final String[] extensionsGPG = { "gpg" };
        final String[] extensionsPubRing = { "pkr" };
        final String[] extensionsPrivRing = { "skr" };
        final String[] extensionsP7B = { "p7b" };
        final String[] extensionsP12 = { "p12" };
        final String[] extensionsPFX = { "pfx" };
        final String[] extensionsCER = { "cer" };
        final String[] extensionsPEM = { "pem" };

        // Without the all-files filter, only the listed key and certificate types are offered in
        // the file list.
        fileChooser.setAcceptAllFileFilterUsed(false);
        FileFilter keyFilter = FileFilterFactory.getFileFilter(extensionsASCx, "PGP key and certificate files", true);
        fileChooser.addChoosableFileFilter(keyFilter);
        fileChooser.addChoosableFileFilter(FileFilterFactory.getFileFilter(extensionsASC, "OpenPGP text key (.asc)", true));
        fileChooser.addChoosableFileFilter(FileFilterFactory.getFileFilter(extensionsPGP, "OpenPGP binary key (.pgp)", true));
        fileChooser.addChoosableFileFilter(FileFilterFactory.getFileFilter(extensionsGPG, "GnuPG key (.gpg)", true));
        fileChooser.addChoosableFileFilter(FileFilterFactory.getFileFilter(extensionsPubRing, "PGP public keyring (.pkr)", true));
        fileChooser.addChoosableFileFilter(FileFilterFactory.getFileFilter(extensionsPrivRing, "PGP private keyring (.skr)", true));
        fileChooser.addChoosableFileFilter(FileFilterFactory.getFileFilter(extensionsP7B, "PKCS #7 (.p7b)", true));
        fileChooser.addChoosableFileFilter(FileFilterFactory.getFileFilter(extensionsP12, "PKCS #12 (.p12)", true));
        fileChooser.addChoosableFileFilter(FileFilterFactory.getFileFilter(extensionsPFX, "Personal Information exchange (.pfx)", true));
        fileChooser.addChoosableFileFilter(FileFilterFactory.getFileFilter(extensionsCER, "Security certificate (.cer)", true));
        fileChooser.addChoosableFileFilter(FileFilterFactory.getFileFilter(extensionsPEM, "X.509 Certificate (.pem)", true));
        fileChooser.setFileFilter(keyFilter);
        fileChooser.setDialogTitle("Import");

        // Cancel and error leave the method without reading anything.
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            try
            {
                final File file = fileChooser.getSelectedFile();
                // Lower-casing makes the extension tests case-insensitive. For example,
                // "Backup.PKR" becomes "backup.pkr" and goes to readOpenPGPKeys.
                final String name = file.getName().toLowerCase();
                Vector<KeyRing> keysToImport;
                boolean bX509Certificates = false;

                // The reader is picked by extension rather than by the filter the user chose, so a
                // typed name is classified the same way.
                if (name.endsWith(".asc") || name.endsWith(".pgp")
                        || name.endsWith(".gpg") || name.endsWith(".skr") || name.endsWith(".pkr"))
                {
                    keysToImport = PGPKeyStore.readOpenPGPKeys(file);
                }
                else if (name.endsWith(".p7b") || name.endsWith(".cer") || name.endsWith(".pem"))
                {
                    keysToImport = PGPKeyStore.readPKCS7File(file);
                    bX509Certificates = true;
                }
                else if (name.endsWith(".p12") || name.endsWith(".pfx"))
                {
                    // This is the only reader that receives the dialog as an owner window.
                    keysToImport = PGPKeyStore.readPKCS12File(this, file);
                }
                else
                {
                    JOptionPane.showMessageDialog(this, "Nothing to import from selected file.",
                                "Import", JOptionPane.WARNING_MESSAGE);
                    return;
                }

                // A null dialog from createDialog ends the import with no message and no save.
                final ImportKeysDlg importKeys = ImportKeysDlg.createDialog(this, keysToImport, bX509Certificates);
                if (importKeys != null)
                {
                    importKeys.setVisible(true);

                    // Only a positive count saves. A count of exactly 0 shows "No keys were
                    // imported.", and any other value shows nothing.
                    final int noOfImportedKeys = importKeys.getNumberOfKeysImported();
                    if (noOfImportedKeys > 0)
                    {
                        JOptionPane.showMessageDialog(this, "Successfully imported "
                                    + importKeys.getNumberOfKeysImported() + (bX509Certificates ? " certificates." : " keys."),
                            "Import", JOptionPane.INFORMATION_MESSAGE);
                        // Save only if one or more entries were imported
                        PGPKeyStore.getInstance().save();
                    }
                    else if (noOfImportedKeys == 0)
                    {
                        JOptionPane.showMessageDialog(this, "No keys were imported.", "Import",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
            catch (PGPKeyStoreException e)
            {
                e.printStackTrace();
                JOptionPane.showMessageDialog(this, "Invalid key file.",
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                JOptionPane.showMessageDialog(this, "Unable to read from file.",
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Only .ks files are offered. Unlike backup, no extension is added to the chosen name.
     */
    private void restoreKeystore()
    {
        final JFileChooser fileChooser = new JFileChooser();
        final String[] extensions = { "ks" };

        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(FileFilterFactory.getFileFilter(extensions,
                "FileAssurity OpenPGP keystore files (*.ks)", true));
        fileChooser.setDialogTitle("Restore");

        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            try
            {
                // A false result from restore ends the method with no message. Only true or an
                // exception produces feedback.
                if (PGPKeyStore.restore(fileChooser.getSelectedFile()))
                {
                    JOptionPane.showMessageDialog(this, "Keystore restore from file \""
                            + fileChooser.getSelectedFile() + "\" succeeded.",
                        "Restore", JOptionPane.INFORMATION_MESSAGE);
                }
            }
            catch (PGPKeyStoreException e)
            {
                e.printStackTrace();
                JOptionPane.showMessageDialog(this, "Unable to save keystore.",
                    "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Picks a destination file and writes a copy of the keystore there, asking before overwriting
     * an existing file.
     */
    private void backupKeystore()
    {
        final JFileChooser fileChooser = new JFileChooser();
        final String[] extensions = { "ks" };

        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setDialogTitle("Backup");
        fileChooser.addChoosableFileFilter(FileFilterFactory.getFileFilter(extensions,
                "FileAssurity OpenPGP keystore files (*.ks)", true));

        if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            File destFile = fileChooser.getSelectedFile();
            // ".ks" is appended only when the name has no dot at all. For example, "mykeys"
            // becomes "mykeys.ks", while "mykeys.bak" is kept as typed.
            if (destFile.getName().lastIndexOf('.') == -1)
            {
                destFile = new File(destFile.toString() + ".ks");
            }

            // The existence check runs after the extension is added, so it tests the file that
            // will actually be written.
            if (destFile.exists())
            {
                final Object[] msg = { "File \""
                        + destFile + "\" already exists.", "Do you want to overwrite it?" };

                // Only an explicit "Yes" overwrites; "No" or closing the box cancels.
                if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, msg, "Backup", JOptionPane.YES_NO_OPTION))
                {
                    return;
                }
            }

            try
            {
                PGPKeyStore.backup(destFile);
                JOptionPane.showMessageDialog(this, "Keystore backup to file \""
                    + destFile + "\" succeeded.",
                    "Backup", JOptionPane.INFORMATION_MESSAGE);
            }
            catch (PGPKeyStoreException e)
            {
                e.printStackTrace();
                JOptionPane.showMessageDialog(this, "Keystore backup to file \""
                    + destFile + "\" failed.",
                    "Backup", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * A false result from changePassword ends the method silently. Only true or an exception is
     * reported.
     */
    private void changeKeyStorePassword()
    {
        try
        {
            if (PGPKeyStore.changePassword())
            {
                JOptionPane.showMessageDialog(this, "Keystore password changed.",
                        "Keystore manager", JOptionPane.INFORMATION_MESSAGE);
            }
        }
        catch (PGPKeyStoreException e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Unable to change keystore password.",
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Called by the keystore for each change while this dialog is registered. It redraws every
     * tab, not just the affected one.
     */
    @Override
    public void onKeystoreChanged()
    {
        refresh();
    }

    /**
     * Builds the dialog's form: toolbar and key tabs.
     */
    private void $$$setupUI$$$() {
        content = new JPanel();
        // Two rows in one column: the toolbar in row 0 and the tabbed pane in row 1.
        content.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JToolBar toolBar1 = new JToolBar();
        toolBar1.setFloatable(false);
        // The toolbar stretches horizontally but keeps a fixed vertical size, with a preferred
        // height of 20.
        content.add(toolBar1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 20), null));
        btnImport = new JButton();
        // Toolbar buttons cannot take focus, so clicking one leaves keyboard focus where it was
        // inside the tabs.
        btnImport.setFocusable(false);
        btnImport.setToolTipText("Import key file");
        // Each icon path must exist on the classpath. A missing resource makes getResource return
        // null, and the ImageIcon constructor then fails, which aborts construction.
        btnImport.setIcon(new ImageIcon(getClass().getResource("/images/32import.gif")));
        btnImport.setText("");
        btnImport.setActionCommand("import");
        btnImport.setFocusPainted(false);
        btnImport.putClientProperty("hideActionText", Boolean.FALSE);
        toolBar1.add(btnImport);
        btnExport = new JButton();
        btnExport.setFocusable(false);
        btnExport.setToolTipText("Export key to file");
        btnExport.setIcon(new ImageIcon(getClass().getResource("/images/32export.gif")));
        btnExport.setText("");
        btnExport.setActionCommand("export");
        btnExport.setFocusPainted(false);
        toolBar1.add(btnExport);
        toolBar1.add(new JToolBar.Separator());
        btnGenerate = new JButton();
        btnGenerate.setFocusable(false);
        btnGenerate.setToolTipText("Generate new key");
        btnGenerate.setIcon(new ImageIcon(getClass().getResource("/images/32generate.gif")));
        btnGenerate.setText("");
        btnGenerate.setActionCommand("generate");
        btnGenerate.setFocusPainted(false);
        toolBar1.add(btnGenerate);
        btnDelete = new JButton();
        btnDelete.setFocusable(false);
        btnDelete.setToolTipText("Delete selected key");
        btnDelete.setIcon(new ImageIcon(getClass().getResource("/images/32delete.gif")));
        btnDelete.setText("");
        btnDelete.setActionCommand("delete");
        btnDelete.setFocusPainted(false);
        toolBar1.add(btnDelete);
        toolBar1.add(new JToolBar.Separator());
        btnChangePassword = new JButton();
        btnChangePassword.setFocusable(false);
        btnChangePassword.setToolTipText("Change keystore password");
        btnChangePassword.setIcon(new ImageIcon(getClass().getResource("/images/32password.gif")));
        btnChangePassword.setText("");
        btnChangePassword.setActionCommand("changePassword");
        btnChangePassword.setFocusPainted(false);
        toolBar1.add(btnChangePassword);
        btnBackup = new JButton();
        btnBackup.setFocusable(false);
        btnBackup.setToolTipText("Backup keystore");
        btnBackup.setIcon(new ImageIcon(getClass().getResource("/images/32backup.gif")));
        btnBackup.setText("");
        btnBackup.setActionCommand("backup");
        btnBackup.setFocusPainted(false);
        toolBar1.add(btnBackup);
        btnRestore = new JButton();
        btnRestore.setFocusable(false);
        btnRestore.setToolTipText("Restore keystore");
        btnRestore.setIcon(new ImageIcon(getClass().getResource("/images/32restore.gif")));
        btnRestore.setText("");
        btnRestore.setActionCommand("restore");
        btnRestore.setFocusPainted(false);
        toolBar1.add(btnRestore);
        // The order of the addTab calls below sets the tab indexes that the key operations rely
        // on.
        tabKeys = new JTabbedPane();
        tabKeys.setFocusable(false);
        content.add(tabKeys, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(200, 200), null));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // Each KeyPanel sits alone in a one-cell wrapper panel that fills the whole tab.
        tabKeys.addTab("My Own Keys", new ImageIcon(getClass().getResource("/images/mykeys.gif")), panel1, "Keys you can use to sign and/or protect files");
        pnOwnKeys = new KeyPanel();
        panel1.add(pnOwnKeys.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        tabKeys.addTab("Other People's Keys", new ImageIcon(getClass().getResource("/images/one.gif")), panel2, "Keys belonging to other people");
        pnOtherKeys = new KeyPanel();
        panel2.add(pnOtherKeys.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        tabKeys.addTab("Authorities", new ImageIcon(getClass().getResource("/images/world_small.gif")), panel3, "Keys that are publicly trusted");
        pnAuthorities = new KeyPanel();
        panel3.add(pnAuthorities.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // The groups tab is index 3 and has no tooltip. No key operation in this dialog targets
        // it.
        tabKeys.addTab("Groups", new ImageIcon(getClass().getResource("/images/two.gif")), panel4, null);
        pnGroups = new GroupsPanel();
        // Unlike the key panels, the groups panel also asks to grow in both directions.
        panel4.add(pnGroups.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same panel that the constructor installs as the content pane.
        return content;
    }
}
