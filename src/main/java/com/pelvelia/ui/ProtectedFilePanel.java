/*
 * Lists OpenPGP-protected entries, either from one zip archive or from a set of chosen files, and
 * unprotects the selected rows. The constructor picks the model, and jbInit builds the table and
 * the layout. A double click or the right-click menu then leads to extract, delete or the
 * signing-key dialog. extract opens the modal Unprotector dialog. Its worker thread filters and
 * confirms the rows, decrypts each one through PGPDecrypter into the configured folder, and writes
 * an HTML log file as it goes. When a run ends without cancel, the log is loaded into the lower
 * half of a split pane and, if the options ask for it, the unprotected source files go to the wipe
 * dialog.
 */
package com.pelvelia.ui;

import com.pelvelia.Version;
import com.pelvelia.crypto.OutputFileChecker;
import com.pelvelia.crypto.PGPDecrypter;
import com.pelvelia.crypto.SecurityInfo;
import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.model.ArchiveProtectedFileModel;
import com.pelvelia.model.BaseProtectedFileModel;
import com.pelvelia.model.ProtectedFileModel;
import com.pelvelia.start.Boot;
import com.pelvelia.util.Cancelable;
import com.pelvelia.util.InputStreamProgress;
import com.pelvelia.util.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SignatureException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.table.TableColumn;
import javax.swing.text.html.HTMLEditorKit;

import org.bouncycastle.openpgp.PGPException;

/**
 * Panel that lists protected files, either the entries of an archive or a set
 * of selected files, and unprotects them, showing the result in a log panel.
 */
public class ProtectedFilePanel extends JPanel {
	/**
	 * archivePanel holds the header and the table. logPanel is built in jbInit but is only put on
	 * this panel by showLogPanel.
	 */
	private JPanel archivePanel, logPanel;
	private JTable table;
	private JTextPane textPane;
	private JScrollPane scrollLog;
	private JButton okButton, saveLogButton;
	/**
	 * Stays null until showLogPanel first runs; a non-null value is how that method knows the log
	 * is already showing.
	 */
	private JSplitPane split;
	/**
	 * Log file under Boot.HOME_DIR. Each unprotect run rewrites it from the start, the log panel
	 * loads it, and the log button opens it.
	 */
	private File logf;
	/**
	 * While true, the popup actions and the table clicks do nothing.
	 */
	private boolean active;
	private MenuAction itemExtract, itemKeyInfo, itemDelete;
	private JPopupMenu pop;
	private Options options;
	/**
	 * updateModel replaces this when an archive is reread, so code should read the field rather
	 * than keep its own reference to the model.
	 */
	private BaseProtectedFileModel model;
	private Color javablue;
	private boolean bShell; //true when the panel is shown in a dialog opened from the shell

	public ProtectedFilePanel(File[] selectedFiles, boolean bShell) throws Exception {
		this.bShell = bShell;
		logf = new File(Boot.HOME_DIR, "\\log\\log.html");
		active = false; // is there an operation in progress?
		// getSelectedItems reads the overwrite flag and the output folder from this copy, while
		// process and the wipe step fetch the options again.
		options = Options.getOptions(ModalDialog.STANDARD_MODAL);
		javablue = new Color(204, 204, 255);

		try {
			// A single file whose lowercased path ends in "zip" is opened as an archive, so
			// "Data.ZIP" gives an archive model. Any other case, such as two zips or one plain
			// file, uses the file-list model.
			if(selectedFiles.length == 1 && selectedFiles[0].toString().toLowerCase().endsWith("zip")) {
				model = new ArchiveProtectedFileModel(selectedFiles[0]);
			}else{
				model = new ProtectedFileModel(selectedFiles);
			}
		}catch(Exception e) {
			// The error is shown and then rethrown, so the caller still sees the failure and no
			// components are built.
			JOptionPane.showMessageDialog(this, "Could not open selected file(s). Error: "+e.getMessage(),
					"Error",  JOptionPane.ERROR_MESSAGE);
			throw e;
		}

		// An empty model throws NoFilesFound before any component exists, so callers can tell it
		// apart from a read error.
		if(model.getRowCount()==0) {
			throw new NoFilesFound();
		}
		// jbInit needs the model already set, and the cursor lines below need the buttons that
		// jbInit creates.
		jbInit();
		//hand cursor
		Cursor hand = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		saveLogButton.setCursor(hand);
		okButton.setCursor(hand);

		IconFactory factory = IconFactory.getInstance();
		// The captions are also the commands that MenuAction compares, so a caption changed here
		// must be changed there too.
		itemExtract = new MenuAction("Unprotect selected file(s)", factory.getIcon("FastForward16.gif"));
		itemKeyInfo = new MenuAction("Advanced signing key information", factory.getIcon("About16.gif"));
		itemDelete = new MenuAction("Delete selected file(s)", factory.getIcon("Remove16.gif"));

		// The popup starts empty; the table's right-click handler refills it each time it opens.
		pop = new JPopupMenu();
	}

	public boolean isArchive() {
		return model.isArchive();
	}

	/**
	 * Returns null for a file list, so callers must check for null or call isArchive first.
	 */
	public String getArchiveFilePath() {
		if(model.isArchive()) {
			return ((ArchiveProtectedFileModel)model).getArchiveFilePath();
		}else{
			return null;
		}
	}

	/**
	 * Asks the current model, which updateModel may have replaced.
	 */
	public boolean containsEntry(String entry) {
		return model.containsEntry(entry);
	}

