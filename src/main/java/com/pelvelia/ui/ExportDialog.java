/*
 * A modal wizard that walks the user through exporting a KeyRing to a file. Its pages are cards in
 * one CardLayout: welcome, privatekey, password, outputType and exportFile. The Back, Next and
 * Cancel buttons go through actionPerformed, which skips the private-key and password pages for a
 * ring without a private key, or when private export is not ticked. Each page has a
 * HierarchyListener that sets the title and button states when the page becomes visible, and the
 * last page turns Next into Finish. Finish calls doExport, which picks a writer from the chosen
 * format and records the written file for getExportedFile to return once the modal dialog closes.
 */
package com.pelvelia.ui;

import com.pelvelia.keystore.KeyRing;
import com.pelvelia.keystore.PKCS12Writer;
import com.pelvelia.keystore.PKCS7Writer;
import com.pelvelia.util.FileFilterFactory;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.filechooser.FileFilter;

/**
 * The dialog listens to its own Back, Next, Cancel and Browse buttons through actionPerformed, and
 * to caret moves in the two password fields through caretUpdate.
 */
public class ExportDialog extends JDialog implements ActionListener, CaretListener {
    /**
     * Each page panel is one card in pages, and actionPerformed tests its isShowing to learn which
     * page is current.
     */
    private JPanel welcome;
    private JPanel expPrivate;
    private JPanel password;
    private JPanel outputType;
    private JPanel exportFile;

    /**
     * checkPassword compares these two fields; privPass's characters are passed to the writer for
     * .p12 output and for an .asc export that includes the private key.
     */
    private JPasswordField privPass;
    private JPasswordField privConfPass;

    /**
     * The three buttons share one ButtonGroup; the selected one decides the extension, the chooser
     * filter and the writer doExport uses.
     */
    private JRadioButton ascOutput;
    private JRadioButton p7bOutput;
    private JRadioButton p12Output;

    /**
     * expFile holds the target path. exportedFile is set only after a successful write, so it
     * stays null on cancel or failure.
     */
    private JTextField expFile;
    private File exportedFile;

    /**
     * The card order is the order buildPages adds the panels, and CardLayout.next and previous
     * follow it.
     */
    private CardLayout pagesLayout;
    private JPanel pages;
    private JLabel pageTitle;
    private JButton btnBack;
    private JButton btnNext;

    /**
     * The checkbox steers both the page skipping in actionPerformed and which output formats are
     * enabled.
     */
    private JCheckBox chkExpPrivate;
    /**
     * One chooser serves the Browse button and the exportFile page; its current directory seeds
     * the default export path.
     */
    private JFileChooser chooser;

    private KeyRing keyRing;

    /**
     * The dialog is modal, so a caller's setVisible(true) blocks until Cancel hides it or doExport
     * disposes it.
     */
    public ExportDialog(KeyRing keyRing, Window owner) {
        super(owner);
        this.keyRing = keyRing;
        setModal(true);
        chooser = new JFileChooser();
        // keyRing must be assigned before this call, because buildPages reads keyRing.isPrivate
        // and isX509Wrapper while building the pages.
        init();
        setSize(480, 300);
        setTitle("Export key - " + keyRing.getName());
        setResizable(false);
        setLocationRelativeTo(owner);
    }

