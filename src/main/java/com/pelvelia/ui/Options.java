/*
 * Shows a modal Swing dialog for the default destination folders and file-handling flags of the
 * protect and unprotect operations, and persists them with Java serialization to options.ser under
 * Boot.PROGRAM_FILES_DIR. getOptions hands out one shared instance, whose constructor builds the
 * panels in init and then calls load, so the widgets hold the stored values before anyone reads
 * them. OK runs save, which validates the folder choices and then saveSettings; Cancel and the
 * window close button reload the file instead, dropping any edits. saveSettings writes fields in a
 * fixed order that load must read back in the same order, and fields added later are appended so
 * that shorter files still load.
 */
package com.pelvelia.ui;

import com.pelvelia.start.Boot;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Options extends ModalDialog implements ActionListener, ChangeListener {

	/**
	 * Sentinel value stored in protectFolder or unprotectFolder when "Same as source" is chosen;
	 * it is matched with equals in load and isProtectToSameFolder.
	 */
	public static String ORIGINAL_FOLDER = "Source";
	public static String NO_FOLDER = "No folder selected";

	/**
	 * Created in init but never added to the layout; their state only travels through saveSettings
	 * and load and is reached by other code through these public fields.
	 */
	public JCheckBox checkArchive;
	public JCheckBox checkSend;

	/**
	 * Holds either ORIGINAL_FOLDER or the folder text taken from the dialog; save sets it before
	 * it validates, so a rejected path stays here until the file is reloaded.
	 */
	private String protectFolder;
	private String unprotectFolder;

	private JRadioButton btnSourceProtect;
	private JRadioButton btnFolderProtect;
	private JRadioButton btnSourceUnprotect;
	private JRadioButton btnFolderUnprotect;

	/**
	 * Options file read by load and overwritten whole by saveSettings; its layout is defined only
	 * by the order of the writes and reads.
	 */
	private File stateFile = new File(Boot.PROGRAM_FILES_DIR, "options.ser");

	private JCheckBox chkOverwriteUnprot;
	private JTextField txtDestinationUnprot;
	private JButton btnBrowseUnprotect;
	private JCheckBox chkOverwriteProt;
	private JCheckBox chkASCOutput;
	private JCheckBox chkRemoveUnprot;
	private JCheckBox chkRemoveProt;
	private JTextField txtDestinationProt;
	private JButton btnBrowseProtect;
	private JCheckBox chkSaveAs;
	private JCheckBox chkProtectCompat;
	
	private static Options options = null;

	/**
	 * Public directory strings that the dialog never displays; other code sets them and they are
	 * persisted with the rest of the settings.
	 */
	public String importKeysDir;
	public String exportKeysDir;

	public String cmdInputFilesDir;
	public String cmdDestDir;
	public String cmdLogDir;
	public String cmdLastLogFile;
	public boolean bScriptEditorWR;
	public String cmdLastScriptDir;
	public String cmdLastSaveDir;

	private JPanel uploadURLPanel; 
	private JButton btnEdit; 
	private JTextField txtUploadURL; 

	/**
	 * Returns the shared Options dialog, creating it on first use. A new
	 * frame is used as parent if frame is null.
	 * 
	 * @param frame
	 * @param modalType
	 * @return
	 */
	public static Options getOptions(JFrame frame, int modalType) {
		// A fresh parent frame is built on every call with null, even when the shared dialog
		// already exists and the frame goes unused.
		if (frame == null) {
			frame = new JFrame();
			frame.setIconImage(IconFactory.getInstance().getImage(
					"fa_logo16.gif"));
		}

		// Only the first call's frame and modalType take effect: a first call with window A
		// creates a dialog owned by A, and a later call passing window B gets that same dialog
		// back.
		if (options == null)
			options = new Options(frame, modalType);

		return options;
	}

	/**
	 * Returns the shared Options dialog, creating it with the main window as
	 * parent on first use.
	 * 
	 * @param modalType
	 * @return
	 */
	public static Options getOptions(int modalType) {
		// Same singleton as the two-argument overload, but on first use Main.mainWnd becomes the
		// owner.
		if (options == null)
			options = new Options(Main.mainWnd, modalType);

		return options;
	}

	/**
	 * Tells the options object to refresh its setting from the options file.
	 */
	public static void updateSettings() {
		// Does nothing until the dialog has been created, since there are no widgets to refresh
		// yet.
		if (options != null)
			options.load();
	}

	/**
	 * The constructor
	 * 
	 * @param frame
	 * @param modalType
	 */
	public Options(JFrame frame, int modalType) {
		// A public constructor, so a direct new Options makes a separate instance that the static
		// getOptions methods do not track.
		super(frame, "Default settings", modalType);
		init();
	}

	private JPanel buildUnprotectOptsPanel() {
		JPanel unprotectOpts = new JPanel();

		// Add title border
		unprotectOpts.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder(BorderFactory.createEtchedBorder(),
						"Unprotect options"), BorderFactory.createEmptyBorder(
				8, 8, 8, 8)));

		// Makes the two destination radio buttons mutually exclusive; their ChangeEvents drive the
		// text field and Browse button through stateChanged.
		ButtonGroup grUnprotect = new ButtonGroup();
		GridBagLayout gbLayout = new GridBagLayout();
		// One constraints object is reused for every cell, so each field that differs from the
		// previous cell, insets included, must be set again before each setConstraints call.
		GridBagConstraints gbConstraints = new GridBagConstraints();

		unprotectOpts.setLayout(gbLayout);

		// Label
		JLabel label = new JLabel();
		label.setIcon(IconFactory.getInstance()
				.getIcon("decrypt-small-2.gif"));
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 0;
		gbConstraints.gridwidth = 1;
		// The icon spans all five rows of column 0, so the label, both radio buttons, the folder
		// row and the checkbox panel stack beside it in columns 1 and 2.
		gbConstraints.gridheight = 5;
		gbConstraints.fill = GridBagConstraints.NONE;
		gbConstraints.weightx = 0;
		gbConstraints.weighty = 0;
		// Leaves a gap between the icon and the content column; it is reset to 0 for the next cell
		// because the constraints are shared.
		gbConstraints.insets.right = 8;
		gbConstraints.anchor = GridBagConstraints.NORTH;
		gbLayout.setConstraints(label, gbConstraints);
		unprotectOpts.add(label);

		// Destination label
		label = new JLabel("Destination folder of unprotected files:");
		gbConstraints.gridx = 1;
		gbConstraints.gridy = 0;
		gbConstraints.gridwidth = 2;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.weightx = 1.0;
		gbConstraints.weighty = 0;
		gbConstraints.insets.right = 0;
		gbConstraints.anchor = GridBagConstraints.WEST;
		gbLayout.setConstraints(label, gbConstraints);
		unprotectOpts.add(label);

		// Destination radio buttons
		btnSourceUnprotect = new JRadioButton("Same as source");
		btnSourceUnprotect.addChangeListener(this);
		grUnprotect.add(btnSourceUnprotect);
		gbConstraints.gridx = 1;
		gbConstraints.gridy = 1;
		gbConstraints.gridwidth = 2;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.weightx = 1.0;
		gbConstraints.weighty = 0;
		gbConstraints.anchor = GridBagConstraints.WEST;
		gbLayout.setConstraints(btnSourceUnprotect, gbConstraints);
		unprotectOpts.add(btnSourceUnprotect);

		btnFolderUnprotect = new JRadioButton("Folder");
		btnFolderUnprotect.addChangeListener(this);
		grUnprotect.add(btnFolderUnprotect);
		gbConstraints.gridx = 1;
		gbConstraints.gridy = 2;
		gbConstraints.gridwidth = 2;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.weightx = 1.0;
		gbConstraints.weighty = 0;
		gbConstraints.anchor = GridBagConstraints.WEST;
		gbLayout.setConstraints(btnFolderUnprotect, gbConstraints);
		unprotectOpts.add(btnFolderUnprotect);

		// Destinaton text field and Browse button
		txtDestinationUnprot = new JTextField();
		gbConstraints.gridx = 1;
		gbConstraints.gridy = 3;
		gbConstraints.gridwidth = 1;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.weightx = 1;
		gbConstraints.weighty = 0;
		// Indents the text field under the radio buttons; the Browse button then drops this to 5
		// and the checkbox panel to 0.
		gbConstraints.insets.left = 20;
		gbConstraints.anchor = GridBagConstraints.WEST;
		gbLayout.setConstraints(txtDestinationUnprot, gbConstraints);
		unprotectOpts.add(txtDestinationUnprot);

		btnBrowseUnprotect = new JButton("Browse");
		// This action command is how actionPerformed tells this button apart from the protect-side
		// Browse button.
		btnBrowseUnprotect.setActionCommand("browse_unprotect");
		btnBrowseUnprotect.addActionListener(this);
		gbConstraints.gridx = 2;
		gbConstraints.gridy = 3;
		gbConstraints.gridwidth = 1;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.NONE;
		gbConstraints.weightx = 0;
		gbConstraints.weighty = 0;
		gbConstraints.insets.left = 5;
		gbConstraints.anchor = GridBagConstraints.WEST;
		gbLayout.setConstraints(btnBrowseUnprotect, gbConstraints);
		unprotectOpts.add(btnBrowseUnprotect);

		JPanel unprotSW = buildUnprotectSWPanel();
		gbConstraints.gridx = 1;
		gbConstraints.gridy = 4;
		gbConstraints.gridwidth = 2;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.BOTH;
		gbConstraints.weightx = 1;
		gbConstraints.weighty = 0;
		gbConstraints.insets.left = 0;
		// Only the checkbox panel gets a top inset, which separates it from the folder row above.
		gbConstraints.insets.top = 8;
		gbConstraints.anchor = GridBagConstraints.NORTH;
		gbLayout.setConstraints(unprotSW, gbConstraints);
		unprotectOpts.add(unprotSW);

		return unprotectOpts;
	}

	private JPanel buildProtectOptsPanel() {
		IconFactory fact = IconFactory.getInstance();
		JPanel protectOpts = new JPanel();

		// Add title border
		protectOpts.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder(BorderFactory.createEtchedBorder(),
						"Protect options"), BorderFactory.createEmptyBorder(8,
				8, 8, 8)));

		ButtonGroup grProtect = new ButtonGroup();
		GridBagLayout gbLayout = new GridBagLayout();
		GridBagConstraints gbConstraints = new GridBagConstraints();

		protectOpts.setLayout(gbLayout);

		// Label
		JLabel label = new JLabel();
		label.setIcon(fact.getIcon("encrypt-small-2.gif"));
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 0;
		gbConstraints.gridwidth = 1;
		// Same grid as the unprotect panel: the icon in column 0 spans five rows, with the options
		// in columns 1 and 2.
		gbConstraints.gridheight = 5;
		gbConstraints.fill = GridBagConstraints.NONE;
		gbConstraints.weightx = 0;
		gbConstraints.weighty = 0;
		gbConstraints.insets.right = 8;
		gbConstraints.anchor = GridBagConstraints.NORTH;
		gbLayout.setConstraints(label, gbConstraints);
		protectOpts.add(label);

		// Destination label
		label = new JLabel("Destination folder of protected files:");
		gbConstraints.gridx = 1;
		gbConstraints.gridy = 0;
		gbConstraints.gridwidth = 2;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.weightx = 1.0;
		gbConstraints.weighty = 0;
		gbConstraints.insets.right = 0;
		gbConstraints.anchor = GridBagConstraints.WEST;
		gbLayout.setConstraints(label, gbConstraints);
		protectOpts.add(label);

		// Destination radio buttons
		btnSourceProtect = new JRadioButton("Same as source");
		// Registering the dialog on both buttons of the pair lets stateChanged react whichever one
		// changes, including selections made by load.
		btnSourceProtect.addChangeListener(this);
		grProtect.add(btnSourceProtect);
		gbConstraints.gridx = 1;
		gbConstraints.gridy = 1;
		gbConstraints.gridwidth = 2;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.weightx = 1.0;
		gbConstraints.weighty = 0;
		gbConstraints.anchor = GridBagConstraints.WEST;
		gbLayout.setConstraints(btnSourceProtect, gbConstraints);
		protectOpts.add(btnSourceProtect);

		btnFolderProtect = new JRadioButton("Folder");
		btnFolderProtect.addChangeListener(this);
		grProtect.add(btnFolderProtect);
		gbConstraints.gridx = 1;
		gbConstraints.gridy = 2;
		gbConstraints.gridwidth = 2;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.weightx = 1.0;
		gbConstraints.weighty = 0;
		gbConstraints.anchor = GridBagConstraints.WEST;
		gbLayout.setConstraints(btnFolderProtect, gbConstraints);
		protectOpts.add(btnFolderProtect);

		// Destinaton text field and Browse button
		txtDestinationProt = new JTextField();
		gbConstraints.gridx = 1;
		gbConstraints.gridy = 3;
		gbConstraints.gridwidth = 1;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.weightx = 1;
		gbConstraints.weighty = 0;
		// Indents the destination field under the radio buttons; the Browse button that follows
		// resets the left inset to 5.
		gbConstraints.insets.left = 20;
		gbConstraints.anchor = GridBagConstraints.WEST;
		gbLayout.setConstraints(txtDestinationProt, gbConstraints);
		protectOpts.add(txtDestinationProt);

		btnBrowseProtect = new JButton("Browse");
		// Matched in actionPerformed to fill txtDestinationProt with the folder the user picks.
		btnBrowseProtect.setActionCommand("browse_protect");
		btnBrowseProtect.addActionListener(this);
		gbConstraints.gridx = 2;
		gbConstraints.gridy = 3;
		gbConstraints.gridwidth = 1;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.NONE;
		gbConstraints.weightx = 0;
		gbConstraints.weighty = 0;
		gbConstraints.insets.left = 5;
		gbConstraints.anchor = GridBagConstraints.EAST;
		gbLayout.setConstraints(btnBrowseProtect, gbConstraints);
		protectOpts.add(btnBrowseProtect);

		JPanel protectSW = buildProtectSwPanel();
		gbConstraints.gridx = 1;
		gbConstraints.gridy = 4;
		gbConstraints.gridwidth = 2;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.BOTH;
		gbConstraints.weightx = 1;
		gbConstraints.weighty = 0;
		gbConstraints.insets.left = 0;
		gbConstraints.insets.top = 8;
		gbConstraints.anchor = GridBagConstraints.NORTH;
		gbLayout.setConstraints(protectSW, gbConstraints);
		protectOpts.add(protectSW);

		return protectOpts;
	}

	/**
	 * Builds a small grid of protect flags: the remove and overwrite boxes sit side by side in row
	 * 0, and three full-width rows follow below.
	 */
	private JPanel buildProtectSwPanel() {
		JPanel protectSw = new JPanel();
		GridBagLayout gbLayout = new GridBagLayout();
		GridBagConstraints gbConstraints = new GridBagConstraints();

		protectSw.setLayout(gbLayout);

		// Read through isWipeFiles and persisted as the sixth value written by saveSettings.
		chkRemoveProt = new JCheckBox("Remove original files");
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 0;
		gbConstraints.gridwidth = 1;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.weightx = 1;
		gbConstraints.weighty = 0;
		gbConstraints.anchor = GridBagConstraints.WEST;
		gbLayout.setConstraints(chkRemoveProt, gbConstraints);
		protectSw.add(chkRemoveProt);

		chkOverwriteProt = new JCheckBox("Overwrite existing files");
		gbConstraints.gridx = 1;
		gbConstraints.gridy = 0;
		gbConstraints.gridwidth = 1;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.weightx = 1;
		gbConstraints.weighty = 0;
		gbConstraints.anchor = GridBagConstraints.WEST;
		gbLayout.setConstraints(chkOverwriteProt, gbConstraints);
		protectSw.add(chkOverwriteProt);

		// Read through isASCOutput; load restores it inside the nested try, so files that end
		// before this flag leave its current state unchanged.
		chkASCOutput = new JCheckBox(
				"Save encrypted and/or signed files as text (.asc files)");
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 1;
		gbConstraints.gridwidth = 2;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.weightx = 1;
		gbConstraints.weighty = 0;
		gbConstraints.anchor = GridBagConstraints.WEST;
		gbLayout.setConstraints(chkASCOutput, gbConstraints);
		protectSw.add(chkASCOutput);

		chkSaveAs = new JCheckBox("Always prompt me for filename");
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 2;
		gbConstraints.gridwidth = 2;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.weightx = 1;
		gbConstraints.weighty = 0;
		gbConstraints.anchor = GridBagConstraints.WEST;
		gbLayout.setConstraints(chkSaveAs, gbConstraints);
		protectSw.add(chkSaveAs);

		// Read and written through isProtectCompat and setProtectCompat; other code can change it
		// without the dialog being shown.
		chkProtectCompat = new JCheckBox(
				"Compatibility with PGP version 5 and 6");
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 3;
		gbConstraints.gridwidth = 2;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.weightx = 1;
		gbConstraints.weighty = 0;
		gbConstraints.anchor = GridBagConstraints.WEST;
		gbLayout.setConstraints(chkProtectCompat, gbConstraints);
		protectSw.add(chkProtectCompat);

		return protectSw;
	}

	/**
	 * Builds the unprotect flags as two side-by-side checkboxes in a single row.
	 */
	private JPanel buildUnprotectSWPanel() {
		JPanel unprotectSw = new JPanel();
		GridBagLayout gbLayout = new GridBagLayout();
		GridBagConstraints gbConstraints = new GridBagConstraints();

		unprotectSw.setLayout(gbLayout);

		// Read through isWipeUnprotFiles and persisted right after chkRemoveProt.
		chkRemoveUnprot = new JCheckBox("Remove original files");

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 0;
		gbConstraints.gridwidth = 1;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.weightx = 1;
		gbConstraints.weighty = 0;
		gbConstraints.anchor = GridBagConstraints.WEST;
		gbLayout.setConstraints(chkRemoveUnprot, gbConstraints);
		unprotectSw.add(chkRemoveUnprot);

		chkOverwriteUnprot = new JCheckBox("Overwrite existing files");

		gbConstraints.gridx = 1;
		gbConstraints.gridy = 0;
		gbConstraints.gridwidth = 1;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.weightx = 1;
		gbConstraints.weighty = 0;
		gbConstraints.anchor = GridBagConstraints.WEST;
		gbLayout.setConstraints(chkOverwriteUnprot, gbConstraints);
		unprotectSw.add(chkOverwriteUnprot);

		return unprotectSw;
	}

	/**
	 * Builds the whole dialog and must run before load, because load writes into every checkbox,
	 * radio button and text field created here.
	 */
	private void init() {
		checkArchive = new JCheckBox("Archive");
		checkSend = new JCheckBox("E-mail");
		JPanel content = new JPanel();
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		GridBagLayout gbLayout = new GridBagLayout();
		GridBagConstraints gbConstraints = new GridBagConstraints();
		content.setLayout(gbLayout);

		// The protect and unprotect panels both take weighty 1, so they share any extra vertical
		// space equally.
		JPanel protectOpts = buildProtectOptsPanel();
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 0;
		gbConstraints.gridwidth = 1;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.BOTH;
		gbConstraints.weightx = 1;
		gbConstraints.weighty = 1;
		gbConstraints.anchor = GridBagConstraints.WEST;
		gbLayout.setConstraints(protectOpts, gbConstraints);
		content.add(protectOpts);

		JPanel unprotectOpts = buildUnprotectOptsPanel();
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 1;
		gbConstraints.gridwidth = 1;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.BOTH;
		gbConstraints.weightx = 1;
		gbConstraints.weighty = 1;
		// This top inset stays set for the button row, which then raises it to 8.
		gbConstraints.insets.top = 5;
		gbConstraints.anchor = GridBagConstraints.WEST;
		gbLayout.setConstraints(unprotectOpts, gbConstraints);
		content.add(unprotectOpts);

		JPanel btns = new JPanel(new GridLayout(1, 2, 8, 0));
		// No action command is set, so the command defaults to the button text and actionPerformed
		// matches the literal "OK" and "Cancel".
		JButton button = new JButton("OK");
		button.addActionListener(this);
		btns.add(button);
		button = new JButton("Cancel");
		button.addActionListener(this);
		btns.add(button);
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 2;
		gbConstraints.gridwidth = 1;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.NONE;
		gbConstraints.weightx = 0;
		gbConstraints.weighty = 0;
		gbConstraints.insets.top = 8;
		gbConstraints.anchor = GridBagConstraints.CENTER;
		gbLayout.setConstraints(btns, gbConstraints);
		content.add(btns);

		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(content, BorderLayout.CENTER);

		// The frame is not hidden automatically, so the listener below decides what closing does.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// Closing the window discards unsaved changes, like Cancel
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Reloading from the file before hiding means edits made since the last save are
				// lost, the same as pressing Cancel.
				load();
				setVisible(false);
			}
		});

		// Fixed size and not resizable, so the layout weights only share out space inside this
		// fixed area.
		setSize(450, 435);
		setResizable(false);
		// Fills the widgets from the file or, when it cannot be read, writes defaults; the radio
		// button selections it makes fire stateChanged, which sets the initial enabled state of
		// the folder fields.
		load();
	}

	// -----------------------------------------------------------------------
	public boolean isASCOutput() {
		// Each of these getters reads the live widget state, not the saved file, so while the
		// dialog is open callers see edits that have not yet been confirmed with OK.
		return chkASCOutput.isSelected();
	}

	public boolean isOverWriteFilesOnUnprotect() {
		return chkOverwriteUnprot.isSelected();
	}

	public boolean isOverWriteFilesOnProtect() {
		return chkOverwriteProt.isSelected();
	}

	/**
	 * Reflects the protect-side "Remove original files" checkbox; the unprotect counterpart is
	 * isWipeUnprotFiles.
	 */
	public boolean isWipeFiles() {
		return chkRemoveProt.isSelected();
	}

	public boolean isSaveAs() {
		return chkSaveAs.isSelected();
	}

	public boolean isProtectCompat() {
		return chkProtectCompat.isSelected();
	}

	public void setProtectCompat(boolean b) {
		chkProtectCompat.setSelected(b);
	}

	public boolean isWipeUnprotFiles() {
		return chkRemoveUnprot.isSelected();
	}

	public boolean isProtectToSameFolder() {
		// load always leaves protectFolder non-null, because a null read throws at its equals
		// check and the outer catch then puts ORIGINAL_FOLDER in its place.
		return protectFolder.equals(ORIGINAL_FOLDER);
	}

	/**
	 * Returns either ORIGINAL_FOLDER or a path exactly as typed, which may be relative; callers
	 * must check for the sentinel themselves.
	 */
	public String getUnprotectFolder() {
		return unprotectFolder;
	}

	public String getProtectFolder() {
		return protectFolder;
	}

	// ---------------------------------------------------------------------------------------------
	/**
	 * Stores the dialog settings to the options file.
	 * 
	 * @param bSilent
	 *            if true, no validation messages are shown
	 * @return false if a validation or save error was reported
	 */
	public boolean save(boolean bSilent) {
		try {
			// If neither protect radio button is selected, protectFolder keeps its previous value,
			// whereas the unprotect side below falls through to the text field.
			if (btnSourceProtect.isSelected()) {
				protectFolder = ORIGINAL_FOLDER;
			} else if (btnFolderProtect.isSelected()) {
				protectFolder = txtDestinationProt.getText();

				// The check only runs when bSilent is false; a silent save stores and writes an
				// empty string unchanged.
				if (protectFolder.length() == 0 && !bSilent) {
					JOptionPane
							.showMessageDialog(this,
									"Destination folder of protected files is missing.",
									"Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}

				File f = new File(protectFolder);
				// The path is made absolute only for the isDirectory test, so a relative path is
				// checked against the working directory, but the text as typed is what gets
				// stored.
				f = f.getAbsoluteFile();

				// For example, a destination "C:\missing" that does not exist shows this error,
				// returns false, writes nothing, and actionPerformed keeps the dialog open.
				if (!f.isDirectory() && !bSilent) {
					JOptionPane
							.showMessageDialog(this,
									"Destination folder of protected files is invalid.",
									"Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}

			// Unlike the protect side, any state other than "Same as source" reads the text field,
			// so the unprotect folder is always set from one branch or the other.
			if (btnSourceUnprotect.isSelected()) {
				unprotectFolder = ORIGINAL_FOLDER;
			} else {
				unprotectFolder = txtDestinationUnprot.getText();

				if (unprotectFolder.length() == 0 && !bSilent) {
					JOptionPane
							.showMessageDialog(
									this,
									"Destination folder of unprotected files is missing.",
									"Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}

				File f = new File(unprotectFolder);
				f = f.getAbsoluteFile();

				if (!f.isDirectory() && !bSilent) {
					JOptionPane
							.showMessageDialog(
									this,
									"Destination folder of unprotected files is invalid.",
									"Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
			// Runs only after both folders have passed validation, or when bSilent skipped the
			// checks.
			saveSettings();
		}

		catch (Exception e) {
			// Only a reported failure returns false; with bSilent set, the exception goes
			// unreported and execution reaches return true.
			if (!bSilent) {
				JOptionPane.showMessageDialog(this,
						"Failed to save your settings.", "Error",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}

	private void saveSettings() throws IOException {
		// FileOutputStream replaces any existing options.ser, so the file holds exactly what is
		// written below.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
				stateFile));

		out.writeObject(protectFolder);
		out.writeObject(unprotectFolder);
		// placeholder flag, skipped on load
		out.writeBoolean(true);
		// From here on, the order of writes must match the order of reads in load exactly; new
		// values belong at the end so that older, shorter files still load through load's inner
		// catch.
		out.writeBoolean(chkOverwriteProt.isSelected());
		out.writeBoolean(chkOverwriteUnprot.isSelected());
		out.writeBoolean(chkRemoveProt.isSelected());
		out.writeBoolean(chkRemoveUnprot.isSelected());
		out.writeBoolean(chkASCOutput.isSelected());
		out.writeBoolean(checkArchive.isSelected());
		out.writeBoolean(checkSend.isSelected());
		out.writeObject(importKeysDir);
		out.writeObject(exportKeysDir);
		out.writeBoolean(chkSaveAs.isSelected());
		out.writeBoolean(chkProtectCompat.isSelected());
		out.writeObject(cmdInputFilesDir);
		out.writeObject(cmdDestDir);
		out.writeObject(cmdLogDir);
		out.writeObject(cmdLastLogFile);
		out.writeBoolean(bScriptEditorWR);
		out.writeObject(cmdLastScriptDir);
		out.writeObject(cmdLastSaveDir);

		out.close();
	}

	// ---------------------------------------------------------------------------------------------
	/**
	 * Restores the dialog settings from the options file, writing default
	 * settings if the file cannot be read.
	 */
	public void load() {
		try {
			// A missing or unreadable file, or a failure in any of the first reads, lands in the
			// outer catch and resets both folders to their defaults.
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(
					stateFile));

			protectFolder = (String) in.readObject();
			unprotectFolder = (String) in.readObject();

			// Selecting a radio button fires stateChanged, which enables or disables the matching
			// text field and Browse button. When the sentinel is found, the text field keeps
			// whatever it last contained.
			if (protectFolder.equals(ORIGINAL_FOLDER)) {
				btnSourceProtect.setSelected(true);
			} else {
				btnFolderProtect.setSelected(true);
				txtDestinationProt.setText(protectFolder);
			}
			if (unprotectFolder.equals(ORIGINAL_FOLDER)) {
				btnSourceUnprotect.setSelected(true);
			} else {
				btnFolderUnprotect.setSelected(true);
				txtDestinationUnprot.setText(unprotectFolder);
			}
			// placeholder flag
			in.readBoolean();
			chkOverwriteProt.setSelected(in.readBoolean());
			chkOverwriteUnprot.setSelected(in.readBoolean());
			chkRemoveProt.setSelected(in.readBoolean());
			chkRemoveUnprot.setSelected(in.readBoolean());

			// Values after the four remove and overwrite flags are read in their own try, so a
			// file that ends early keeps everything read so far; any field after the failure point
			// holds its value from before the load.
			try {
				chkASCOutput.setSelected(in.readBoolean());
				boolean bSel = in.readBoolean();

				// When Boot.isFreeVersion() returns true, the archive flag is always shown as
				// cleared, whatever the file holds; that cleared state is what the next save
				// writes.
				if (Boot.isFreeVersion())
					bSel = false;

				checkArchive.setSelected(bSel);

				checkSend.setSelected(in.readBoolean());
				importKeysDir = (String) in.readObject();
				exportKeysDir = (String) in.readObject();
				chkSaveAs.setSelected(in.readBoolean());
				chkProtectCompat.setSelected(in.readBoolean());
				cmdInputFilesDir = (String) in.readObject();
				cmdDestDir = (String) in.readObject();
				cmdLogDir = (String) in.readObject();
				cmdLastLogFile = (String) in.readObject();
				bScriptEditorWR = in.readBoolean();
				cmdLastScriptDir = (String) in.readObject();
				cmdLastSaveDir = (String) in.readObject();
			} catch (Exception e) {
				// older version of options file
			}
			in.close();
		}

		catch (Exception e) {
			// Only the two folder choices are reset here; the checkboxes and public fields keep
			// their current values and are written as-is by saveSettings to regenerate the file.
			protectFolder = ORIGINAL_FOLDER;
			btnSourceProtect.setSelected(true);
			unprotectFolder = ORIGINAL_FOLDER;
			btnSourceUnprotect.setSelected(true);
			try {
				saveSettings();
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(this,
						"Failed to generate default settings.", "Error",
						JOptionPane.ERROR_MESSAGE);

				// If even the default file cannot be written, the whole process ends with exit
				// status -6 right after the message.
				System.exit(-6);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	/**
	 * Lets the user pick a folder.
	 * 
	 * @return the selected folder, or null if cancelled
	 */
	public String browse() {
		// A new chooser is made on every call, so it does not remember the last folder picked and
		// starts from its default directory.
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (fc.showDialog(this, "Select") == JFileChooser.APPROVE_OPTION)
			return fc.getSelectedFile().toString();
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equals("OK")) {
			// The dialog stays open when validation fails, so the user can correct the folder
			// shown in the error message.
			if (save(false)) {
				setVisible(false);
			}
		}
		else if (cmd.equals("Cancel")) {
			// Throws away unsaved edits by re-reading the file, which also brings the radio
			// buttons and checkboxes back to their stored states.
			load();
			setVisible(false);
		} else if (cmd.equals("browse_protect")) {
			String path = browse();
			// A cancelled chooser returns null and leaves the typed folder unchanged.
			if (path != null)
				txtDestinationProt.setText(path);
		} else if (cmd.equals("browse_unprotect")) {
			String path = browse();
			if (path != null)
				txtDestinationUnprot.setText(path);
		}
	}

	// ---------------------------------------------------------------------------------------------
	public void stateChanged(ChangeEvent e) {
		// ChangeEvents also fire on rollover and pressed changes, so the code recomputes from
		// isSelected each time rather than trusting the kind of event.
		Object src = e.getSource();

		// The source is checked against both buttons of the group, because a switch fires events
		// on the button being deselected as well as the one being selected; either way the folder
		// field and Browse button follow the Folder button.
		if (src == btnFolderProtect || src == btnSourceProtect) {
			txtDestinationProt.setEditable(btnFolderProtect.isSelected());
			btnBrowseProtect.setEnabled(btnFolderProtect.isSelected());
		} else if (src == btnFolderUnprotect || src == btnSourceUnprotect) {
			txtDestinationUnprot.setEditable(btnFolderUnprotect.isSelected());
			btnBrowseUnprotect.setEnabled(btnFolderUnprotect.isSelected());
		}
	}

}
