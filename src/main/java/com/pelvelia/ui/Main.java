/*
 * Main application window, built around a file-system tree, two key choosers, Protect and
 * Unprotect buttons and a card panel. The card panel shows one of three views: the tree alone, the
 * tree split beside a ProtectedFilePanel, or the secure text editor. Commands arrive as
 * '*'-separated strings from three sources: the startup argument, native open-file requests picked
 * up by a monitor thread after the window first appears, and the recent-file menu. Each command is
 * routed to the matching dialog or action. The recent-file and archive lists are read from the
 * serialized menu.ser file in the constructor and written back when the window closes. The static
 * fields mainWnd and options share this window and its Options dialog with other code.
 */
package com.pelvelia.ui;

import com.pelvelia.Launcher;
import com.pelvelia.Version;
import com.pelvelia.crypto.PGPReader;
import com.pelvelia.keystore.KeyRing;
import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.keystore.PGPKeyStoreException;
import com.pelvelia.start.Boot;
import com.pelvelia.ui.action.OpenAction;
import com.pelvelia.util.FileFilterFactory;
import com.pelvelia.util.Native;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * One instance is expected: the constructor stores itself in mainWnd. It receives button actions,
 * checkbox changes and compatibility events from the encrypt KeysChooser.
 */
public class Main extends JFrame implements ActionListener, TreeSelectionListener, ChangeListener,
        KeysChooser.PopupListener {

    /**
     * Set only while a ProtectedFilePanel is the right side of the split and the "main_split" card
     * applies; reset to null by removeSArchivePanel.
     */
    private ProtectedFilePanel sarchivePanel = null;
    /**
     * Assigned in the constructor before anything else runs, so other classes can reach the window
     * during the rest of construction.
     */
    public static Main mainWnd;
    private About about;
    /**
     * Static and shared: getOptions returns it, and it is replaced each time init runs.
     */
    private static Options options;

    private JSplitPane split;

    private JScrollPane mainScrollTree;
    private JScrollPane splitScrollTree;
    private FileSystemTree fst;
    private FaTreeMenu treeMenu;
    private ImageButton unprotectButton;
    private ImageButton protectButton;
    private KeysChooser signBut;
    private KeysChooser protectBut;
    private Splash swindow;

    /**
     * Paths in most-recent-first order, kept in step with the items of recentFileMenu; archive
     * entries loaded at startup are added here too.
     */
    private Vector<String> recentFileList;
    private Vector<String> recentArchiveList;
    JMenu recentFileMenu;
    private File menuFile;

    private JPanel mainPan;
    private CardLayout mainLayout;
    private JPanel topPan;
    private SecureEditor secEditor;

    /**
     * Card name ("main" or "main_split") to return to when the secure editor is hidden.
     */
    private String lastPanel;
    private boolean bProtectButState;
    private boolean bUnprotectButState;
    private String protectButTip, protectButTipD, unprotectButTip, unprotectButTipD;

    /**
     * Startup command, run once by the first processShowEvent and then cleared.
     */
    private static String runFile;
    /**
     * One-shot flag so only the first componentShown event runs the startup work.
     */
    private boolean bProcessShowEvent = true;
    /**
     * Native handles are taken during field initialization, before the constructor body runs.
     * hwndMain is refreshed when an "open" command shows the window, and the monitor thread reads
     * it on each wait.
     */
    private int hwndMain = Native.getHwnd(this);
    private int hwndHidden = Native.getHwnd(Launcher.hw);
    /**
     * Last popup reported through setCurrentPopup; its window is disposed when the frame is
     * iconified.
     */
    private JPopupMenu popupMenu;

    /**
     * Set by the "open_close" shell command.
     */
    public static boolean bExitOnClose = false;

    /**
     * The order of construction matters. The tree and recent menu must exist before init, because
     * setMenu builds menus around them. init must run before jbInit, because jbInit places the
     * secEditor and topPan that init fills.
     */
    public Main(Splash splash, String sFile) {
        mainWnd = this;
        swindow = splash;
        runFile = sFile;

        recentFileList = new Vector<String>();
        recentArchiveList = new Vector<String>();
        recentFileMenu = new JMenu("Re - open Secure File");
        menuFile = new File(Boot.PROGRAM_FILES_DIR, "menu.ser");

        topPan = new JPanel();
        mainPan = new JPanel();
        mainScrollTree = new JScrollPane();
        splitScrollTree = new JScrollPane();
        split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, splitScrollTree, new JPanel());
        split.setBorder(BorderFactory.createEmptyBorder());

        fst = new FileSystemTree();
        fst.addTreeSelectionListener(this);
        IconFactory icf = IconFactory.getInstance();
        setIconImage(icf.getImage("fa_logo16.gif"));

        setupRecentFileMenu();
        init();
        jbInit();

        // Centres the 680x600 window; on a 1920x1080 screen it is placed at x = 960 - 340 = 620
        // and y = 540 - 300 = 240.
        int width = getToolkit().getScreenSize().width;
        int height = getToolkit().getScreenSize().height;
        int w = 680;
        int h = 600;
        setBounds(width / 2 - w / 2, height / 2 - h / 2, w, h);

        // Whenever the frame regains focus, focus goes to the editor if its card is showing,
        // otherwise to the tree.
        addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                if (secEditor.isShowing()) {
                    secEditor.setEditorFocus();
                } else {
                    fst.requestFocus();
                }
            }
        });

        // Closing runs in two stages: windowClosing disposes the frame, which produces
        // windowClosed, where the state is saved and the JVM exits.
        addWindowListener(new WindowAdapter() {
            public void windowIconified(WindowEvent ev) {
                if (popupMenu != null) {
                    Window w = SwingUtilities.getWindowAncestor(popupMenu);
                    if (w != null) {
                        w.dispose();
                    }
                }
            }

            @Override
            public void windowClosing(WindowEvent event) {
                dispose();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                try {
                    // The two lists are written in the same order setupRecentFileMenu reads them
                    // back. Any write failure is ignored, and the exit still happens.
                    ObjectOutputStream objOut = new ObjectOutputStream(new FileOutputStream(menuFile));
                    objOut.writeObject(recentFileList);
                    objOut.writeObject(recentArchiveList);
                    objOut.close();
                } catch (Exception exc) {
                }
                // The key choosers persist their own selections before System.exit ends the
                // process.
                protectBut.save();
                signBut.save();
                System.exit(0);
            }
        });
    }

    public void setCurrentPopup(JPopupMenu popup) {
        popupMenu = popup;
    }

    /**
     * Showing the editor saves the enabled flags and tooltips of both buttons, then enables both
     * with text-specific tooltips and disables drag and drop. Hiding puts all of these back. The
     * restore runs only while the editor is showing, so a second hide call does not apply stale
     * saved values.
     */
    public void showSecureEditor(boolean bShow) {
        if (bShow) {
            // Remembers which tree card to return to: the split view when a protected file panel
            // is open.
            if (isUnprotectPanelShowing()) {
                lastPanel = "main_split";
            } else {
                lastPanel = "main";
            }
            bProtectButState = protectButton.isEnabled();
            bUnprotectButState = unprotectButton.isEnabled();
            protectButton.setEnabled(true);
            unprotectButton.setEnabled(true);
            protectButTip = protectButton.getEnabledTooltip();
            protectButTipD = protectButton.getDisabledTooltip();
            unprotectButTip = unprotectButton.getEnabledTooltip();
            unprotectButTipD = unprotectButton.getDisabledTooltip();
            protectButton.setEnabledTooltip("Protect text");
            unprotectButton.setEnabledTooltip("Unprotect text");
            protectButton.enableDragAndDrop(false);
            unprotectButton.enableDragAndDrop(false);
            secEditor.reset();
            mainLayout.show(mainPan, "secure_editor");
            options.checkArchive.setEnabled(false);
        } else {
            if (secEditor.isShowing()) {
                mainLayout.show(mainPan, lastPanel);
                // Free builds keep the archive checkbox disabled even after the editor closes.
                if (!Boot.isFreeVersion()) {
                    options.checkArchive.setEnabled(true);
                }
                protectButton.setEnabled(bProtectButState);
                unprotectButton.setEnabled(bUnprotectButState);
                protectButton.setEnabledTooltip(protectButTip);
                protectButton.setDisabledTooltip(protectButTipD);
                unprotectButton.setEnabledTooltip(unprotectButTip);
                unprotectButton.setDisabledTooltip(unprotectButTipD);
                protectButton.enableDragAndDrop(true);
                unprotectButton.enableDragAndDrop(true);
                fst.requestFocus();
            }
        }
    }

    /**
     * Creates the Options dialog, key choosers and secure editor, applies edition and key-store
     * policy limits, lays out the top toolbar, then builds the menus and title.
     */
    public void init() {
        // Options
        options = Options.getOptions(this, ModalDialog.STANDARD_MODAL);
        // The archive listener is registered before the free-edition changes below, so those
        // changes can reach stateChanged and save the options. The send listener is added only
        // after the lite restrictions.
        options.checkArchive.addChangeListener(this);
        if (Boot.isFreeVersion()) {
            options.checkArchive.setSelected(false);
            options.checkArchive.setEnabled(false);
            if (Boot.PROGRAM_TYPE == Boot.ProgramType.FAOPGP_LITE) {
                options.checkSend.setSelected(false);
                options.checkSend.setEnabled(false);
            }
        }

        options.checkSend.addChangeListener(this);
        // About Dialog
        about = new About(this);

        // Both choosers load their saved selections before the SecureEditor receives them. Only
        // the encrypt chooser reports popup events to this window.
        signBut = new KeysChooser(KeysChooser.KeyChooserType.SIGN);
        protectBut = new KeysChooser(KeysChooser.KeyChooserType.ENCRYPT);
        protectBut.setPopupListener(this);
        signBut.load();
        protectBut.load();

        secEditor = new SecureEditor(protectBut, signBut, false);

        // When the key-store policy switches are off, the matching chooser is cleared and
        // disabled. protect repeats the same checks for keys passed in directly.
        PGPKeyStore keyStore = PGPKeyStore.getInstance();
        if (!keyStore.getSwitch("Policy_UseEncryption")) {
            protectBut.resetSelection();
            protectBut.setEnabled(false);
        }
        if (!keyStore.getSwitch("Policy_UseSigning")) {
            signBut.resetSelection();
            signBut.setEnabled(false);
        }
        JPanel pn = new JPanel();
        pn.setLayout(new BoxLayout(pn, BoxLayout.X_AXIS));
        pn.add(protectBut);
        pn.add(signBut);

        //key choosers
        GridBagLayout gbPanel0 = new GridBagLayout();
        // Layout of topPan: column 0 holds the choosers and column 1 the Protect button, each
        // spanning two rows. Column 2 has the archive checkbox in row 0 and the send checkbox in
        // row 1. Column 3 holds the Unprotect button, spanning two rows.
        GridBagConstraints gbcPanel0 = new GridBagConstraints();
        gbcPanel0.insets = new Insets(0, 0, 0, 0);
        gbcPanel0.ipadx = 0;
        gbcPanel0.ipady = 0;
        topPan.setLayout(gbPanel0);
        gbcPanel0.gridx = 0;
        gbcPanel0.gridy = 0;
        gbcPanel0.gridwidth = 1;
        gbcPanel0.gridheight = 2;
        gbcPanel0.fill = GridBagConstraints.NONE;
        gbcPanel0.weightx = 0;
        gbcPanel0.weighty = 0;
        gbcPanel0.anchor = GridBagConstraints.NORTH;
        gbPanel0.setConstraints(pn, gbcPanel0);
        topPan.add(pn);

        //protect button
        protectButton = new ImageButton(ImageButton.PROTECT);
        protectButton.setActionCommand("protect");
        protectButton.addActionListener(this);
        protectButton.setImage(IconFactory.getInstance().getImage("sign_globe.gif"));

        gbcPanel0.gridx = 1;
        gbcPanel0.gridy = 0;
        gbcPanel0.gridwidth = 1;
        gbcPanel0.gridheight = 2;
        gbcPanel0.fill = GridBagConstraints.NONE;
        gbcPanel0.weightx = 0;
        gbcPanel0.weighty = 0;
        gbcPanel0.anchor = GridBagConstraints.CENTER;
        gbPanel0.setConstraints(protectButton, gbcPanel0);
        topPan.add(protectButton);

        // setConstraints keeps a copy of the constraints, but this one object is reused. Each
        // value set here carries over to the next component unless it is reset.
        gbcPanel0.gridx = 2;
        gbcPanel0.gridy = 0;
        gbcPanel0.gridwidth = 1;
        gbcPanel0.gridheight = 1;
        gbcPanel0.fill = GridBagConstraints.NONE;
        gbcPanel0.weightx = 0;
        gbcPanel0.weighty = 0;
        // The top inset of 15 set for the archive checkbox is cleared for the send checkbox, which
        // gets a bottom inset instead; that bottom inset is cleared before the Unprotect button.
        gbcPanel0.insets.top = 15;
        gbcPanel0.anchor = GridBagConstraints.WEST;
        gbPanel0.setConstraints(options.checkArchive, gbcPanel0);
        topPan.add(options.checkArchive);

        gbcPanel0.gridx = 2;
        gbcPanel0.gridy = 1;
        gbcPanel0.gridwidth = 1;
        gbcPanel0.gridheight = 1;
        gbcPanel0.fill = GridBagConstraints.NONE;
        gbcPanel0.weightx = 0;
        gbcPanel0.weighty = 0;
        gbcPanel0.insets.top = 0;
        gbcPanel0.insets.bottom = 15;
        gbcPanel0.anchor = GridBagConstraints.WEST;
        gbPanel0.setConstraints(options.checkSend, gbcPanel0);
        topPan.add(options.checkSend);

        //unprotect button
        unprotectButton = new ImageButton(ImageButton.UNPROTECT);
        unprotectButton.setActionCommand("unprotect");
        unprotectButton.addActionListener(this);
        // Unprotect starts disabled; unprotectFilesImpl enables it when a protected file panel is
        // opened.
        unprotectButton.setEnabled(false);
        unprotectButton.setImage(IconFactory.getInstance().getImage("verify_globe.gif"));

        gbcPanel0.gridx = 3;
        gbcPanel0.gridy = 0;
        gbcPanel0.gridwidth = 1;
        gbcPanel0.gridheight = 2;
        gbcPanel0.fill = GridBagConstraints.NONE;
        gbcPanel0.weightx = 0;
        gbcPanel0.weighty = 0;
        gbcPanel0.insets.bottom = 0;
        gbcPanel0.anchor = GridBagConstraints.CENTER;
        gbPanel0.setConstraints(unprotectButton, gbcPanel0);
        topPan.add(unprotectButton);

        // The first time the frame becomes visible, processShowEvent hides the splash and starts
        // command processing.
        addComponentListener(new ComponentAdapter() {

            public void componentShown(ComponentEvent event) {
                processShowEvent();
            }
        });

        setMenu();
        setTitle(Boot.title);
    }

    /**
     * Only the first call does any work. It hides and disposes the splash and runs the startup
     * command on a new thread. It then starts a second thread that waits for that command to
     * finish before handling native open-file requests. Both threads call executeShellCommand
     * outside the event thread.
     */
    public void processShowEvent() {
        if (!bProcessShowEvent) {
            return;
        }

        bProcessShowEvent = false;
        fst.requestFocus();

        if (swindow != null) {
            swindow.toBack();
            swindow.setVisible(false);
            swindow.dispose();
            swindow = null;
        }
        Thread t = new Thread() {
            public void run() {
                executeShellCommand(runFile);
                runFile = null;
            }
        };
        t.start();

        // start a thread to monitor open file requests, once the first request is done; the
        // caller, which may be the event thread, does not wait for it
        Thread openFileMonitor = new Thread() {
            // Joining first keeps the startup command and later requests from running at the same
            // time.
            public void run() {
                try {
                    t.join();
                } catch (Exception e) {
                }
                while (true) {
                    // Blocks until a request arrives; a null result ends the loop and the thread.
                    String s = Native.waitForOpenFileRequest(hwndMain, hwndHidden);
                    if (s == null) {
                        return;
                    }
                    executeShellCommand(s);
                }
            }
        };
        openFileMonitor.start();
    }

    /**
     * Loads the two serialized vectors in the order windowClosed writes them. Paths whose files no
     * longer exist are skipped. Missing archive entries are also removed from recentArchiveList,
     * and existing ones are added to the menu. Any read or cast failure stops loading silently and
     * keeps whatever was added so far.
     */
    private void setupRecentFileMenu() {
        if (menuFile.exists()) {
            ObjectInputStream objIn = null;
            try {
                objIn = new ObjectInputStream(new FileInputStream(menuFile));
                Vector<String> savedFileList = (Vector) objIn.readObject();
                // Oldest first: addToRecentFileMenu puts each entry on top of recentFileList and
                // the menu.
                for (int i = savedFileList.size() - 1; i >= 0; i--) {
                    String strFilePath = savedFileList.get(i);
                    File file = new File(strFilePath);
                    if (file.exists()) {
                        addToRecentFileMenu(strFilePath);
                    }
                }
                recentArchiveList = (Vector) objIn.readObject();
                Iterator<String> it = recentArchiveList.iterator();
                while (it.hasNext()) {
                    String strFilePath = it.next();
                    File file = new File(strFilePath);
                    if (file.exists()) {
                        addToRecentFileMenu(strFilePath);
                    } else {
                        it.remove();
                    }
                }
            } catch (Exception exc) {
            } finally {
                if (objIn != null) {
                    try {
                        objIn.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Registers the three cards: "main_split", "main" and "secure_editor". The tree starts inside
     * mainScrollTree, and the "main" card is shown.
     */
    private void jbInit() {
        mainLayout = new CardLayout();
        mainPan.setLayout(mainLayout);

        mainPan.add(split, "main_split");

        // The tree lives in exactly one of the two scroll panes at a time; switchTree moves it
        // when the split view opens or closes.
        mainScrollTree.getViewport().add(fst);
        mainPan.add(mainScrollTree, "main");
        mainPan.add(secEditor, "secure_editor");

        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p.setBorder(BorderFactory.createEmptyBorder());
        p.add(topPan);

        Container c = getContentPane();
        c.add(p, BorderLayout.NORTH);
        c.add(mainPan, BorderLayout.CENTER);

        mainLayout.show(mainPan, "main");
    }


    /**
     * Keeps at most 20 entries, newest first. When the menu is full, the last item is dropped from
     * both the menu and the list. A path already present is removed and reinserted at index 0, so
     * opening C:\a.txt again moves it to the top instead of duplicating it.
     */
    public void addToRecentFileMenu(String text) {
        final int RECENT_MENU_SIZE = 20;

        if (recentFileMenu.getItemCount() == RECENT_MENU_SIZE) {
            recentFileMenu.remove(recentFileMenu.getItemCount() - 1);
            recentFileList.remove(recentFileList.lastElement());
        }
        // The action is flagged as a file, so MenuAction keeps the full path for opening while
        // shortening the stored name for paths over 80 characters.
        MenuAction menuaction = new MenuAction(text, ProActions.getIcon(), true);
        if (recentFileList.contains(text)) {
            recentFileList.remove(text);
            removeMenuItem(recentFileMenu, text);
        }
        recentFileMenu.insert(menuaction, 0);
        recentFileList.add(0, text);
    }

    /**
     * Removes the path from both lists and its menu item, so it is dropped from menu.ser on the
     * next save.
     */
    public void removeFromRecentFileMenu(String text) {
        recentArchiveList.remove(text);
        recentFileList.remove(text);
        removeMenuItem(recentFileMenu, text);
    }

    /**
     * Removes the first item whose action command matches the end of text. Commands longer than 70
     * characters first lose their first 4 characters, so a 75-character command matches on its
     * last 71 characters.
     */
    private void removeMenuItem(JMenu menu, String text) {
        int n = menu.getItemCount();
        for (int i = 0; i < n; i++) {
            String s = menu.getItem(i).getActionCommand();
            if (s.length() > 70) {
                s = s.substring(4, s.length());
            }
            if (text.endsWith(s)) {
                menu.remove(i);
                break;
            }
        }
    }

    /**
     * The label of each MenuAction is also the command that MenuAction.actionPerformed dispatches
     * on, so renaming a label changes its behaviour.
     */
    protected void setMenu() {
        MenuAction menuaction;

        IconFactory iconFactory = IconFactory.getInstance();

        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic('F');
        // FaTreeMenu receives the File menu before the separator, recent submenu and Exit item are
        // appended, and it also supplies a separate action menu for the bar.
        treeMenu = new FaTreeMenu(fst, fileMenu);
        fileMenu.addSeparator();
        fileMenu.add(recentFileMenu);
        fileMenu.addSeparator();
        menuaction = new MenuAction("Exit", null, false);
        fileMenu.add(menuaction);
        menuBar.add(fileMenu);
        menuBar.add(treeMenu.getActionmenu());

        JMenu securityMenu = new JMenu("Security");
        securityMenu.setMnemonic('S');
        menuaction = new MenuAction("Default Settings", iconFactory.getIcon("Properties16.gif"), false);
        securityMenu.add(menuaction);
        menuaction = new MenuAction("Key Management", iconFactory.getIcon("16man.gif"), false);
        securityMenu.add(menuaction);
        menuBar.add(securityMenu);

        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic('H');
        menuaction = new MenuAction("Help", iconFactory.getIcon("Help16.gif"), false);
        helpMenu.add(menuaction);
        menuaction = new MenuAction("Support", iconFactory.getIcon("WebComponent16.gif"), false);
        helpMenu.add(menuaction);
        menuaction = new MenuAction("About", iconFactory.getIcon("About16.gif"), false);
        helpMenu.add(menuaction);
        menuBar.add(helpMenu);

        setJMenuBar(menuBar);
    }

    /**
     * Each button acts only while it is enabled. Protect sends text to the open editor, or
     * protects the tree selection with the keys chosen in the choosers. Unprotect works on the
     * editor text, or extracts from the open protected file panel.
     */
    public void actionPerformed(ActionEvent event) {
        String action = event.getActionCommand();
        if (action.equals("protect") && protectButton.isEnabled()) {
            if (isEditorOpened()) {
                secEditor.protectText();
            } else {
                // Passing null for the files and the key lists makes protect take them from the
                // tree and the choosers. The note is empty, and the summary is shown.
                protect(this, null, options.checkSend.isSelected(), "", false, true, options.isSaveAs(), null, null);
            }
        } else if (action.equals("unprotect") && unprotectButton.isEnabled()) {
            if (isEditorOpened()) {
                secEditor.unprotectText();
            } else if (sarchivePanel != null) {
                sarchivePanel.extract();
            }
        }
    }

    /**
     * Does nothing unless the split has a right component. It then detaches that component, clears
     * sarchivePanel if it was a ProtectedFilePanel, moves the tree back to the full-width card and
     * disables Unprotect.
     */
    public void removeSArchivePanel() {
        if (split.getRightComponent() != null) {
            Component component = split.getRightComponent();
            split.remove(component);
            if (component instanceof ProtectedFilePanel) {
                sarchivePanel.setVisible(false);
                sarchivePanel = null;
            }
            switchTree(splitScrollTree, mainScrollTree);
            mainLayout.show(mainPan, "main");
            fst.requestFocus();
            unprotectButton.setEnabled(false);
        }
    }

    public KeysChooser getEncryptFor() {
        return protectBut;
    }

    public KeysChooser getSignAs() {
        return signBut;
    }

    /**
     * Checks run in a fixed order: edition limits, a selection, key selection, policy switches,
     * archive target and files, and only then is the Protector dialog opened. When protectFor is
     * null, the keys come from the choosers, and only the first selected signing key is used.
     * owner must be a JDialog or a JFrame, because it is cast to one of them.
     */
    public void protect(Component owner, File[] files, boolean bSendFiles, String message, boolean bAddToArchive, boolean bShowSummary,
                        boolean bSaveAs, Vector<KeyRing> protectFor, KeyRing signAs) {
        File archive = null;

        if (Boot.PROGRAM_TYPE == Boot.ProgramType.FAOPGP_READER) {
            JOptionPane.showMessageDialog(owner, "Signing and Protection features are disabled in FileAssurity OpenPGP Reader", Version.NAME, JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (Boot.PROGRAM_TYPE == Boot.ProgramType.FAOPGP_LITE && (bAddToArchive || options.checkArchive.isSelected())) {
            JOptionPane.showMessageDialog(owner, "Secure archives feature is disabled in FileAssurity OpenPGP Lite", Version.NAME, JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Stops early when nothing can be protected and no files were passed in; files from a
        // caller bypass the tree check.
        if (!treeMenu.canProtect() && files == null) {
            JOptionPane.showMessageDialog(owner, "Please select files and/or folders and try again.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        KeyRing signKey = null;
        Vector<KeyRing> encryptKeys;

        if (protectFor == null) {
            encryptKeys = protectBut.getSelectedKeyRings();
            Vector<KeyRing> s = signBut.getSelectedKeyRings();
            if (s.size() != 0) {
                signKey = s.get(0);
            }
        } else {
            encryptKeys = protectFor;
            signKey = signAs;
        }

        PGPKeyStore kstore = PGPKeyStore.getInstance();
        boolean bUseEnc = kstore.getSwitch("Policy_UseEncryption");
        boolean bUseSign = kstore.getSwitch("Policy_UseSigning");

        // Messages go from most to least specific. With encryption disallowed, one recipient and
        // no signer, the first check fails on signKey and the second one reports encryption.
        if (!bUseEnc && !bUseSign && encryptKeys != null && encryptKeys.size() > 0 && signKey != null) {
            JOptionPane.showMessageDialog(owner, "You aren't allowed to use encryption and signing.", "Policy", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (!bUseEnc && encryptKeys != null && encryptKeys.size() > 0) {
            JOptionPane.showMessageDialog(owner, "You aren't allowed to use encryption.", "Policy", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (!bUseSign && signKey != null) {
            JOptionPane.showMessageDialog(owner, "You aren't allowed to use signing.", "Policy", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Adding to an open archive writes into a temporary file and suppresses the summary.
        // Otherwise, when the archive option is set, the user picks a zip, and cancelling the
        // chooser aborts protect.
        if (bAddToArchive) {
            try {
                archive = File.createTempFile("FAOPGP", null);
                bShowSummary = false;
            } catch (IOException e) {
                JOptionPane.showMessageDialog(owner, "Failed to create temporary file. Operation aborded.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        } else if (options.checkArchive.isSelected()) {
            JFileChooser jfc = new JFileChooser();
            String[] ext = new String[]{"zip"};
            jfc.setFileFilter(FileFilterFactory.getFileFilter(ext, "Zip archives (*.zip)", true));
            jfc.setDialogType(JFileChooser.SAVE_DIALOG);
            jfc.setDialogTitle("Add protected files to archive");

            if (jfc.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            archive = jfc.getSelectedFile();
            if (archive != null) {
                // The extension test is case-insensitive: "backup" becomes "backup.zip", while
                // "Data.ZIP" is kept as is.
                String name = archive.toString().toLowerCase();
                if (!name.endsWith(".zip")) {
                    archive = new File(archive.toString() + ".zip");
                }
            }
        }

        if (files == null) {
            files = fst.getSelectedFiles();
            if (files == null) {
                JOptionPane.showMessageDialog(owner, "No files selected!");
                return;
            }
        }

        Component c = split.getRightComponent();
        ProtectedFilePanel fp = null;
        // The current panel is handed to the Protector only when updating an archive.
        if (bAddToArchive && c != null && (c instanceof ProtectedFilePanel)) {
            fp = (ProtectedFilePanel) c;
        }

        Protector protector;
        if (owner instanceof JDialog) {
            protector = new Protector((JDialog) owner, files, signKey, encryptKeys, bSendFiles, archive, fp);
        } else {
            protector = new Protector((JFrame) owner, files, signKey, encryptKeys, bSendFiles, archive, fp);
        }

        protector.setShowSummary(bShowSummary);
        protector.setNote(message);
        protector.setSaveAs(bSaveAs);
        protector.setLocationRelativeTo(this);
        // The lines after this read the dialog's results, which relies on setVisible returning
        // only after the Protector has closed.
        protector.setVisible(true);

        // Merges the temporary archive into the panel's archive file, together with the entries
        // the Protector marked for deletion. On success, the panel model is reloaded under a wait
        // cursor.
        if (bAddToArchive && !protector.wasCancelled() && c != null && (c instanceof ProtectedFilePanel)) {
            String archiveName = archive.toString();
            Thread.yield();
            ProtectedFilePanel pfp = (ProtectedFilePanel) c;
            final UpdateArchive ua = new UpdateArchive(this, pfp.getArchiveFilePath(),
                    protector.toDeleteFromArchive(), archiveName);
            if (ua.wasOk()) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                Thread.yield();
                pfp.updateModel();
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    public FileSystemTree getFileTree() {
        return fst;
    }

    public boolean isUnprotectPanelShowing() {
        Component component = split.getRightComponent();
        return component != null && (component instanceof ProtectedFilePanel);
    }

    public boolean isEditorOpened() {
        return secEditor.isShowing();
    }

    public boolean isArchiveOpened() {
        Component component = split.getRightComponent();
        return component != null && (component instanceof ProtectedFilePanel)
                && ((ProtectedFilePanel) component).isArchive();
    }

    public void showKeyManager() {
        KeyStoreManagerDlg keyManager = new KeyStoreManagerDlg(this);
        keyManager.setBounds(getBounds());
        keyManager.setVisible(true);
    }

    /**
     * True when any window owned by target is a modal Dialog that is currently visible.
     */
    public boolean isLocked(JFrame target) {
        Window[] ownedWnds = target.getOwnedWindows();
        for (Window ownedWnd : ownedWnds) {
            if (ownedWnd instanceof Dialog) {
                Dialog dlg = (Dialog) ownedWnd;
                if (dlg.isModal() && dlg.isVisible()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns the remaining tokens into File objects in order, skipping empty tokens.
     */
    public static Vector<File> buildFileList(StringTokenizer st) {
        Vector<File> v = new Vector<File>();
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            if (s.length() == 0) {
                continue;
            }
            v.add(new File(s));
        }
        return v;
    }

    /**
     * A command is "owner*command*args…", optionally wrapped in double quotes; for example,
     * "0*open*C:\docs\a.pgp*" opens a.pgp. If a modal dialog is up on this frame or on
     * Launcher.hw, that window is brought forward and the command is dropped. A missing owner or
     * command token ends in the NoSuchElementException handler.
     */
    private void executeShellCommand(String cmd) {
        if (cmd == null) {
            return;
        }
        if (isLocked(this)) {
            Native.setForegroundWindow(getTitle());
            return;
        }
        if (isLocked(Launcher.hw)) {
            Native.setForegroundWindow(Launcher.hw.getTitle());
            return;
        }

        validate();
        int n = cmd.length();
        // Strips one leading character and one trailing character when the first one is a quote.
        if (n > 0 && cmd.charAt(0) == '"') {
            cmd = cmd.substring(1, n - 1);
        }

        try {
            StringTokenizer st = new StringTokenizer(cmd, "*");
            String ownerWndId = st.nextToken();
            String cmdId = st.nextToken();
            // Shows the window if it is hidden and then selects the path in the tree. Only
            // non-directories are also opened through OpenAction. A missing or empty file token
            // ends the command silently.
            if (cmdId.equals("open") || cmdId.equals("open_close")) {
                if (cmdId.equals("open_close")) {
                    bExitOnClose = true;
                }
                if (!isVisible()) {
                    setVisible(true);
                    toFront();
                    // The handle is refreshed after showing the window, because the monitor thread
                    // passes hwndMain on each wait.
                    hwndMain = Native.getHwnd(this);
                }
                String sFile;
                try {
                    sFile = st.nextToken();
                } catch (Exception e) {
                    return;
                }
                if (sFile.length() == 0) {
                    return;
                }
                File f = new File(sFile);
                if (f.exists()) {
                    fst.selectPath(f.toString());
                    if (!f.isDirectory()) {
                        new OpenAction(fst).actionPerformed(new ActionEvent(this, 0, "open"));
                    }
                    return;
                }
                JOptionPane.showMessageDialog(this, "File \"" + sFile + "\" can not be found", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            } else if (cmdId.equals("wipe")) {
                // The tokens after "wipe" are the files. This branch does not return, but none of
                // the later command names match "wipe".
                Vector<File> v = buildFileList(st);
                File[] files = new File[v.size()];
                v.copyInto(files);
                WipeBox wb = new WipeBox(Launcher.hw, files, ModalDialog.SIMULATE_MODAL);
                wb.setSize(560, 260);
                wb.setLocationRelativeTo(this);
                wb.setVisible(true);
                restoreShellWindow(ownerWndId);
            } else if (cmdId.equals("unprotect")) {
                // ShellUnprotect reads its own arguments from the remaining tokens. Afterwards,
                // focus returns to the window named by the owner id.
                new ShellUnprotect(st);
                restoreShellWindow(ownerWndId);
                return;
            }
            // The protect command variants map to 0, 1 and 2 for ShellProtect; -1 means the
            // command is not a protect variant.
            int nProtectCmd = -1;
            if (cmdId.equals("protect")) {
                nProtectCmd = 0;
            } else if (cmdId.equals("protect_send")) {
                nProtectCmd = 1;
            } else if (cmdId.equals("protect_send_note")) {
                nProtectCmd = 2;
            }
            if (nProtectCmd >= 0) {
                ShellProtect sp = new ShellProtect(Launcher.hw, st, nProtectCmd);
                sp.setVisible(true);
                restoreShellWindow(ownerWndId);
                return;
            } else if (cmdId.equals("key_manager")) {
                KeyStoreManagerDlg keyManager = new KeyStoreManagerDlg(this);
                keyManager.setSize(680, 580);
                keyManager.setLocationRelativeTo(Launcher.hw);
                keyManager.setVisible(true);
                restoreShellWindow(ownerWndId);
                return;
            } else if (cmdId.equals("default_settings")) {
                Options opt = new Options(Launcher.hw, ModalDialog.SIMULATE_MODAL);
                opt.setLocationRelativeTo(Launcher.hw);
                opt.setVisible(true);
                Options.updateSettings();
                restoreShellWindow(ownerWndId);
                return;
            } else if (cmdId.equals("secure_text_editor")) {
                ShellSecureTextEditor se = new ShellSecureTextEditor();
                se.setVisible(true);
                restoreShellWindow(ownerWndId);
                return;
            } else if (cmdId.equals("logoff")) {
                dispose();
                return;
            }
        } catch (NoSuchElementException nse) {
            nse.printStackTrace();
        }
    }

    /**
     * The owner id must be a decimal window number; anything else is printed and focus is not
     * changed.
     */
    private void restoreShellWindow(String wndId) {
        try {
            int ownerWnd = Integer.parseInt(wndId);
            Native.setForegroundWindow(ownerWnd);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
    }

    /**
     * Wraps the work in a wait cursor on both the tree and the frame; the cursors are reset only
     * after unprotectFilesImpl returns.
     */
    public void unprotectFiles(File[] files) {
        fst.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        unprotectFilesImpl(files, 0);
        fst.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Decides from the extension of files[pos]. Certificate and PKCS#12 files go to key import. A
     * lone .pgp, .gpg, .asc, .pkr or .skr file that parses as a key is imported. A .pgp, .gpg,
     * .asc or .zip file otherwise opens the split view with a ProtectedFilePanel. Any previously
     * open panel is closed first.
     */
    private void unprotectFilesImpl(File[] files, int pos) {
        if (isUnprotectPanelShowing()) {
            removeSArchivePanel();
        }

        // Also returns for a null entry at pos, after any open panel has been closed.
        if (files == null || files[pos] == null) {
            return;
        }
        Vector<KeyRing> importKeys = null;
        boolean x509Certificates = false;
        try {
            String strFile = files[pos].toString().toLowerCase();
            if (strFile.endsWith(".p7b") || strFile.endsWith(".cer") || strFile.endsWith(".pem")) {
                importKeys = PGPKeyStore.readPKCS7File(files[pos]);
                x509Certificates = true;
            } else if (strFile.endsWith(".p12") || strFile.endsWith(".pfx")) {
                importKeys = PGPKeyStore.readPKCS12File(this, files[pos]);
            }

            // The key store is saved only when at least one key or certificate was actually
            // imported.
            if (importKeys != null) {   // keys read from .p12/.pfx or X509 certificates
                ImportKeysDlg importKeysDlg = ImportKeysDlg.createDialog(this, importKeys, x509Certificates);
                if (importKeysDlg != null) {
                    importKeysDlg.setVisible(true);
                    int keysImported = importKeysDlg.getNumberOfKeysImported();
                    if (keysImported > 0) {
                        JOptionPane.showMessageDialog(this,
                                "Successfully imported " + importKeysDlg.getNumberOfKeysImported() + (x509Certificates ? " certificates." : " keys."),
                                "Import", JOptionPane.INFORMATION_MESSAGE);
                        PGPKeyStore.getInstance().save();

                    }
                }
                return;
            }

            // bKey marks formats that may hold keys and bKnownFile marks formats the panel can
            // open. A .pkr or .skr file is only tried as a key and is never opened in the panel. A
            // .sig file is rejected through the IOException handler below.
            boolean bKey = false;
            boolean bKnownFile = false;
            if (strFile.endsWith(".pgp") || strFile.endsWith(".gpg")) {
                bKey = true;
                bKnownFile = true;
            } else if (strFile.endsWith(".asc")) {
                bKey = true;
                bKnownFile = true;
            } else if (strFile.endsWith(".pkr")) {
                bKey = true;
            } else if (strFile.endsWith(".skr")) {
                bKey = true;
            } else if (strFile.endsWith(".zip")) {
                bKnownFile = true;
            } else if (strFile.endsWith(".sig")) {
                throw new IOException("Unknown file format.");
            }

            // Key detection is tried only when a single file was given; with several files, a key
            // file goes straight to the panel check.
            if (files.length == 1 && bKey) {  // try to read the key
                try {
                    PGPReader pgpReader = new PGPReader(new FileInputStream(files[pos]), files[pos].toString(), false);
                    pgpReader.close();
                    if (pgpReader.getSecurityInfo().isKey()) {
                        importKeys = PGPKeyStore.readOpenPGPKeys(files[pos]);
                        ImportKeysDlg importKeysDlg = ImportKeysDlg.createDialog(this, importKeys, false);
                        if (importKeysDlg != null) {
                            importKeysDlg.setVisible(true);
                            int keysImported = importKeysDlg.getNumberOfKeysImported();
                            if (keysImported > 0) {
                                JOptionPane.showMessageDialog(this,
                                        "Successfully imported " + importKeysDlg.getNumberOfKeysImported() + " keys.",
                                        "Import", JOptionPane.INFORMATION_MESSAGE);
                                PGPKeyStore.getInstance().save();
                            }
                        }
                        return;
                    }
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(this, "Failed to read file \"" + files[pos] + "\". Error: " + e.getMessage());
                    return;
                }
            }

            if (bKnownFile) {
                // The panel receives only the files from pos onward; for example, pos 2 of 5 files
                // leaves 3.
                if (pos > 0) {
                    File[] origFiles = files;
                    files = new File[files.length - pos];
                    System.arraycopy(origFiles, pos, files, 0, files.length);
                }


                try {
                    sarchivePanel = new ProtectedFilePanel(files, false);
                } catch (ProtectedFilePanel.NoFilesFound e) {
                    JOptionPane.showMessageDialog(this, "Could not find any protected files.", Version.NAME, JOptionPane.INFORMATION_MESSAGE);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // The panel is placed on the split while hidden, with the frame width and a height
                // of 400 as its preferred size.
                if (sarchivePanel != null) {
                    sarchivePanel.setVisible(false);
                    int i = getBounds().width;
                    sarchivePanel.setPreferredSize(new Dimension(i, 400));
                    split.setRightComponent(sarchivePanel);
                    sarchivePanel.setVisible(true);
                }

                unprotectButton.setEnabled(true);
                switchTree(mainScrollTree, splitScrollTree);
                // Places the divider 50 pixels left of the centre; with a 680-pixel frame, that is
                // 290.
                split.setDividerLocation(getSize().width / 2 - 50);
                mainLayout.show(mainPan, "main_split");
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Failed to read key from file \"" + files[pos] + "\". Error: " + e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        } catch (PGPKeyStoreException spke) {
            JOptionPane.showMessageDialog(this, "Failed to import key from file \"" + files[pos] + "\" Error: " + spke.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Moves the single tree between scroll panes and carries over the scroll position, so the view
     * does not jump.
     */
    private void switchTree(JScrollPane src, JScrollPane dest) {
        JViewport vp = src.getViewport();
        Point crtPos = vp.getViewPosition();

        vp.remove(fst);
        vp = dest.getViewport();
        vp.add(fst);
        vp.setViewPosition(crtPos);
    }

    public static Options getOptions() {
        return options;
    }

    public void run(String target) {
        new Run(target).start();
    }

    public void valueChanged(TreeSelectionEvent e) {
    }

    /**
     * Any change of the archive or send checkbox saves the options immediately.
     */
    public void stateChanged(ChangeEvent e) {
        Object src = e.getSource();
        if (src == options.checkArchive || src == options.checkSend) {
            options.save(true);
        }
    }

    /**
     * Before the encrypt chooser's popup appears, it takes the protect compatibility mode from the
     * options.
     */
    public void popupVisible() {
        System.out.println("Show popup ... compatibility is " + options.isProtectCompat());
        protectBut.setCompatibilityMode(options.isProtectCompat());
    }

    /**
     * Saves only when the value differs from the stored one.
     */
    public void protectCompatChanged(boolean selected) {
        if (options.isProtectCompat() != selected) {
            System.out.println("Compatibility set to: " + selected);
            options.setProtectCompat(selected);
            options.save(false);
        }
    }


    /**
     * One action class serves both the fixed menu commands and the recent-file entries; entries
     * that do not match a fixed command open fileName.
     */
    public class MenuAction extends AbstractAction {
        String name;
        boolean isFile = false;
        private String fileName;


        public MenuAction(String text, Icon icon, boolean isFile) {
            super(text, icon);
            name = text;
            this.isFile = isFile;
            fileName = text;

            // For file entries, name keeps "..." plus the last 80 characters; for a 100-character
            // path, that drops the first 20. fileName always keeps the full path.
            if (isFile) {
                int i = fileName.length();
                if (i > 80) {
                    name = "..." + name.substring(i - 80, i);
                }
            }
        }

        public void actionPerformed(ActionEvent event) {
            String command = event.getActionCommand();
            // Falls back to the stored name when the event carries no command.
            if (command == null) {
                command = name;
            }
            if (command.equals("Key Management")) {
                showKeyManager();
            } else if (command.equals("Default Settings")) {
                options.setLocationRelativeTo(Main.this);
                options.load();
                options.setVisible(true);
            } else if (command.equals("Exit")) {
                dispose();
            } else if (command.equals("About")) {
                about.setLocationRelativeTo(Main.this);
                about.setVisible(true);
            } else if (command.equals("Help")) {
                // The help page is looked up under the parent of the working directory, in its
                // help folder.
                File file = new File(System.getProperty("user.dir")).getParentFile();
                run(file.toString() + "\\help\\index.htm");
            } else if (command.equals("Support")) {
                run("mailto:support@helpdesk.example?subject=FileAssurity%20OpenPGP%20Support");
            } else {
                // A recent entry whose file is gone is reported and removed from the menu and both
                // lists. An existing file is opened through the same "open" command format that
                // executeShellCommand parses.
                File f = new File(fileName);
                if (!f.exists()) {
                    JOptionPane.showMessageDialog(Main.this, "File \"" + f.getName() + "\" does not exist.", "Error", JOptionPane.ERROR_MESSAGE);
                    removeFromRecentFileMenu(f.toString());
                } else {
                    StringBuilder cmd = new StringBuilder();
                    cmd.append("0*open*");
                    cmd.append(fileName);
                    cmd.append('*');

                    executeShellCommand(cmd.toString());
                }
            }
        }
    }

    /**
     * Launches the target on a separate thread through rundll32 and url.dll's FileProtocolHandler,
     * which opens it with its associated handler; failures are only printed.
     */
    public static class Run extends Thread {
        private String s;

        public void run() {
            try {
                Runtime.getRuntime().exec(new String[] {"rundll32.exe", "url.dll,FileProtocolHandler", s});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public Run(String target) {
            s = target;
        }
    }
}