    /**
     * Builds the outer grid: the logo in column 0 spans two rows, the title and the card pages sit
     * in column 1, and the separator and button row span both columns below. buildPages runs last
     * because its listeners use pages, pageTitle, btnBack and btnNext.
     */
    private void init() {
        IconFactory iconFactory = IconFactory.getInstance();
        JPanel content = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        content.setLayout(layout);

        JLabel logo = new JLabel(iconFactory.getIcon("penguins2.gif"));
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        // gridheight 2 lets the logo span both the title row and the pages row.
        constraints.gridheight = 2;
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.weightx = 0.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.NORTH;
        // One constraints object is reused, so inset values carry over to later components until
        // they are reset. This right inset of 15 also applies to the title and the pages, and is
        // cleared only for the separator.
        constraints.insets.right = 15;
        layout.setConstraints(logo, constraints);
        content.add(logo);

        pageTitle = new JLabel();
        pageTitle.setFont(pageTitle.getFont().deriveFont(Font.BOLD));
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        // These top and bottom insets of 10 hold for the title only; the pages panel changes them
        // to 5 and 8.
        constraints.insets.bottom = 10;
        constraints.insets.top = 10;
        layout.setConstraints(pageTitle, constraints);
        content.add(pageTitle);

        pagesLayout = new CardLayout();
        pages = new JPanel(pagesLayout);
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets.top = 5;
        constraints.insets.bottom = 8;
        layout.setConstraints(pages, constraints);
        content.add(pages);

        // This paint override draws only two one-pixel lines across the full width, the shadow
        // colour on row 0 and the highlight on row 1, which gives the look of an etched rule.
        JPanel separator = new JPanel() {
            private Color c1 = UIManager.getColor("ToolBar.shadow");
            private Color c2 = UIManager.getColor("ToolBar.highlight");

            public void paint(Graphics g) {
                int w = getWidth();
                g.setColor(c1);
                g.drawLine(0, 0, w, 0);
                g.setColor(c2);
                g.drawLine(0, 1, w, 1);
            }
        };
        separator.setBorder(BorderFactory.createEtchedBorder());
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 2;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.insets.bottom = 0;
        constraints.insets.right = 0;
        constraints.insets.top = 0;
        constraints.anchor = GridBagConstraints.CENTER;
        layout.setConstraints(separator, constraints);
        content.add(separator);

        // GridLayout gives the three buttons cells of equal width with 8-pixel gaps.
        JPanel buttons = new JPanel(new GridLayout(1, 3, 8, 8));
        buttons.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 8));
        btnBack = new JButton("Back", iconFactory.getIcon("Back16.gif"));
        btnBack.setActionCommand("back");
        btnBack.addActionListener(this);
        buttons.add(btnBack);

        btnNext = new JButton("Next", iconFactory.getIcon("Forward16.gif"));
        btnNext.setActionCommand("next");
        btnNext.addActionListener(this);
        buttons.add(btnNext);

        JButton btnCancel = new JButton("Cancel");
        btnCancel.setActionCommand("cancel");
        btnCancel.addActionListener(this);
        buttons.add(btnCancel);

        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.gridwidth = 2;
        constraints.gridheight = 1;
        // With fill NONE and anchor EAST, the button row keeps its preferred width and sits
        // against the right edge.
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(buttons, constraints);
        content.add(buttons);

        getContentPane().add(content);
        buildPages();
    }

    /**
     * Dispatches on the action command. Cancel only hides the dialog, so exportedFile stays null.
     * The Browse button has no command set, so it arrives with its label "Browse".
     */
    public void actionPerformed(ActionEvent e) {
        String action = e.getActionCommand();
        if (action.equals("cancel")) {
            setVisible(false);
        } else if (action.equals("next")) {
            // The cards run welcome, privatekey, password, outputType, exportFile. A ring that is
            // not private jumps from welcome straight to outputType. A private ring with the box
            // unticked jumps from privatekey to outputType, past password. Every other case moves
            // to the next card.
            if (welcome.isShowing() && !keyRing.isPrivate())
                pagesLayout.show(pages, "outputType");
            else if (expPrivate.isShowing() && !chkExpPrivate.isSelected())
                pagesLayout.show(pages, "outputType");
            else
                pagesLayout.next(pages);
        } else if (action.equals("back")) {
            // Back mirrors the skips in Next. From outputType it returns to welcome for a ring
            // that is not private, or to privatekey when the box is unticked; otherwise it takes
            // the previous card. Back is disabled on welcome, so CardLayout.previous never wraps
            // around to the last card.
            if (outputType.isShowing()) {
                if (!keyRing.isPrivate()) {
                    pagesLayout.show(pages, "welcome");
                    return;
                } else if (!chkExpPrivate.isSelected()) {
                    pagesLayout.show(pages, "privatekey");
                    return;
                }
            }
            pagesLayout.previous(pages);
        } else if (action.equals("Browse")) {
            // Only an approved save choice replaces the path field; cancelling the chooser leaves
            // the text as it was.
            if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                expFile.setText(chooser.getSelectedFile().toString());
            }
        } else if (action.equals("finish")) {
            doExport();
        }
    }

    /**
     * Builds a read-only, word-wrapped text block that looks like a label. Disabling it keeps it
     * from taking focus or selection, the black disabled-text colour keeps it readable, and it
     * borrows a label's font with a transparent background.
     */
    private JTextArea createInfoArea() {
        JTextArea infoText = new JTextArea();
        infoText.setLineWrap(true);
        infoText.setWrapStyleWord(true);
        infoText.setOpaque(false);
        infoText.setEnabled(false);
        infoText.setEditable(false);
        infoText.setDisabledTextColor(Color.black);
        infoText.setFont(new JLabel().getFont());
        return infoText;
    }

    /**
     * The order of pages.add below fixes the card order used by next and previous, and the first
     * card added, welcome, is the one shown first. Each page reacts to SHOWING_CHANGED by setting
     * the title and the Back and Next buttons for itself.
     */
    private void buildPages() {
        welcome = new JPanel(new BorderLayout());
        welcome.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                // Hierarchy events also report parent and displayability changes, so only a
                // showing change counts, and the isShowing check that follows ignores the page
                // being hidden.
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                    if (welcome.isShowing()) {
                        pageTitle.setText("Welcome to the key export wizard");
                        btnBack.setEnabled(false);
                        btnNext.setEnabled(true);
                        // As the default button, Next is what Enter presses on this page.
                        getRootPane().setDefaultButton(btnNext);
                    }
                }
            }
        });
        JTextArea infoText = createInfoArea();
        infoText.setText("This wizard will guide you through the process of exporting your keys so that:\n\n" +
                "- other people can send you encrypted files\n- other people can verify files you have digitally signed\n" +
                "- you can use your own keys in other applications");
        welcome.add(infoText);
        pages.add(welcome, "welcome");

        // The rows are an info text, the checkbox, a warning and a filler label whose weighty of 1
        // takes up spare height, so the other rows stay at the top.
        expPrivate = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        expPrivate.setLayout(layout);

        infoText = createInfoArea();
        infoText.setText("Only export the private key if you need to use your keys in another application.");
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.NORTH;
        layout.setConstraints(infoText, constraints);
        expPrivate.add(infoText);

        chkExpPrivate = new JCheckBox("Export private key");
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.insets.top = 8;
        constraints.insets.bottom = 8;
        constraints.anchor = GridBagConstraints.NORTH;
        layout.setConstraints(chkExpPrivate, constraints);
        expPrivate.add(chkExpPrivate);

        infoText = createInfoArea();
        infoText.setText("DO NOT select this if you are sending a key for someone else to:\n\n" +
                "- encrypt files for you\n" + "- verify your signature");
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.insets.top = 0;
        constraints.insets.bottom = 0;
        constraints.anchor = GridBagConstraints.NORTH;
        layout.setConstraints(infoText, constraints);
        expPrivate.add(infoText);

        JLabel filler = new JLabel();
        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.NORTH;
        layout.setConstraints(filler, constraints);
        expPrivate.add(filler);
        expPrivate.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                    if (expPrivate.isShowing()) {
                        pageTitle.setText("Export private key");
                        btnBack.setEnabled(true);
                        btnNext.setEnabled(true);
                        getRootPane().setDefaultButton(btnNext);
                    }
                }
            }
        });
        pages.add(expPrivate, "privatekey");

        // password panel =============================================================================================
        password = new JPanel();
        // Both fields report caret moves to this dialog's caretUpdate, so Next is re-evaluated on
        // every keystroke.
        privPass = new JPasswordField();
        privPass.addCaretListener(this);
        privConfPass = new JPasswordField();
        privConfPass.addCaretListener(this);
        layout = new GridBagLayout();
        constraints = new GridBagConstraints();
        password.setLayout(layout);

        JLabel label = new JLabel("Password:");
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.insets.right = 5;
        constraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(label, constraints);
        password.add(label);

        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.insets.right = 10;
        constraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(privPass, constraints);
        password.add(privPass);

        label = new JLabel("Confirm password:");
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        // This top inset of 8 carries over to the filler label in row 2 as well.
        constraints.insets.top = 8;
        constraints.insets.right = 5;
        constraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(label, constraints);
        password.add(label);

        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.insets.right = 10;
        constraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(privConfPass, constraints);
        password.add(privConfPass);

        label = new JLabel();
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 2;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.NORTH;
        layout.setConstraints(label, constraints);
        password.add(label);
        password.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                    if (password.isShowing()) {
                        pageTitle.setText("Type and confirm password for private key");
                        privPass.requestFocus();
                        btnBack.setEnabled(true);
                        // Next starts enabled only if both fields already hold the same non-empty
                        // password, for example when the user comes back to this page with Back.
                        btnNext.setEnabled(checkPassword());
                        getRootPane().setDefaultButton(btnNext);
                    }
                }
            }
        });
        pages.add(password, "password");

        // output format panel =========================================================================================
        outputType = new JPanel();
        ButtonGroup radioGroup = new ButtonGroup();
        layout = new GridBagLayout();
        constraints = new GridBagConstraints();
        outputType.setLayout(layout);

        // The variable is final because the outputType listener rewrites this prompt each time the
        // page is shown.
        final JTextArea outputFormat = createInfoArea();
        outputFormat.setText("Select output format:");
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(outputFormat, constraints);
        outputType.add(outputFormat);

        ascOutput = new JRadioButton("ASCII key files (.ASC)");
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.insets.left = 5;
        constraints.insets.top = 5;
        constraints.anchor = GridBagConstraints.NORTH;
        layout.setConstraints(ascOutput, constraints);
        outputType.add(ascOutput);

        p7bOutput = new JRadioButton("PKCS #7 certificates (.P7B)");
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.insets.top = 0;
        constraints.insets.left = 5;
        constraints.anchor = GridBagConstraints.NORTH;
        layout.setConstraints(p7bOutput, constraints);
        outputType.add(p7bOutput);

        p12Output = new JRadioButton("PKCS #12 (.P12)");
        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.NORTH;
        layout.setConstraints(p12Output, constraints);
        outputType.add(p12Output);

        label = new JLabel();
        constraints.gridx = 0;
        constraints.gridy = 4;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.NORTH;
        layout.setConstraints(label, constraints);
        outputType.add(label);

        radioGroup.add(ascOutput);
        radioGroup.add(p7bOutput);
        radioGroup.add(p12Output);
        // The starting choice: a ring that is not private but is an X.509 wrapper defaults to P7B,
        // since the outputType listener disables ASC in that case; every other ring defaults to
        // ASC.
        if (!keyRing.isPrivate() && keyRing.isX509Wrapper()) {
            p7bOutput.setSelected(true);
        } else {
            ascOutput.setSelected(true);
        }

        outputType.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                    if (outputType.isShowing()) {
                        pageTitle.setText("Output format");
                        btnBack.setEnabled(true);
                        btnNext.setEnabled(true);
                        // Next is reset to its normal command, text and icon because returning
                        // with Back from exportFile leaves it set as Finish with no icon.
                        btnNext.setActionCommand("next");
                        btnNext.setText("Next");

                        // exportCond is true when the ring yields at least one X.509 certificate.
                        boolean exportCond = keyRing.getX509Certificates().hasMoreElements();
                        // ASC is enabled for a private ring or for a ring that is not an X.509
                        // wrapper. P7B needs the private key left out and a certificate. P12 needs
                        // a private ring, the box ticked and a certificate. For a private ring
                        // with the box ticked and certificates, that leaves ASC and P12; for a
                        // public wrapper with certificates, only P7B.
                        ascOutput.setEnabled(keyRing.isPrivate() || !keyRing.isX509Wrapper());
                        p7bOutput.setEnabled(!chkExpPrivate.isSelected() && exportCond);
                        p12Output.setEnabled(keyRing.isPrivate() && chkExpPrivate.isSelected() && exportCond);
                        // The prompt names the best enabled extra format, checking P12 before P7B,
                        // so the text always matches the enabled buttons.
                        if (p12Output.isEnabled()) {
                            outputFormat.setText("Select .ASC format for OpenPGP compatibility or .P12 format for " +
                                    "PKI systems and PGP v8+:");
                        } else if (p7bOutput.isEnabled()) {
                            outputFormat.setText("Select .ASC format for OpenPGP compatibility or .P7B format for " +
                                    "PKI systems:");
                        } else {
                            outputFormat.setText("Select .ASC format for OpenPGP compatibility:");
                        }
                        // If the user picked P7B, went back and then ticked the private key box,
                        // P7B is now disabled, so the selection falls back to ASC.
                        ButtonModel selection = radioGroup.getSelection();
                        if (selection != null && !selection.isEnabled()) {
                            ascOutput.setSelected(true);
                        }
                        btnNext.setIcon(IconFactory.getInstance().getIcon("Forward16.gif"));
                        getRootPane().setDefaultButton(btnNext);
                    }
                }
            }
        });
        pages.add(outputType, "outputType");

        // export panel ================================================================================================
        exportFile = new JPanel();
        layout = new GridBagLayout();
        constraints = new GridBagConstraints();
        exportFile.setLayout(layout);

        infoText = createInfoArea();
        infoText.setText("Press the Browse button to enter the file name and the location " +
                "where you want the exported key file to be saved to.");
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.NORTH;
        layout.setConstraints(infoText, constraints);
        exportFile.add(infoText);

        expFile = new JTextField();
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.insets.top = 10;
        constraints.anchor = GridBagConstraints.NORTH;
        layout.setConstraints(expFile, constraints);
        exportFile.add(expFile);
        // While this page is shown, Next (acting as Finish) is enabled only when the path field is
        // non-empty.
        expFile.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                btnNext.setEnabled(expFile.getText().length() != 0);
            }
        });

        JButton browseButton = new JButton("Browse");
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.insets.top = 5;
        constraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(browseButton, constraints);
        exportFile.add(browseButton);
        // No action command is set here, so actionPerformed receives the button label "Browse".
        browseButton.addActionListener(this);

        label = new JLabel();
        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.NORTH;
        layout.setConstraints(label, constraints);
        exportFile.add(label);

        exportFile.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                    if (exportFile.isShowing()) {
                        pageTitle.setText("Export file");
                        btnBack.setEnabled(true);
                        btnNext.setEnabled(true);
                        // The "finish" command makes actionPerformed call doExport instead of
                        // moving to another card.
                        btnNext.setActionCommand("finish");
                        btnNext.setIcon(null);
                        btnNext.setText("Finish");
                        // The default path is the chooser's current directory, a separator, the
                        // trimmed key name and the selected format's extension. For a directory
                        // /tmp, the name "My Key " and ASC, it is /tmp/My Key.asc. Each visit to
                        // this page overwrites whatever the user typed before.
                        expFile.setText(chooser.getCurrentDirectory() + File.separator
                                + keyRing.getName().trim() + getExtension());

                        // The reset leaves only the chooser's default filters, and then the filter
                        // for the current format is added. The prefilled file makes Browse open on
                        // the suggested name.
                        chooser.resetChoosableFileFilters();
                        FileFilter filter = getFilter();
                        if (filter != null) {
                            chooser.addChoosableFileFilter(filter);
                        }
                        chooser.setSelectedFile(new File(expFile.getText()));
                        getRootPane().setDefaultButton(btnNext);
                    }
                }
            }
        });
        pages.add(exportFile, "exportFile");
    }

    /**
     * Returns the lowercase extension with its dot for the selected format, or an empty string
     * when nothing is selected; doExport appends it and also picks the writer by it.
     */
    private String getExtension() {
        if (ascOutput.isSelected()) {
            return ".asc";
        } else if (p7bOutput.isSelected()) {
            return ".p7b";
        } else if (p12Output.isSelected()) {
            return ".p12";
        } else return "";
    }

    /**
     * Returns a filter matching the selected format's extension, or null when nothing is selected,
     * in which case the chooser keeps only its default filters.
     */
    private FileFilter getFilter() {
        if (ascOutput.isSelected()) {
            String[] extensions = new String[]{"asc"};
            return FileFilterFactory.getFileFilter(extensions, "OpenPGP armored key file (*.asc)", true);
        } else if (p7bOutput.isSelected()) {
            String[] extensions = new String[]{"p7b"};
            return FileFilterFactory.getFileFilter(extensions, "PKCS #7 Certificates (*.p7b)", true);
        } else if (p12Output.isSelected()) {
            String[] extensions = new String[]{"p12"};
            return FileFilterFactory.getFileFilter(extensions, "PKCS #12 (*.p12)", true);
        } else return null;
    }

    /**
     * Returns true only when the first field is non-empty and both fields hold the same
     * characters. The arrays are compared directly, so no String is built. For example "abc"
     * against "abd" fails at index 2, and two empty fields fail the length test.
     */
    private boolean checkPassword() {
        char[] pass = privPass.getPassword();
        char[] passConf = privConfPass.getPassword();
        if (pass.length > 0 && pass.length == passConf.length) {
            for (int i = 0; i < pass.length; i++) {
                if (pass[i] != passConf[i])
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Caret moves happen on typing, deleting and cursor movement, so Next follows the password
     * match state as the user types.
     */
    public void caretUpdate(CaretEvent e) {
        btnNext.setEnabled(checkPassword());
    }

    /**
     * The extension is appended unless the lowercased path already ends with it. "key" becomes
     * "key.asc", while "Key.ASC" is kept as typed.
     */
    private void doExport() {
        String file = expFile.getText();
        String ext = getExtension();
        if (!file.toLowerCase().endsWith(ext)) {
            file = file + ext;
        }
        File target = new File(file);
        boolean failed = false;
        // An existing file must be writable and the user must confirm the overwrite. Closing the
        // confirm box without answering counts as No.
        if (target.exists()) {
            if (!target.canWrite()) {
                JOptionPane.showMessageDialog(this, "Cannot write to file \"" + file + "\".",
                        "Key export wizard", JOptionPane.ERROR_MESSAGE);
                failed = true;
            } else {
                int choice = JOptionPane.showConfirmDialog(this, "File \"" + file +
                        "\" already exists. Overwrite existing file?",
                        "Key export wizard", JOptionPane.YES_NO_OPTION);
                if (choice != JOptionPane.YES_OPTION)
                    failed = true;
            }
        }
        // On a read-only file or a declined overwrite, the path is cleared and Finish disabled,
        // and the dialog stays open; typing a new path re-enables Finish through the caret
        // listener on expFile.
        if (failed) {
            expFile.setText("");
            btnNext.setEnabled(false);
            return;
        }
        // The parent directories are created before writing. The result of mkdirs is not checked,
        // so a failure shows up as an exception from the writer, which is reported below.
        File parent = target.getParentFile();
        if (parent != null)
            parent.mkdirs();
        if (keyRing != null) {
            FileOutputStream out = null;
            try {
                // The writer is chosen by extension. PKCS12Writer takes the path and writes the
                // file itself, so out stays null on that branch.
                if (ext.equals(".p7b")) {
                    out = new FileOutputStream(file);
                    out.write(PKCS7Writer.export(keyRing));
                    out.close();
                } else if (ext.equals(".p12")) {
                    PKCS12Writer.export(keyRing, privPass.getPassword(), file);
                } else {
                    out = new FileOutputStream(file);
                    // The secret key is exported, under the password, only when its box is
                    // ticked; otherwise the export gets null and writes the public key.
                    if (chkExpPrivate.isSelected())
                        keyRing.exportPGPKeyRing(out, privPass.getPassword());
                    else
                        keyRing.exportPGPKeyRing(out, null);
                }
                // Passing an array makes JOptionPane show each element on its own line, so the
                // path appears on its own line in quotes.
                String[] parts = {"Your key has been successfully exported to:", "\"" + file + "\""};
                JOptionPane.showMessageDialog(this, parts, "Key export wizard", JOptionPane.INFORMATION_MESSAGE);
                // exportedFile is set only here, after the writer returned without an exception,
                // and dispose then ends the modal wait.
                exportedFile = target;
                dispose();
            } catch (Exception e) {
                // Any exception from writing is printed and shown to the user, with its message
                // appended when it has one, and the dialog closes with exportedFile still null.
                e.printStackTrace();
                String err = e.getMessage();
                String msg = "Failed to export key. ";
                if (err != null && err.length() > 0) {
                    msg += "Error: " + err;
                }
                JOptionPane.showMessageDialog(this, msg, "Key export wizard", JOptionPane.ERROR_MESSAGE);
                dispose();
            } finally {
                // The finally block closes the stream on every path, including when a write throws
                // before the close in the try block is reached.
                if (out != null)
                    try {
                        out.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
            }
        }
    }

    /**
     * Returns the written file after a successful export, or null when the user cancelled or the
     * export failed; read it after the modal dialog has returned.
     */
    public File getExportedFile() {
        return exportedFile;
    }
}
