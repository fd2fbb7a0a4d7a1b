/*
 * Provides an editor panel whose text can be turned into an OpenPGP block by encrypting and/or
 * signing it with keys picked in two KeysChooser components, or turned back by decrypting and
 * verifying it. protectText and unprotectText each check their input on the calling thread, then
 * do the crypto work on a new thread while a WaitBox is shown. The protect thread writes the
 * result into the editor and sets the status flag read by getStatus. The unprotect thread builds
 * an HTML report that is shown in a modal dialog. A right-click popup menu, opened from
 * mouseReleased, is served by actionPerformed.
 */
package com.pelvelia.ui;

import com.pelvelia.Version;
import com.pelvelia.crypto.PGPDecrypter;
import com.pelvelia.crypto.PGPEncryptor;
import com.pelvelia.crypto.SecurityInfo;
import com.pelvelia.keystore.KeyRing;
import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.keystore.PGPKeyStoreException;
import com.pelvelia.start.Boot;
import com.pelvelia.util.Native;
import com.pelvelia.util.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Panel with a title row on top and the scrollable editor in the centre; it listens to its own
 * context-menu items as an ActionListener and to the editor's mouse events to open that menu.
 */
public class SecureEditor extends JPanel
                          implements ActionListener, MouseListener {
   /**
    * Holds plaintext before protection and armored output after it, and the reverse for
    * unprotection; both operations read and overwrite its content.
    */
   private JEditorPane editor;
   /**
    * Created only when bShell is false; in shell mode it stays null, so every use of it is guarded
    * by !bShell.
    */
   private JButton xButton;
   private JPopupMenu ctxMenu;
   /**
    * Recipient key rings are read from this chooser inside the worker thread, so the selection at
    * the moment protection runs is what counts.
    */
   private KeysChooser protectFor;
   /**
    * Only the first selected key ring is used as the signer; any further selections are ignored.
    */
   private KeysChooser signAs;
   /**
    * When true, there is no close button and no wait box, and protectText blocks its caller until
    * the worker thread ends.
    */
   private boolean bShell;
   /**
    * Cleared at the start of every protectText call and set true only at the end of a successful
    * worker run, so a failed, refused or cancelled run leaves it false.
    */
   private boolean bStatusOk;

   public SecureEditor(KeysChooser protectFor,
                       KeysChooser signAs,
                       boolean bShell) {
      this.protectFor = protectFor;
      this.signAs = signAs;
      this.bShell = bShell;

      JPanel title = new JPanel();
      GridBagLayout gridBag = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      title.setLayout(gridBag);

      JLabel titleLabel = new JLabel("Secure text editor");
      titleLabel.setHorizontalAlignment(JLabel.CENTER);
      titleLabel.setBorder(BorderFactory.createEmptyBorder(7, 0, 7, 0));
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.gridwidth = 1;
      constraints.gridheight = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0d;
      constraints.weighty = 0.0d;
      constraints.anchor = GridBagConstraints.CENTER;
      gridBag.setConstraints(titleLabel, constraints);
      title.add(titleLabel);

      // In shell mode an empty label fills the close cell, so the grid keeps its second column and
      // the title stays laid out the same.
      Component closeComponent;
      if(bShell)
         closeComponent = new JLabel();
      else {
         xButton = new JButton();
         xButton.setIcon(IconFactory.getInstance().getIcon("close.jpg"));
         xButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // An empty editor closes without asking; only unsaved text triggers the
               // confirmation.
               if(hasText()) {
                  int nChoice = JOptionPane.showConfirmDialog(SecureEditor.this,
                     "Close secure text editor?",
                     "Secure text editor",
                     JOptionPane.YES_NO_OPTION);
                  if(nChoice != JOptionPane.YES_OPTION)
                     return;
               }
               Main.mainWnd.showSecureEditor(false);
            }
         });
         // Setting the maximum, minimum and preferred size to the same 16x16 stops the layout from
         // stretching the icon button.
         Dimension size = new Dimension(16, 16);
         xButton.setMaximumSize(size);
         xButton.setMinimumSize(size);
         xButton.setPreferredSize(size);
         closeComponent = xButton;
      }
      // Column 1 has weight 0 and a NORTHEAST anchor; the title label has weight 1.0 and takes all
      // the extra width, which keeps the button at the right edge.
      constraints.gridx = 1;
      constraints.gridy = 0;
      constraints.gridwidth = 1;
      constraints.gridheight = 1;
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0.0d;
      constraints.weighty = 0.0d;
      constraints.anchor = GridBagConstraints.NORTHEAST;
      gridBag.setConstraints(closeComponent, constraints);
      title.add(closeComponent);

      title.setBorder(BorderFactory.createEtchedBorder());

      setLayout(new BorderLayout());
      add(title, BorderLayout.NORTH);

      // The editor starts opaque because it starts editable; enableEditor keeps opacity and
      // editability in step.
      editor = new JEditorPane();
      editor.setOpaque(true);
      editor.setFont(new Font("Courier", Font.PLAIN, 12));
      editor.setMargin(new Insets(3, 3, 3, 3));
      JScrollPane scrollPane = new JScrollPane(editor);
      add(scrollPane, BorderLayout.CENTER);

      addHierarchyListener(new HierarchyListener() {
         public void hierarchyChanged(HierarchyEvent e) {
            // SHOWING_CHANGED fires for both showing and hiding, so isShowing() limits the focus
            // request to the moment the panel becomes visible.
            if((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing())
               editor.requestFocus();
         }
      });

      // None of the items sets an action command, so Swing reports each item's label as its
      // command; actionPerformed matches on these labels, and renaming an item must be done in
      // both places.
      ctxMenu = new JPopupMenu();
      JMenuItem ctxMenuCopy = new JMenuItem("Copy");
      ctxMenuCopy.addActionListener(this);
      ctxMenu.add(ctxMenuCopy);

      JMenuItem ctxMenuPaste = new JMenuItem("Paste");
      ctxMenuPaste.addActionListener(this);
      ctxMenu.add(ctxMenuPaste);

      ctxMenu.addSeparator();
      JMenuItem menuItem = new JMenuItem("Select all");
      menuItem.addActionListener(this);
      ctxMenu.add(menuItem);

      menuItem = new JMenuItem("Clear");
      menuItem.addActionListener(this);
      ctxMenu.add(menuItem);

      editor.addMouseListener(this);
   }

   public void setEditorFocus() {
      editor.requestFocus();
   }

   public boolean isEditorEnabled() {
      return editor.isEditable();
   }

   /**
    * A non-opaque editor lets the parent's background show through, so a read-only editor looks
    * visibly different from an editable one.
    */
   public void enableEditor(boolean editable) {
      editor.setEditable(editable);
      editor.setOpaque(editable);
   }

   public String getText() {
      return editor.getText();
   }

   /**
    * Same effect as the Clear context-menu item.
    */
   public void reset() {
      editor.setText("");
   }

   /**
    * Uses the document length rather than getText, so no string is built; whitespace-only content
    * still counts as text.
    */
   public boolean hasText() {
      Document doc = editor.getDocument();
      return doc.getLength() != 0;
   }

   /**
    * Collects the e-mail addresses of the recipient key rings, leaving out the store's default and
    * recovery keys. The HashSet merges duplicates, so two key rings with the same address yield
    * one entry, and the array order is not defined. An empty vector, or one holding only those two
    * keys, gives an empty array.
    */
   public static String[] buildEmailAddressList(Vector<KeyRing> encFor) {
      PGPKeyStore kstore = PGPKeyStore.getInstance();
      long defaultKeyId = kstore.getDefaultKeyId();
      long recoveryKeyId = kstore.getRecoveryKeyId();
      HashSet<String> dest = new HashSet<String>();
      for(KeyRing keyRing : encFor) {
         long keyId = keyRing.getKeyId();
         if(keyId != defaultKeyId && keyId != recoveryKeyId)
            dest.add(keyRing.getEmail());
      }
      return dest.toArray(new String[dest.size()]);
   }

   public boolean getStatus() {
      return bStatusOk;
   }

   public void protectText() {
      // Reset first, so that every early return below reports failure through getStatus.
      bStatusOk = false;
      if(!hasText()) {
         JOptionPane.showMessageDialog(this,
            "Please type or paste in some text first.",
            "Warning",
            JOptionPane.WARNING_MESSAGE);
         return;
      }
      // For two program types the feature is refused outright, before any thread or wait box is
      // created.
      if(Boot.PROGRAM_TYPE == Boot.ProgramType.FAOPGP_READER) {
         JOptionPane.showMessageDialog(this,
            "Signing and Protection features in secure text editor are disabled in FileAssurity OpenPGP Reader",
            Version.NAME,
            JOptionPane.WARNING_MESSAGE);
         return;
      }
      if(Boot.PROGRAM_TYPE == Boot.ProgramType.FAOPGP_LITE) {
         JOptionPane.showMessageDialog(this,
            "Signing and Protection features in secure text editor are disabled in FileAssurity OpenPGP Lite",
            Version.NAME,
            JOptionPane.WARNING_MESSAGE);
         return;
      }

      // In shell mode waitBox stays null, and every use of it below is guarded by !bShell.
      WaitBox waitBox;
      if(!bShell) {
         // The close button stays disabled until the worker's finally block, so the panel cannot
         // be closed while the worker writes to the editor.
         xButton.setEnabled(false);
         waitBox = new WaitBox(Main.mainWnd, "Please wait while protecting text...");
      }
      else
         waitBox = null;
      Thread t = new Thread() {
         public void run() {
            try {
               // The worker waits until the box is displayed, so the hide and dispose calls in
               // finally cannot run before the box appears.
               if(!bShell)
                  waitBox.waitUntilDisplayed();

               // Encodes with the platform default charset; the output is decoded the same way
               // below.
               byte[] inBytes = editor.getText().getBytes();
               ByteArrayInputStream inStream = new ByteArrayInputStream(inBytes);
               ByteArrayOutputStream outStream = new ByteArrayOutputStream();
               Vector<KeyRing> encFor = protectFor.getSelectedKeyRings();
               Vector<KeyRing> sign = signAs.getSelectedKeyRings();

               PGPKeyStore kstore = PGPKeyStore.getInstance();
               // The checks run in order and the first match wins. For example, with encryption
               // forbidden, signing allowed and both kinds of key selected, the first check fails
               // and the second shows the encryption message. The combined message appears only
               // when both are forbidden and both are selected.
               boolean bUseEnc = kstore.getSwitch("Policy_UseEncryption");
               boolean bUseSign = kstore.getSwitch("Policy_UseSigning");
               if(!bUseEnc && !bUseSign && encFor.size() > 0 && sign.size() > 0) {
                  JOptionPane.showMessageDialog(SecureEditor.this,
                    "You aren't allowed to use encryption and signing.",
                    "Policy",
                    JOptionPane.INFORMATION_MESSAGE);
                  return;
               }
               if(!bUseEnc && encFor.size() > 0) {
                  JOptionPane.showMessageDialog(SecureEditor.this,
                    "You aren't allowed to use encryption.",
                    "Policy",
                    JOptionPane.INFORMATION_MESSAGE);
                  return;
               }
               if(!bUseSign && sign.size() > 0) {
                  JOptionPane.showMessageDialog(SecureEditor.this,
                    "You aren't allowed to use signing.",
                    "Policy",
                    JOptionPane.INFORMATION_MESSAGE);
                  return;
               }
               // Reached only when the policy allows the selection, so an empty selection gets its
               // own error.
               if(encFor.size() == 0 && sign.size() == 0) {
                  JOptionPane.showMessageDialog(SecureEditor.this,
                     "Please select a signing key and/or encryption keys.",
                     "Error",
                     JOptionPane.ERROR_MESSAGE);
                  return;
               }

               Options opts = Options.getOptions(ModalDialog.STANDARD_MODAL);
               PGPEncryptor pgpEncryptor = null;
               // If there are recipients, the encryptor encrypts for them and also signs when a
               // signing key is selected. Otherwise it signs only, with null in place of the
               // recipient list. The options decide the compatibility flag passed on.
               if(encFor.size() > 0) {
                  pgpEncryptor = new PGPEncryptor(encFor,
                                                  sign.size() > 0 ? sign.get(0) : null,
                                                  true,
                                                  opts.isProtectCompat(),
                                                  new DefaultCancelable());
               }
               else if(sign.size() > 0) {
                  pgpEncryptor = new PGPEncryptor(null,
                                                  sign.get(0),
                                                  true,
                                                  opts.isProtectCompat(),
                                                  new DefaultCancelable());
               }
               if(pgpEncryptor == null)
                  return;
               // The whole plaintext is handed over as one in-memory stream together with its byte
               // length, and the output is collected in memory.
               pgpEncryptor.process("", inBytes.length, new Date(), inStream, outStream);

               String encText = new String(outStream.toByteArray());
               // The caret is moved to 0 before the text is replaced; the armored result is then
               // selected and copied to the clipboard, ready to paste elsewhere.
               editor.setCaretPosition(0);
               editor.setText(encText);
               editor.selectAll();
               editor.copy();

               // Mail is sent on a separate thread, so the worker can finish and close the wait
               // box without waiting for the native mail call. A non-zero return code is shown as
               // an error.
               if(opts.checkSend.isSelected()) {
                  Thread t = new Thread() {
                     public void run() {
                        String[] emptyNameList = new String[0];
                        int nResult = Native.sendEmail(buildEmailAddressList(encFor),
                                                       emptyNameList,
                                                       emptyNameList,
                                                       "",
                                                       emptyNameList,
                                                       encText);
                        if(nResult != 0) {
                           JOptionPane.showMessageDialog(SecureEditor.this,
                                                         "Failed to create e-mail. Error code: " + nResult,
                                                         "Error",
                                                         JOptionPane.ERROR_MESSAGE);
                        }
                     }
                  };
                  t.start();
               }

               // Set before the mail thread finishes, so a mail failure does not change the
               // status.
               bStatusOk = true;
            }
            catch(Exception e) {
               // Any failure during policy reading, encryption or editor update ends here; the
               // message includes the exception text, and the status stays false.
               e.printStackTrace();
               JOptionPane.showMessageDialog(SecureEditor.this,
                                             "Failed to secure text. Error: " + e.getMessage(),
                                             "Error",
                                             JOptionPane.ERROR_MESSAGE);
            }
            finally {
               // Runs also after the policy and selection returns above, so the wait box is closed
               // and the close button re-enabled on every path.
               if(!bShell) {
                  waitBox.setVisible(false);
                  waitBox.dispose();
                  xButton.setEnabled(true);
               }
            }
         }
      };
      // The thread is started before the wait box is shown, which is why the worker waits for it
      // with waitUntilDisplayed.
      t.start();
      if(!bShell)
         waitBox.setVisible(true);
      else try {
         // Joining makes the result of getStatus final when protectText returns in shell mode; an
         // interrupt ends the wait early, and the status may not yet be set.
         t.join();
      }
      catch(InterruptedException ie) {}
   }

   // Drops anything in front of the first armored PGP block header.
   private String stripText(String txt) {
      // Three headers are tried in a fixed order: message, private key, public key. The first type
      // found wins, even if another type's header comes earlier in the text; for a public key
      // block followed by a message, the result starts at the message. A header must begin a line
      // and be followed by whitespace. Text with no header is returned unchanged.
      try {
         Pattern pattern = Pattern.compile("^\\-\\-\\-\\-\\-BEGIN PGP MESSAGE\\-\\-\\-\\-\\-\\s", Pattern.MULTILINE | Pattern.UNIX_LINES);
         Matcher matcher = pattern.matcher(txt);
         if(matcher.find())
            return txt.substring(matcher.start(), txt.length());

         pattern = Pattern.compile("^\\-\\-\\-\\-\\-BEGIN PGP PRIVATE KEY BLOCK\\-\\-\\-\\-\\-\\s", Pattern.MULTILINE | Pattern.UNIX_LINES);
         matcher = pattern.matcher(txt);
         if(matcher.find())
            return txt.substring(matcher.start(), txt.length());

         pattern = Pattern.compile("^\\-\\-\\-\\-\\-BEGIN PGP PUBLIC KEY BLOCK\\-\\-\\-\\-\\-\\s", Pattern.MULTILINE | Pattern.UNIX_LINES);
         matcher = pattern.matcher(txt);
         if(matcher.find())
            return txt.substring(matcher.start(), txt.length());

         return txt;
      }
      catch(PatternSyntaxException pse) {
         return txt;
      }
   }

   /**
    * & is replaced first so the entities added afterwards are not escaped again. String.valueOf
    * turns null into "null". Quotes are escaped too, so the result suits element text and
    * attribute values.
    */
   static String escapeHtml(String s) {
      // For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
      return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }

   public void unprotectText() {
      Component root = SwingUtilities.getRoot(this);
      // An empty editor is first filled from the clipboard; the error appears only if it is still
      // empty after pasting.
      if(!hasText()) {
         editor.paste();
         if(!hasText()) {
            JOptionPane.showMessageDialog(this,
               "You have not provided any secure text to unprotect.",
               "Error",
               JOptionPane.ERROR_MESSAGE);
            return;
         }
      }

      // getRoot returns the top-level window; the wait box and the log dialog are owned by it,
      // whether it is a dialog or a frame.
      WaitBox waitBox;
      if(root instanceof JDialog)
         waitBox = new WaitBox((JDialog)root, "Please wait while unprotecting text...");
      else
         waitBox = new WaitBox((JFrame)root, "Please wait while unprotecting text...");
      Thread t = new Thread() {
         public void run() {
            // The text is stripped and encoded with the default charset before the worker waits
            // for the box, so the editor is read as it was when the thread started.
            String txt = SecureEditor.this.stripText(editor.getText());
            byte[] crtText = txt.getBytes();
            waitBox.waitUntilDisplayed();
            try {
               ByteArrayOutputStream bOut = new ByteArrayOutputStream();
               // The security info is queried before process is called, so the key check depends
               // only on what the constructor has read.
               PGPDecrypter pgpDecrypter = new PGPDecrypter(new ByteArrayInputStream(crtText), bOut);
               if(pgpDecrypter.getSecurityInfo().isKey()) {
                  // The wait box is closed before the modal question, so it cannot cover the
                  // prompt.
                  waitBox.dispose();
                  int nChoice = JOptionPane.showConfirmDialog(SecureEditor.this,
                     "Protected text contains a key. Do you want to import it?",
                     "Secure text editor",
                     JOptionPane.YES_NO_OPTION);
                  if(nChoice == JOptionPane.YES_OPTION) {
                     // The keys are read from a new stream over the same stripped bytes, not from
                     // the decrypter's stream.
                     Vector<KeyRing> importKeys = PGPKeyStore.readOpenPGPKeys(new ByteArrayInputStream(crtText));
                     ImportKeysDlg importKeysDlg = ImportKeysDlg.createDialog(SwingUtilities.getWindowAncestor(SecureEditor.this),
                        importKeys,
                        false);
                     if(importKeysDlg != null) {
                        importKeysDlg.setVisible(true);
                        // The store is saved only when at least one key was imported; zero gets
                        // its own message.
                        int keysImported = importKeysDlg.getNumberOfKeysImported();
                        if(keysImported > 0) {
                           JOptionPane.showMessageDialog(SecureEditor.this,
                              "Successfully imported " + importKeysDlg.getNumberOfKeysImported() + " keys.",
                              "Import",
                              JOptionPane.INFORMATION_MESSAGE);
                           PGPKeyStore.getInstance().save();
                        }
                        else if(keysImported == 0) {
                           JOptionPane.showMessageDialog(SecureEditor.this,
                              "No keys were imported.",
                              "Import",
                              JOptionPane.INFORMATION_MESSAGE);
                        }
                     }
                  }
                  // Returns without building a log; the finally block still disposes the wait box
                  // if it is showing.
                  return;
               }

               // The report is HTML and starts with the log image and a rule; each branch below
               // adds its own section.
               StringBuilder sbuf = new StringBuilder();
               sbuf.append(Tags.getLogImage()).append("<br>");
               sbuf.append("<hr>");

               pgpDecrypter.process(PGPKeyStore.getInstance());
               SecurityInfo securityInfo = pgpDecrypter.getSecurityInfo();
               // There are three outcomes: encrypted without a usable key, which lists the
               // recipient key IDs not found; signed by an unknown signer with no decryption
               // possible, which shows a warning; anything else, where the plaintext is taken and
               // the full report is written.
               if(securityInfo.isEncrypted() && !securityInfo.isDecryptPossible()) {
                  sbuf.append("<font color=\"#800000\">");
                  sbuf.append("<b>You do not have the unprotect key for this text.");
                  sbuf.append("</b></font><br><br>");
                  sbuf.append("The text was encrypted for:<ul>");
                  Vector<Long> unknownRecipients = securityInfo.getUnknownEncryptors();
                  for(long recip : unknownRecipients)
                     sbuf.append("<li>").append(Utils.formatKeyId(recip)).append("</li>");
                  sbuf.append("</ul>");
                  sbuf.append("<br><hr>");
               }
               else if(securityInfo.isSigned() && securityInfo.getSigner() == null && !securityInfo.isDecryptPossible()) {
                  sbuf.append("<font color=\"#800000\">");
                  sbuf.append("<b>You can't check the signature for this text because you don't know the signer.");
                  sbuf.append("</b></font>");
                  sbuf.append("<br><hr>");
               }
               else {
                  // bOut is read only after the decrypter is closed.
                  pgpDecrypter.close();
                  byte[] decText = bOut.toByteArray();
                  String decStr = new String(decText);
                  int length = decStr.length();
                  boolean binary = false;
                  // Any ISO control character other than CR, LF or tab marks the content as
                  // binary; for example, one NUL or ESC character is enough.
                  for(int i = 0; i < length; i++) {
                     char ch = decStr.charAt(i);
                     if(Character.isISOControl(ch) && ch != '\r' && ch != '\n'
                        && ch != '\t') {
                        binary = true;
                        break;
                     }
                  }
                  // Binary content is never put into the editor; its raw bytes can be saved to a
                  // chosen file instead, and the report below is written either way.
                  if(binary) {
                     int nChoice = JOptionPane.showConfirmDialog(SecureEditor.this,
                        "Unprotected text contains non-printable characters. Do you want to save it in a file?",
                        "Secure editor",
                        JOptionPane.YES_NO_OPTION);
                     if(nChoice == JOptionPane.YES_OPTION) {
                        JFileChooser jfc = new JFileChooser();
                        if(jfc.showSaveDialog(SecureEditor.this) == JFileChooser.APPROVE_OPTION) {
                           try {
                              OutputStream out = new BufferedOutputStream(new FileOutputStream(jfc.getSelectedFile()));
                              out.write(decText);
                              out.close();
                           }
                           catch(IOException ioe) {
                              JOptionPane.showMessageDialog(SecureEditor.this,
                                 "Failed to save to \"" + jfc.getSelectedFile() + "\". Error: " + ioe.getMessage(),
                                 "Error",
                                 JOptionPane.ERROR_MESSAGE);
                           }
                        }
                     }
                  }
                  else {
                     // The caret is set after the text so the view starts at the top of the
                     // decrypted text.
                     editor.setText(decStr);
                     editor.setCaretPosition(0);
                  }
                  sbuf.append("<br>The text was successfully unprotected.");
                  if(securityInfo.isEncrypted())
                     sbuf.append("<p>The text was encrypted.");
                  else
                     sbuf.append("<p>The text had NOT been encrypted.");
                  if(securityInfo.isSigned()) {
                     sbuf.append("<p> ").append(Tags.getCertImage()).append(" Signing Information");
                     sbuf.append("<ul>");
                     if(securityInfo.getSigner() != null) {
                        // The signer's user ID comes from key data and is placed inside HTML, so
                        // it is escaped; formatted key IDs are appended as they are.
                        sbuf.append("<li>The text is signed by ").append(escapeHtml(securityInfo.getSigner().getUserId())).append("</li>");
                        if(securityInfo.isSignatureValid()) {
                           sbuf.append("<li>The signature is correct</li>");
                           sbuf.append("<li>The signer is known to you</li>");
                        }
                        else {
                           sbuf.append("<li><font color=\"#800000\">");
                           sbuf.append("The signature does not validate and either the text has been changed or the signature forged");
                           sbuf.append("</font></li>");
                           sbuf.append("<li>The signer is known to you</li>");
                        }
                     }
                     else {
                        sbuf.append("<li>The text is signed by ").append(Utils.formatKeyId(securityInfo.getSignerId())).append("</li>");
                        sbuf.append("<li><font color=\"#800000\">The signer is unknown and therefore the signature cannot be checked</font></li>");
                     }
                     sbuf.append("</ul>");
                  }
                  else {
                     sbuf.append("<p> ").append(Tags.getCertImage()).append(" Signing Information");
                     sbuf.append("<p>The text had NOT been signed and its source cannot be guaranteed.");
                  }
                  sbuf.append("<br><hr>");
               }

               // The report goes to a temporary file in the default charset, and the log pane
               // loads it through its URL with setPage.
               File tempFile = File.createTempFile("FAOPGP", ".html");
               try {
                  FileOutputStream fileOut = new FileOutputStream(tempFile);
                  fileOut.write(sbuf.toString().getBytes());
                  fileOut.close();
               }
               catch(Exception e) {
                  JOptionPane.showMessageDialog(SecureEditor.this,
                     "Failed to create unprotection log. Error: " + e.getMessage(),
                     "Error",
                     JOptionPane.ERROR_MESSAGE);
                  // If the report cannot be written, no dialog is shown; the finally block still
                  // closes the wait box.
                  return;
               }

               // The log dialog is modal, so setVisible blocks until the user closes it; only then
               // is the temporary file deleted, or marked for deletion at JVM exit if deleting
               // fails.
               JDialog logDlg;
               if(root instanceof JDialog)
                  logDlg = new JDialog((JDialog)root, "Unprotect log", true);
               else
                  logDlg = new JDialog((JFrame)root, "Unprotect log", true);
               JTextPane log = new JTextPane();
               log.setEditorKit(new HTMLEditorKit());
               log.setBackground(SystemColor.info);
               log.setPage(tempFile.toURI().toURL());
               log.setEditable(false);
               logDlg.getContentPane().add(new JScrollPane(log));

               logDlg.setSize(450, 350);
               logDlg.setLocationRelativeTo(SecureEditor.this);
               logDlg.setVisible(true);
               if(!tempFile.delete())
                  tempFile.deleteOnExit();
            }
            catch(PGPKeyStoreException pkse) {
               // Key store errors get a short "Invalid key." message, and the stack trace goes to
               // standard error.
               pkse.printStackTrace();
               JOptionPane.showMessageDialog(SecureEditor.this,
                                             "Invalid key.",
                                             "Error",
                                             JOptionPane.ERROR_MESSAGE);
            }
            catch(Exception e) {
               // Every other failure shows a generic message without the exception details.
               JOptionPane.showMessageDialog(SecureEditor.this,
                                             "Failed to unprotect text.",
                                             "Error",
                                             JOptionPane.ERROR_MESSAGE);
            }
            finally {
               // Covers the paths that did not already close the box, including the exception
               // paths.
               if(waitBox.isShowing())
                  waitBox.dispose();
            }
         }
      };
      t.start();
      // The worker is started first and waits with waitUntilDisplayed until this box appears.
      waitBox.setVisible(true);
   }

   public void actionPerformed(ActionEvent e) {
      // The commands are the item labels set in the constructor; an unknown command does nothing.
      String cmd = e.getActionCommand();
      if(cmd.equals("Copy"))
         editor.copy();
      else if(cmd.equals("Paste"))
         editor.paste();
      else if(cmd.equals("Select all"))
         editor.selectAll();
      else if(cmd.equals("Clear"))
         editor.setText("");
   }

   public void mouseClicked(MouseEvent e) {}

   public void mousePressed(MouseEvent e) {}

   /**
    * The menu opens only on a release that is a popup trigger, at the click point relative to the
    * editor.
    */
   public void mouseReleased(MouseEvent e) {
      if(e.isPopupTrigger())
         ctxMenu.show(editor, e.getX(), e.getY());
   }

   public void mouseEntered(MouseEvent e) {}

   public void mouseExited(MouseEvent e) {}
}