	/**
	 * Rereads the archive from the same path and binds the table to the new model; for a file list
	 * nothing happens. The renderer, the cell editor and the column widths are set again because
	 * each was built around the old model object.
	 */
	public void updateModel() {
		if(model.isArchive()) {
			String archive = ((ArchiveProtectedFileModel)model).getArchiveFilePath();
			try {
				model = new ArchiveProtectedFileModel(new File(archive));
				//set the new model for the table
				table.setModel(model);
				model.setColWidths(table);
				table.setDefaultRenderer(String.class, new STableCellRend(model));
				TableColumn encryptedForColumn = table.getColumn("Encrypted for");
				//custom editor for the encrypted-for column
				encryptedForColumn.setCellEditor(new SPCellEditor(model));					
			}catch(Exception e) {
				//not possible to read archive - 
				JOptionPane.showMessageDialog(this, "Failed to read archive \""+archive+"\".\nError: "+e.getMessage());
				// If the archive can no longer be read, the panel is removed from the main window
				// after the message.
				Main.mainWnd.removeSArchivePanel();
			}
		}
	}

	/**
	 * Builds the header, the table and the log components, but only the archive panel is added
	 * here. The log panel waits in logPanel until showLogPanel.
	 */
	private void jbInit() {
		IconFactory factory = IconFactory.getInstance();
		JLabel iconlab = new JLabel();
		iconlab.setHorizontalAlignment(SwingConstants.CENTER);
		if(model.isArchive()) {
			iconlab.setIcon(factory.getIcon("zip.gif"));
			// The archive path goes into both the label text and its tooltip, so a long path cut
			// off in the label can still be read.
			String label = "Open PGP File(s) in"+'"'+((ArchiveProtectedFileModel)model).getArchiveFilePath()+'"';
			iconlab.setText(label);
			iconlab.setToolTipText(label);
		}else{
			iconlab.setIcon(factory.getIcon("16zip.gif"));
			iconlab.setText(" OpenPGP File(s) ");
		}
		iconlab.setBorder(BorderFactory.createEmptyBorder(7, 0, 7, 0));
		Font originalFont = getFont();
		//set to bold
		iconlab.setFont(originalFont.deriveFont(Font.BOLD, originalFont.getSize()));

		// The close button is placed only when the panel is not in a shell dialog; its action
		// removes the panel from the main window.
		JButton xButton = new JButton();
		xButton.setIcon(factory.getIcon("close.jpg"));
		xButton.setToolTipText("Close");
		xButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		xButton.setMaximumSize(new Dimension(16, 16));
		xButton.setMinimumSize(new Dimension(16, 16));
		xButton.setPreferredSize(new Dimension(16, 16));
		xButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Main.mainWnd.removeSArchivePanel();
			}
		});

		// Tooltips use MultilineToolTip, so tips that run over several lines show in full.
		table = new JTable(model) {
			public JToolTip createToolTip() {
				JToolTip tt = new MultilineToolTip();
				tt.setComponent(this);
				return tt;
			}
		};
		table.setDefaultRenderer(String.class, new STableCellRend(model));
		TableColumn encryptedForColumn = table.getColumn("Encrypted for");
		//custom editor for the encrypted-for column
		encryptedForColumn.setCellEditor(new SPCellEditor(model));
		// Column widths come from the model and are applied after the renderer and the editor are
		// set.
		model.setColWidths(table);
		table.addMouseListener(new TableMouseListener());
		//select the first item if there is only one
		if(model.getRowCount() == 1) {
			table.getSelectionModel().setSelectionInterval(0, 0);
		}
		table.setSelectionBackground(javablue);
		table.setSelectionForeground(Color.black);
		table.setAutoscrolls(true);
		table.setBackground(SystemColor.window);
		table.setShowHorizontalLines(false);
		table.setShowVerticalLines(false);
		table.setRowHeight(20);
		//cannot select columns
		table.getColumnModel().setColumnSelectionAllowed(false);
		//cannot 'grab' headers cols by dragging them around
		table.getTableHeader().setReorderingAllowed(false);

		table.setToolTipText("Select a file and right click for more options");

		JScrollPane tableScroll = new JScrollPane(table);
		tableScroll.getViewport().setBackground(SystemColor.window);
		tableScroll.setBorder(BorderFactory.createEmptyBorder());
		
		archivePanel = new JPanel();
		GridBagLayout archiveLayout = new GridBagLayout();
		GridBagConstraints archiveConstraints = new GridBagConstraints();
		archivePanel.setLayout(archiveLayout);
		// In row 0 the title label takes all the spare width (weightx 1). Row 1 spans both columns
		// and takes all the spare height, so resizing grows only the table.
		archiveConstraints.gridx = 0;
		archiveConstraints.gridy = 0;
		archiveConstraints.gridwidth = 1;
		archiveConstraints.gridheight = 1;
		archiveConstraints.fill = GridBagConstraints.HORIZONTAL;
		archiveConstraints.weightx = 1.0;
		archiveConstraints.weighty = 0.0;
		archiveConstraints.anchor = GridBagConstraints.CENTER;
		archiveLayout.setConstraints(iconlab, archiveConstraints);
		archivePanel.add(iconlab);
		// In a shell dialog an empty label takes column 1 in place of the close button, which
		// keeps the two-column grid.
		Component rightComponent;
		if(bShell) {
			//non empty right component
			rightComponent = new JLabel();
		}else{
			rightComponent = xButton;
		}
		// The right component has no weight and no fill, so it keeps its 16 by 16 size in the
		// top-right corner.
		archiveConstraints.gridx = 1;
		archiveConstraints.gridy = 0;
		archiveConstraints.gridwidth = 1;
		archiveConstraints.gridheight = 1;
		archiveConstraints.fill = GridBagConstraints.NONE;
		archiveConstraints.weightx = 0.0;
		archiveConstraints.weighty = 0.0;
		archiveConstraints.anchor = GridBagConstraints.NORTHEAST;
		archiveLayout.setConstraints(rightComponent, archiveConstraints);
		archivePanel.add(rightComponent);

		archiveConstraints.gridx = 0;
		archiveConstraints.gridy = 1;
		archiveConstraints.gridwidth = 2;
		archiveConstraints.gridheight = 1;
		archiveConstraints.fill = GridBagConstraints.BOTH;
		archiveConstraints.weightx = 1.0;
		archiveConstraints.weighty = 1.0;
		archiveConstraints.anchor = GridBagConstraints.NORTH;
		archiveLayout.setConstraints(tableScroll, archiveConstraints);
		archivePanel.add(tableScroll);
		//END ARCHIVE PANEL

		//LOG PANEL
		textPane = new JTextPane();
		scrollLog = new JScrollPane(textPane);
		okButton = new JButton("Close");
		okButton.setIcon(factory.getIcon("Back16.gif"));
		okButton.setText("Close");
		// In the main window Close removes the panel. In a shell dialog it hides the root window,
		// which getRoot returns as a JDialog there.
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!bShell) {
					Main.mainWnd.removeSArchivePanel();
				}else{
					JDialog dialog = (JDialog)SwingUtilities.getRoot(ProtectedFilePanel.this);
					dialog.setVisible(false);
				}
			}
		});
		
		logPanel = new JPanel();
		GridBagLayout logLayout = new GridBagLayout();
		GridBagConstraints logConstraints = new GridBagConstraints();
		logPanel.setLayout(logLayout);

		saveLogButton = new JButton("Open log in browser");
		saveLogButton.setIcon(factory.getIcon("WebComponent16.gif"));
		// Starts a Main.Run with the log file path.
		saveLogButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				(new Main.Run(logf.toString())).start();
			}
		});

		// The log pane spans all three columns and takes all spare space; the buttons sit below it
		// at their natural size.
		logConstraints.gridx = 0;
		logConstraints.gridy = 0;
		logConstraints.gridwidth = 3;
		logConstraints.gridheight = 1;
		logConstraints.fill = GridBagConstraints.BOTH;
		logConstraints.weightx = 1.0;
		logConstraints.weighty = 1.0;
		logConstraints.anchor = GridBagConstraints.CENTER;
		logLayout.setConstraints(scrollLog, logConstraints);
		logPanel.add(scrollLog);
		
		logConstraints.gridx = 0;
		logConstraints.gridy = 1;
		logConstraints.gridwidth = 1;
		logConstraints.gridheight = 1;
		logConstraints.fill = GridBagConstraints.NONE;
		logConstraints.weightx = 0;
		logConstraints.weighty = 0;
		logConstraints.insets.left = 5;
		logConstraints.insets.top = 5;
		logConstraints.insets.right = 5;
		logConstraints.insets.bottom = 5;
		logConstraints.anchor = GridBagConstraints.WEST;
		logLayout.setConstraints(okButton, logConstraints);
		logPanel.add(okButton);

		logConstraints.gridx = 1;
		logConstraints.gridy = 1;
		logConstraints.gridwidth = 1;
		logConstraints.gridheight = 1;
		logConstraints.fill = GridBagConstraints.NONE;
		logConstraints.weightx = 0;
		logConstraints.weighty = 0;
		logConstraints.anchor = GridBagConstraints.WEST;
		// insets.left is reset to 0 so the second button sits right after the first; the other
		// insets keep the 5 set for okButton.
		logConstraints.insets.left = 0;
		logLayout.setConstraints(saveLogButton, logConstraints);
		logPanel.add(saveLogButton);

		// The spacer in column 2 takes the spare width (weightx 1), which keeps both buttons
		// packed on the left.
		JLabel spacerLabel = new JLabel();
		logConstraints.gridx = 2;
		logConstraints.gridy = 1;
		logConstraints.gridwidth = 1;
		logConstraints.gridheight = 1;
		logConstraints.fill = GridBagConstraints.HORIZONTAL;
		logConstraints.weightx = 1.0;
		logConstraints.weighty = 0;
		logConstraints.anchor = GridBagConstraints.CENTER;
		logLayout.setConstraints(spacerLabel, logConstraints);
		logPanel.add(spacerLabel);
		//END LOG PANEL

		setLayout(new BorderLayout());
		add(archivePanel, BorderLayout.CENTER);
	}

	/**
	 * Passes all selected view rows and this panel to the model, which decides what deleting
	 * means.
	 */
	private void delete() {
		model.deleteRows(table.getSelectedRows(), this);
	}

	/**
	 * Uses only the first selected row; a row with no signer opens nothing.
	 */
	private void showSigningKeyInfo() {
		int row = table.getSelectedRow();
		if (row!=-1) {
			BaseProtectedFileModel.EntryInfo entryInfo = model.getRowInfo(row);
			if (entryInfo.signer != null) {
				PGPKeyStore keyStore = PGPKeyStore.getInstance();
				KeyPropertiesDlg keyPropertiesDlg =
						new KeyPropertiesDlg(SwingUtilities.getWindowAncestor(this),
								false, entryInfo.signer,
								entryInfo.signer.getCertificateModels(keyStore),
								keyStore);
				keyPropertiesDlg.setVisible(true);
			}
		}
	}

	/**
	 * Unprotector's modal setVisible blocks inside its constructor, so extract returns only after
	 * the run ends and the dialog is hidden. The owner is this panel's root: a JFrame in the main
	 * window, otherwise cast to JDialog.
	 */
	public void extract() {
		Component c = SwingUtilities.getRoot(this);
		if(c instanceof JFrame){
			new Unprotector((JFrame)c);
		}else{
			new Unprotector((JDialog)c);
		}
	}

	/**
	 * Moves archivePanel out of the BorderLayout centre into the top of a vertical split, with
	 * logPanel below it.
	 */
	private void showLogPanel() {
		//show this only if it is not visible
		if(split != null) {
			//the logPanel is visible
			return;
		}
		//set the split panel
		remove(archivePanel);
		split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false, archivePanel, logPanel);
		split.setBorder(BorderFactory.createEmptyBorder());
		add(split, BorderLayout.CENTER);
		// The height is read before the split is laid out. For example, a height of 600 puts the
		// divider at 300 for several rows, or at 150 for a single row, which leaves more room for
		// the log.
		int height = this.getHeight();
		//put the focus back on the table so that keyboard arrows work
		table.requestFocus();
		int rows = model.getRowCount();
		if(rows>1) {
			split.setDividerLocation(height/2);
		}else{
			//allow for deviation from 50% if there is only 1 file
			split.setDividerLocation(height/4);
		}
		// validate lays out the newly added split at once.
		this.validate();
	}

	/**
	 * When a link in the log is activated, drops the first seven characters of the link
	 * description and starts a Main.Run with the rest.
	 */
	class Hyper implements HyperlinkListener {
    	public void hyperlinkUpdate(HyperlinkEvent e) {
    		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
    			String urlText = e.getDescription();
    			//strip the file: prefix
    			urlText = urlText.substring(7,urlText.length());
    			(new Main.Run(urlText)).start();
    		}
    	}
	}

	//pops up when the extract option is chosen
	private class Unprotector extends JDialog implements Cancelable, Runnable, OutputFileChecker {
		private JLabel display = new JLabel();
		private JButton cancelButton = new JButton();
		private JProgressBar bar = new JProgressBar();
		/**
		 * Set by the cancel button and read before each file and after each decrypt. Once set, the
		 * run stops and no log panel is shown.
		 */
		private boolean cancelled = false;
		private BufferedWriter logOut;
		/**
		 * Sum of fileSize over the rows that getSelectedItems kept, used as the progress bar
		 * maximum.
		 */
		private long totalLength = 0;
		/**
		 * The folder the current file is decrypted into. process sets it before creating the
		 * decrypter; it is null until then.
		 */
		private File outputFolder;

		/**
		 * Modal progress dialog that runs one unprotect job on its own thread. The cancel button
		 * makes it Cancelable, update receives the progress counts, and checkOutputFile bounds
		 * output paths to the unprotect folder.
		 */
		public Unprotector(JFrame owner) {
			super(owner, "Unprotecting files ...", true);
			init();
		}
			
		public Unprotector(JDialog owner) {
			super(owner, "Unprotecting files ...", true);
			init();
		}
			
		private void init() {
			//dont let it be closed
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

			display.setText("Loading files please wait ...");
			display.setIcon(IconFactory.getInstance().getIcon("unprotect.gif"));

			cancelButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			cancelButton.setToolTipText("Cancel unprotect files");
			cancelButton.setIcon(IconFactory.getInstance().getIcon("Stop16.gif"));
			cancelButton.setText("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancelled = true;
				}
			});

			GridBagLayout contentLayout = new GridBagLayout();
			JPanel content = new JPanel(contentLayout);
			content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			GridBagConstraints contentConstraints = new GridBagConstraints();

			contentConstraints.gridx = 0;
			contentConstraints.gridy = 0;
			contentConstraints.gridwidth = 1;
			contentConstraints.gridheight = 1;
			contentConstraints.fill = GridBagConstraints.NONE;
			contentConstraints.weightx = 0;
			contentConstraints.weighty = 0;
			contentConstraints.anchor = GridBagConstraints.WEST;
			contentConstraints.insets.bottom = 5;
			contentLayout.setConstraints(display, contentConstraints);
			content.add(display);

			contentConstraints.gridx = 0;
			contentConstraints.gridy = 1;
			contentConstraints.gridwidth = 1;
			contentConstraints.gridheight = 1;
			contentConstraints.fill = GridBagConstraints.HORIZONTAL;
			contentConstraints.weightx = 1;
			contentConstraints.weighty = 0;
			contentConstraints.insets.top = 5;
			contentConstraints.insets.bottom = 5;
			contentConstraints.anchor = GridBagConstraints.WEST;
			contentLayout.setConstraints(bar, contentConstraints);
			content.add(bar);

			contentConstraints.gridx = 0;
			contentConstraints.gridy = 2;
			contentConstraints.gridwidth = 1;
			contentConstraints.gridheight = 1;
			contentConstraints.fill = GridBagConstraints.NONE;
			contentConstraints.weightx = 0;
			contentConstraints.weighty = 0;
			contentConstraints.insets.top = 5;
			contentConstraints.insets.bottom = 0;
			contentConstraints.anchor = GridBagConstraints.CENTER;
			contentLayout.setConstraints(cancelButton, contentConstraints);
			content.add(cancelButton);

			setContentPane(content);
			setSize(580, 140);
			setResizable(false);
			setLocationRelativeTo(getOwner());
			(new Thread(this)).start();
			// For a modal dialog this call blocks until the worker hides it. That is why the
			// thread is started first and why run waits for isVisible before it starts working.
			setVisible(true);
		}

		public boolean wasCancelled() {
			return cancelled;
		}

		//Observer impl for progress
		public void update(Observable o, Object arg) {
			//progress arrives as a Long or Integer count to add to the bar
			if(arg != null) {
				// Each count is added to the bar's current value, with a Long cast to int first;
				// null and other types are ignored. For example, a value of 4096 plus Long 1024
				// gives 5120.
				if(arg instanceof Long) {
					bar.setValue(bar.getValue()+(int)(((Long)arg).longValue()));
				}else if(arg instanceof Integer) {
					bar.setValue(bar.getValue()+(((Integer)arg).intValue()));
				}
			}
		}
		
		//OutputFileChecker impl
		public File checkOutputFile(File f) {
			// Returns f when its canonical path lies strictly under the base. Otherwise it keeps
			// only the last name part under the base, and throws IllegalArgumentException if that
			// name is empty or still resolves outside. With base /out, /out/a.txt is returned as
			// it is, while /tmp/a.txt becomes /out/a.txt. With no folder set yet, the base is the
			// current working directory.
			File base = (outputFolder != null) ? outputFolder : new File("").getAbsoluteFile();
			if(isInsideFolder(base, f)) {
				return f;
			}
			//keep only the file name inside the unprotect folder
			File candidate = new File(base, f.getName());
			if(!f.getName().equals("") && isInsideFolder(base, candidate)) {
				return candidate;
			}
			throw new IllegalArgumentException("Invalid output file name: " + f.getName());
		}

		/**
		 * The separator added to the prefix stops a sibling such as /outside from matching the
		 * base /out. The length test rejects the folder itself, and any IOException while
		 * resolving counts as outside.
		 */
		private boolean isInsideFolder(File folder, File f) {
			try {
				String base = folder.getCanonicalPath();
				String path = f.getCanonicalPath();
				String prefix = base.endsWith(File.separator) ? base : base + File.separator;
				return path.startsWith(prefix) && path.length() > prefix.length();
			}catch(IOException e) {
				return false;
			}
		}

		/**
		 * The loop repeats only when the sleep throws. Every other path returns after one pass and
		 * hides the dialog first.
		 */
		public void run() {
			while(true) {
				try {
					//wait till visible
					do{
						Thread.sleep(100);
					}while(!isVisible());
				}catch(Exception e) {
					e.printStackTrace();
					continue;
				}
				
				//check if anything selected - if not select all
				if(table.getSelectedRowCount() == 0) {
					// With nothing selected, an empty table ends the run at once; otherwise every
					// row is selected and processed.
					if(table.getModel().getRowCount() == 0) {
						//work done
						setVisible(false);
						return;
					}
					table.selectAll();
				}

				// getSelectedItems may prompt the user. It returns null when no row is left or the
				// user cancels, and then the dialog just closes.
				int[] rows = getSelectedItems();
				if(rows == null || rows.length==0) {
					setVisible(false);	
					return;
				}

				// totalLength was set by getSelectedItems. The counts added in update and the
				// per-file advances for skipped or failed files sum toward it.
				bar.setMaximum((int)totalLength);

				StringBuilder sbuf = new StringBuilder();
				sbuf.append(Tags.getLogImage()).append("<br>");
				sbuf.append("<b>Unprotecting ").append(rows.length).append(" file(s)</b>");
				sbuf.append("<br>");

				//say when
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
				sbuf.append("Log created on: ").append(df.format(new Date()));
				sbuf.append("<hr>");
				//create the log file
				try {
					// FileWriter without append truncates the file, so the log holds only this
					// run. If it cannot be opened, nothing is unprotected.
					logOut = new BufferedWriter(new FileWriter(logf));
					logOut.write(sbuf.toString());
				}catch(Exception e) {
					JOptionPane.showMessageDialog(this, "Failed to create log file. Abort unprotect operation.", Version.NAME, JOptionPane.ERROR_MESSAGE);
					setVisible(false);	
					return;
				}

				Vector<File> processedFiles = new Vector<File>();
				BaseProtectedFileModel.EntryStreamBuilder streamBuilder = null;
				try {
					//left early when the selected files cannot be read
					readEntries: {
						// Breaking out of readEntries skips the per-file loop and the finish line,
						// but still hides the dialog, loads the log and closes the stream builder
						// in finally.
						try {
							streamBuilder = model.getEntryStreamBuilder();
						}catch(IOException ioe) {
							ioe.printStackTrace();
							// The header is already in the file, so sbuf is cleared and only the
							// error block is written after it.
							sbuf.delete(0, sbuf.length());
							sbuf.append("<font color=\"#800000\">");
							sbuf.append("<b>Failed to read selected files</b><br><br>Error: ").append(ioe.getMessage());
							sbuf.append("</font>");
							sbuf.append("<br><hr>");
							try {
								logOut.write(sbuf.toString());
								logOut.close();
							}catch(Exception e2) {
								e2.printStackTrace();
							}
							break readEntries;
						}
						String endMsg = "<p>Finished - processed ";
						BaseProtectedFileModel.EntryInfo entryInfo;
						StringBuilder msgBuf = new StringBuilder(64);
						// i lives outside the loop so the finish line can report it: totalFiles
						// after a full run, or the index at which cancel was seen.
						int i=0, totalFiles = rows.length;
						for( ; i<totalFiles; i++) {
							sbuf.delete(0, sbuf.length());
							msgBuf.delete(0, msgBuf.length());
							// Cancel is checked at the top of each pass. A file already being
							// decrypted is handled by the cancelled check inside process.
							if(cancelled) {
								endMsg = "<p>Cancelled - processed ";
								break;
							}
							
							entryInfo = model.getRowInfo(rows[i]);
							SecurityInfo securityInfo = entryInfo.securityInfo;
							
							msgBuf.append("Unprotecting file (").append(i+1)
								  .append(" of ").append(totalFiles).append(") ");
							msgBuf.append('"').append(entryInfo.fileName).append('"');
							if(model.isArchive()) {
								msgBuf.append(" from ");
								msgBuf.append('"').append(((ArchiveProtectedFileModel)model).getArchiveFilePath()).append('"');
							}
							display.setText(msgBuf.toString());

							// Files encrypted for a key that cannot be used are skipped. The bar
							// still advances by their size so it can reach its maximum.
							if(securityInfo.isEncrypted() && !securityInfo.isDecryptPossible()) {
								//no key to decrypt this file
								update(null, entryInfo.fileSize);
								try {
									sbuf.append("<font color=\"#800000\">");
									sbuf.append("<b>").append(i+1)
										.append(") You do not have the unprotect key for ")
										.append(SecureEditor.escapeHtml(entryInfo.encryptedFilePath));
									sbuf.append("</b></font>");
									sbuf.append("<br><hr>");
									logOut.write(sbuf.toString());
								}catch(Exception e) {
									e.printStackTrace();
								}
							}else if(securityInfo.isSigned() && securityInfo.getSigner() == null) {
								// A signed file whose signer is unknown is skipped before any
								// decryption, with only a log line and the same bar advance.
								update(null, entryInfo.fileSize);
								sbuf.append("<font color=\"#800000\">");
								sbuf.append("<b>").append(i+1)
									.append(") You can't check the signature for \"")
									.append(SecureEditor.escapeHtml(entryInfo.fileName)).append("\" because you don't know the signer.");
								sbuf.append("</b></font>");
								sbuf.append("<br><hr>");
								try {
									logOut.write(sbuf.toString());
								}catch(IOException ioe) {
									ioe.printStackTrace();
								}
							}else{
								//process this one
								int lastPos = bar.getValue();
								try {
									process(entryInfo, streamBuilder, i);
									//for wipe if we are not dealing with archives
									if(!model.isArchive()) {
										// Only plain files that process returned from are recorded
										// for the optional wipe; archive entries are never added.
										processedFiles.add(new File(entryInfo.encryptedFilePath));
									}
								}catch(Exception e) {
									// The bar goes back to where this file started and then
									// advances by its full size, so partial progress is not
									// counted twice. Example: lastPos 1000, failure after 300
									// more, file of 500: the bar goes 1300, back to 1000, then to
									// 1500.
									bar.setValue(lastPos);
									update(null, entryInfo.fileSize);
									try {
										sbuf.append("<font color=\"#800000\">");
										sbuf.append("<b>").append(i+1)
											.append(") Failed to process \"")
											.append(SecureEditor.escapeHtml(entryInfo.encryptedFilePath)).append("\"</b><br><br>");
										sbuf.append("Error: ").append(e.getMessage());
										sbuf.append("</font>");
										sbuf.append("<br><hr>");
										logOut.write(sbuf.toString());
									}catch(IOException ioe) {
										ioe.printStackTrace();
									}
								}
							}
						}//for each selected file

						// i counts loop passes, so skipped and failed files are included. Three
						// rows with one key missing still read "processed 3 files".
						endMsg += i + " files";
						endMsg += "<p>"+Tags.getLogImage()+"<br>";
						try {
							logOut.write(endMsg);
							logOut.close();
						}catch(Exception e) {
							e.printStackTrace();
						}
					}

					//work is done
					setVisible(false);

					//show log panel
					if(cancelled) {
						//nothing more to do
						return;
					}

					// Reached only without cancel; a cancelled run writes its log but shows
					// nothing and wipes nothing. A fresh JTextPane is loaded because
					// JEditorPane.setPage does not reload the URL it already shows, and the log
					// keeps the same URL from run to run.
					try {
						JViewport vp = scrollLog.getViewport();
						vp.remove(textPane);
						textPane = new JTextPane();
						textPane.setEditable(false);
						textPane.setEditorKit(new HTMLEditorKit());
						textPane.addHyperlinkListener(new Hyper());
						textPane.setBackground(SystemColor.info);
						textPane.setPage(logf.toURI().toURL());
						vp.add(textPane);
						//put the document at the top of the viewport
						scrollLog.getViewport().setViewPosition(new Point(0, 0));
					}catch(Exception e) {
						e.printStackTrace();
					}

					// The split is added only the first time; later runs just refresh the text
					// pane.
					showLogPanel();

					// The wipe reads the current options and runs only for a file list with at
					// least one processed file. The encrypted sources are passed to WipeBox.
					if(Options.getOptions(ModalDialog.STANDARD_MODAL).isWipeUnprotFiles() &&
						processedFiles.size() > 0 && !model.isArchive()) {
						wipeFiles(processedFiles.toArray(new File[processedFiles.size()]));
					}
				}finally {
					//close the archive file
					if(streamBuilder != null) {
						try {
							streamBuilder.close();
						}catch(IOException ioe) {
							ioe.printStackTrace();
						}
					}
				}
				return;
			}//infinite while loop
		}

		/**
		 * Keeps the selected rows that have security info. Unless overwriting is enabled, it then
		 * asks about each output file that already exists. It also sets totalLength, and returns
		 * null when nothing is left.
		 */
		private int[] getSelectedItems() {
			//keep only the rows that carry security info
			BaseProtectedFileModel.EntryInfo entryInfo;
			int[] rows = table.getSelectedRows();
			Vector<Integer> validRows = new Vector<Integer>(rows.length);
			for(int row : rows) {
				entryInfo = model.getRowInfo(row);
				if(entryInfo.securityInfo!=null) {
					validRows.add(row);
				}
			}

			int n = validRows.size();
			if(n==0) {
				//none are valid
				return null;
			}

			//see if output file exists already
			if(!options.isOverWriteFilesOnUnprotect()) {
				//ask for overwrite
				int nChoice = -1;
				File source, output;
				String outFolder = options.getUnprotectFolder();
				Vector<Integer> rowsKept = new Vector<Integer>(rows.length);
				for(int i=0; i<validRows.size(); i++) {
					entryInfo = model.getRowInfo(validRows.get(i));
					source = new File(entryInfo.encryptedFilePath);
					// The target path follows process: the source's own folder under
					// ORIGINAL_FOLDER, otherwise the configured folder, joined with the entry's
					// file name.
					if(outFolder.equals(Options.ORIGINAL_FOLDER)) {
						output = new File(source.getParentFile(), entryInfo.fileName);
					}else{
						output = new File(outFolder, entryInfo.fileName);
					}
					if(output.exists()) {
						//no question after "Yes to All" or "No to All"
						if(nChoice != 2 && nChoice != 3) {
							// nChoice keeps its value between files. After Yes to All (2) or No to
							// All (3), the remaining existing files are decided without asking
							// again.
							nChoice = JOptionPane.showOptionDialog(this,
								"Do you want to overwrite "+output+"?",
								"Overwrite file",
								JOptionPane.YES_NO_CANCEL_OPTION,
								JOptionPane.QUESTION_MESSAGE,
								null, opts, opts[1]);
						}
						// The values are indexes into opts: 0 Yes, 1 No, 2 Yes to All, 3 No to
						// All, 4 Cancel, and -1 when the dialog is closed. No and No to All leave
						// the row out.
						switch(nChoice) {
							case -1:
							case 4: {
								//cancelled or dialog closed
								table.clearSelection();
								table.getSelectionModel().setSelectionInterval(0, 0);
								return null;
							}
							case 0:
							case 2: {
								//ok keep overwrite
								rowsKept.add(validRows.get(i));
								break;
							}
							case 1:
							case 3: {
								//no - just remove
							}
						}//overwrite
					}else{
						rowsKept.add(validRows.get(i));
					}
				}//for each file
				validRows = rowsKept;
			}//overwrite check

			// If every file was declined, the selection is reset to the first row and no run takes
			// place.
			if(validRows.size() == 0) {
				table.clearSelection();
				table.getSelectionModel().setSelectionInterval(0, 0);
				return null;
			}else{
				rows = new int[validRows.size()];
				// totalLength is reset before summing. Kept rows of 1000 and 500 bytes give 1500.
				totalLength = 0;
				for(int j=0; j<validRows.size(); j++) {
					//valid rows have been updated
					rows[j] = validRows.get(j);
					totalLength += model.getRowInfo(rows[j]).fileSize;
				}
			}
			
			return rows;
		}

		/**
		 * The wipe dialog is owned by this dialog's root window, chosen the same way as in
		 * extract.
		 */
		private void wipeFiles(File[] files) {
			WipeBox wb;
			Component c = SwingUtilities.getRoot(this);
			//wipe
			if(c instanceof JFrame){
				wb = new WipeBox((JFrame)c, files, ModalDialog.STANDARD_MODAL);
			}else{
				wb = new WipeBox((JDialog)c, files, ModalDialog.STANDARD_MODAL);
			}
			wb.setSize(560, 260);
			wb.setLocationRelativeTo(c);
			wb.setVisible(true);
		}

		/**
		 * Decrypts one entry, with its input wrapped so read progress feeds update, then appends
		 * its log entry. Exceptions from decryption go up to run, which logs them as a failure.
		 */
		private void process(BaseProtectedFileModel.EntryInfo entryInfo,
				BaseProtectedFileModel.EntryStreamBuilder streamBuilder,
				int row)
		throws IOException, PGPException, SignatureException {
			File f = new File(entryInfo.encryptedFilePath);
			
			//default is the original folder - otherwise use options
			File unprotectFolder;
			// Under ORIGINAL_FOLDER the output goes next to the encrypted file; otherwise the
			// configured folder is created when missing.
			if(Options.getOptions(ModalDialog.STANDARD_MODAL).getUnprotectFolder().equals(Options.ORIGINAL_FOLDER)) {
				unprotectFolder = f.getParentFile();
			}else{
				unprotectFolder = new File(Options.getOptions(ModalDialog.STANDARD_MODAL).getUnprotectFolder());
				if(!unprotectFolder.exists()) {
					//no need to worry abt return val
					unprotectFolder.mkdirs();
				}
			}
	
			// Set before the decrypter is built, because this dialog is passed to it and
			// checkOutputFile resolves against outputFolder.
			outputFolder = unprotectFolder;

			//process
			PGPDecrypter decrypter = null;
			SecurityInfo processedSecurityInfo = null;
			try {
				decrypter =	new PGPDecrypter(new InputStreamProgress(this,
							streamBuilder.getEncryptedInputStream(entryInfo)),
							this, entryInfo.encryptedFilePath, unprotectFolder,
							false);
				decrypter.process(PGPKeyStore.getInstance());
				processedSecurityInfo = decrypter.getSecurityInfo();
			}finally {
				// The decrypter is closed even when processing throws.
				if(decrypter != null) {
					decrypter.close();
				}
			}
			
			//write the info into the log file
			if(cancelled) {
				//from progress monitoring - stop the process
				StringBuilder sb = new StringBuilder();
				sb.append("<b><font color=\"#000080\">").append(row+1);
				sb.append(") ").append(SecureEditor.escapeHtml(entryInfo.encryptedFilePath)).append("</font>").append("</b>");
				sb.append("<br>User cancelled unprotection");
				logOut.write(sb.toString());
				return;
			}

			// Any failure while building this entry, including checkOutputFile rejecting the
			// decrypted name, is only printed, and the log then has no entry for the file.
			try {
				StringBuilder sb = new StringBuilder();
				// Names from the archive or the protected file are escaped, so they stay text in the log page.
				String out = SecureEditor.escapeHtml(checkOutputFile(new File(unprotectFolder, processedSecurityInfo.getFileName())).getPath());
				// The output path is both the link text and the link target; Hyper in the log
				// panel handles the click.
				sb.append("<b>").append(Tags.FONT_NAVY).append(row+1).append(") ").append(Tags.getHref(out, out));
				sb.append(Tags.FONT_CLOSE).append("</b> ").append(Tags.getViewImage(out));
				if(processedSecurityInfo.isEncrypted()) {
					sb.append("<p>This file was encrypted");
				}else {
					sb.append("<p>This file had NOT been encrypted");
				}
	
				if(processedSecurityInfo.isSigned()) {
					sb.append("<p> ").append(Tags.getCertImage()).append(" Signing Information");
					sb.append("<ul>");
					if(processedSecurityInfo.getSigner() != null) {
						sb.append("<li>This file is signed by ").append(SecureEditor.escapeHtml(processedSecurityInfo.getSigner().getUserId())).append("</li>");
						// A known signer with a bad signature is reported in red. The
						// unknown-signer branch shows the key ID formatted by Utils.formatKeyId in
						// place of a user ID.
						if(processedSecurityInfo.isSignatureValid()) {
							sb.append("<li>The signature is correct</li>");
							sb.append("<li>The signer is known to you</li>");
						}else{
							sb.append("<li><font color=\"#800000\">");
							sb.append("The signature does not validate and either the file has been changed or the signature forged");
							sb.append("</font></li>");
							sb.append("<li>The signer is known to you</li>");
						}
					}else{
						sb.append("<li>This file is signed by ").append(Utils.formatKeyId(processedSecurityInfo.getSignerId())).append("</li>");
						sb.append("<li><font color=\"#800000\">The signer is unknown and therefore the signature cannot be checked</font></li>");
					}
					sb.append("</ul>");
				}else {
					sb.append("<p> ").append(Tags.getCertImage()).append(" Signing Information");
					//no sig
					sb.append("<p>This file had NOT been signed and its source cannot be guaranteed");
				}
				sb.append("<hr>");
				logOut.write(sb.toString());
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	// MENU ACTION ///////////////////////////////////////////////////////////

	class MenuAction extends AbstractAction {
		public MenuAction(String caption, Icon icon) {
			super(caption, icon);
		}
		
		/**
		 * One action class serves all three popup items and tells them apart by the action
		 * command. For a menu item that command defaults to its text, so these strings must match
		 * the captions set in the constructor.
		 */
		public void actionPerformed(ActionEvent e) {
			if(!active) {
				if (e.getActionCommand().equals("Advanced signing key information")) {
					showSigningKeyInfo();
				}else if (e.getActionCommand().equals("Unprotect selected file(s)")) {
					extract();
				}else if (e.getActionCommand().equals("Delete selected file(s)")) {
					delete();
				}
			}
		}
	}

	//TABLE MOUSE LISTENER ////////////////////////////////////////////

	private class TableMouseListener extends MouseAdapter {
		/**
		 * A double click unprotects the selection. A right click rebuilds the popup: unprotect
		 * always, key info only for exactly one selected signed row, and delete only for archives.
		 * The right-button test is an exact match of the modifiers, so a right click with Shift
		 * held opens no menu.
		 */
		public void mouseClicked(MouseEvent e) {
			if(!active) {
				if(e.getClickCount() > 1) {
					extract();
				}else if(e.getModifiers() == InputEvent.BUTTON3_MASK) {
					//right button pressed
					int[] rowsSelected = table.getSelectedRows();
					int n = rowsSelected.length;
					if(n>=0) {
						pop.removeAll();
						pop.add(itemExtract);
						if(n==1) {
							BaseProtectedFileModel.EntryInfo entryInfo = model.getRowInfo(rowsSelected[0]);
							if(entryInfo.securityInfo != null && entryInfo.securityInfo.isSigned()) {
								pop.add(itemKeyInfo);
							}
						}
						if(model.isArchive()) {
							pop.add(itemDelete);
						}
						pop.show(table, e.getX(), e.getY());
					}
				}
			}
		}
	}
	/**
	 * Labels for the overwrite prompt in getSelectedItems. Their order sets the indexes 0 to 4
	 * that its switch tests.
	 */
	private static String[] opts = {"Yes", "No", "Yes to All", "No to All", "Cancel"}; 

	/**
	 * Thrown by the constructor when the chosen files give no rows.
	 */
	public static class NoFilesFound extends Exception {}
}
