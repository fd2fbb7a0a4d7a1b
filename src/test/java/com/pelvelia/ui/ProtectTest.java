/*
 * Tests for protecting files into PGP output and zip archives, wiping files, counting stream
 * progress, sending protected files, the secure editor's encryption, and the unprotect log and
 * key-archive table. Most tests start with Fixture.emptyKeyStore and then generate fresh key
 * rings, so keys from one test do not reach the next. The archive tests share the Options dialog
 * that Main exposes: protectTo changes it for every later run, so a Main must exist before
 * protectTo is called. Gui.choose, Gui.close and Gui.when set up answers to dialogs before the
 * call that raises them, and Gui.messages records what was shown.
 */
package com.pelvelia.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvelia.Fixture;
import com.pelvelia.Gui;
import com.pelvelia.crypto.Eraser;
import com.pelvelia.crypto.PGPEncryptor;
import com.pelvelia.keystore.KeyRing;
import com.pelvelia.model.ArchiveModel;
import com.pelvelia.start.Boot;
import com.pelvelia.ui.action.SendFileAction;
import com.pelvelia.util.Cancelable;
import com.pelvelia.util.FileListBuilder;
import com.pelvelia.util.InputStreamProgress;

import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Observable;
import java.util.Vector;
import java.util.zip.ZipFile;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPUtil;
import org.junit.Test;

/**
 * Protecting, sending and wiping files, and the secure text editor.
 */
public class ProtectTest {

    /** Counts the bytes reported and whether the run was finished. */
    private static class Observer implements Cancelable {
        /**
         * Sum of every Integer that update receives, so it equals the bytes reported in total.
         */
        int bytes;
        /**
         * cancelled is only set by a test before a run starts; finished turns true on an
         * ArchiveEvent whose isFinished is true.
         */
        boolean cancelled, finished;

        /**
         * Returns the flag exactly as the test set it; nothing in this class changes it.
         */
        public boolean wasCancelled() {
            return cancelled;
        }

        /**
         * Integer arguments are added to the byte count; any other argument is cast to
         * ArchiveEvent, so an argument of another type throws ClassCastException.
         */
        public void update(Observable o, Object arg) {
            if (arg instanceof Integer)
                bytes += (Integer) arg;
            else if (((ArchiveEvent) arg).isFinished())
                finished = true;
        }
    }

    /**
     * Creates the folder with any missing parents and writes the nine bytes of "some text",
     * replacing any older content. The caller gets back a file that exists and is never empty.
     */
    private static File file(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), "some text".getBytes());
        return f;
    }

    @Test
    public void foldersWhosePathStartsWithAnotherAreScannedToo() throws Exception {
        // "do" is a prefix of "doc" as a string, so a scan that matches paths by prefix could mix
        // the two folders up.
        File root = Files.createTempDirectory("folders").toFile();
        File doc = new File(root, "doc"), dO = new File(root, "do");
        file(doc, "a.txt");
        file(dO, "b.txt");
        // Three orders of the same selection, the last naming do/sub beside its parent. Each must
        // yield exactly a.txt, b.txt and c.txt, with nothing counted twice.
        for (File[] selection : new File[][] { { doc, dO }, { dO, doc }, { dO, new File(dO, "sub"), doc } }) {
            // do/sub has to exist before the third selection names it; writing c.txt again on
            // later passes only rewrites the same file.
            file(new File(dO, "sub"), "c.txt");
            assertEquals(3, new ArchiveModel(selection, false).getFiles().size());
            FileListBuilder builder = new FileListBuilder(selection);
            builder.build(selection);
            assertEquals(3, builder.data.size());
        }

        WipeBox wipeBox = new WipeBox((javax.swing.JFrame) null, new File[] { doc, dO }, 0);
        wipeBox.build(new File[] { doc, dO });
        // Polls up to 100 times at 50 ms, about five seconds, because the list can still be empty
        // when build returns.
        for (int i = 0; i < 100 && Gui.all(wipeBox.getContentPane(), JList.class).get(0).getModel().getSize() == 0; i++)
            Thread.sleep(50);
        assertEquals(3, Gui.all(wipeBox.getContentPane(), JList.class).get(0).getModel().getSize());
    }

    /** Counts the blocks that a wipe of a small file writes, as its progress bar is moved on. */
    private static int wipeWrites(boolean extraSecure) throws Exception {
        File f = file(Files.createTempDirectory("wipe").toFile(), "a.txt");
        int[] writes = { 0 };
        // Counts every setValue call instead of showing progress, so the total measures how often
        // the eraser reports a step.
        JProgressBar bar = new JProgressBar() {
            public void setValue(int n) {
                writes[0]++;
            }
        };
        Eraser eraser = new Eraser(f.toString());
        if (extraSecure)
            eraser.setExtraSecure();
        eraser.delete(bar);
        assertFalse(f.exists());
        return writes[0] - 1; // the bar is moved to its end once more
    }

    @Test
    public void extraSecureWipeOverwritesMoreOften() throws Exception {
        // The extra-secure option adds six reported writes to the same nine-byte file: 15 against
        // 9.
        assertEquals(9, wipeWrites(false));
        assertEquals(15, wipeWrites(true));
    }

    @Test
    public void buttonRunsOnlyOnAClickOfTheEnabledButton() throws Exception {
        ImageButton button = new ImageButton(ImageButton.PROTECT);
        int[] clicks = { 0 };
        button.addActionListener(e -> clicks[0]++);
        // Three gestures: a press and release while the button is disabled, a press that leaves
        // the button before release, then a plain press and release. Only the last one may fire.
        int[][] gestures = { { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED },
                { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_EXITED, MouseEvent.MOUSE_RELEASED },
                { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED } };
        for (int g = 0; g < gestures.length; g++) {
            // Disabled only for the first gesture (g = 0).
            button.setEnabled(g > 0);
            for (int id : gestures[g])
                button.dispatchEvent(new MouseEvent(button, id, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        }
        // Exactly one action, from the third gesture.
        assertEquals(1, clicks[0]);
    }

    @Test
    public void progressCountsEachByteOnce() throws Exception {
        Observer observer = new Observer();
        InputStream in = new InputStreamProgress(observer, new ByteArrayInputStream(new byte[5000]));
        byte[] buf = new byte[700];
        // 5000 is not a multiple of 700, so the stream is read in several chunks and the last one
        // is short. The total must still come to 5000, so a chunk counted twice, or a count for
        // the end-of-stream -1, would fail the test.
        while (in.read(buf) != -1)
            ;
        in.close();
        assertEquals(5000, observer.bytes);
    }

    @Test
    public void cancelBeforeTheFirstFileEndsTheRun() throws Exception {
        Fixture.setup();
        File dir = Files.createTempDirectory("cancel").toFile();
        ArchiveModel model = new ArchiveModel(new File[] { file(dir, "a.txt") }, false);
        File out = new File(dir, "a.txt.pgp");
        Vector<File> outputs = new Vector<File>();
        outputs.add(out);
        model.setOutputFiles(outputs);
        Observer observer = new Observer();
        // Set before the handler is built, so the cancel is already visible when the first file is
        // reached.
        observer.cancelled = true;
        // Only the constructor is called. The test then waits on the observer, so the run proceeds
        // without any further call.
        new FileArchiveHandler(observer, model, null, new Vector<KeyRing>(), null, false, false);
        for (int i = 0; i < 100 && !observer.finished; i++)
            Thread.sleep(50);
        assertTrue(observer.finished);
        // Cancelling before the first file means no output file is created.
        assertFalse(out.exists());
    }

    @Test
    public void sendAddressesTheRecipientsOfTheFiles() throws Exception {
        Fixture.emptyKeyStore();
        KeyRing me = Fixture.generate("Me"), bob = Fixture.generate("Bob");
        Vector<KeyRing> recipients = new Vector<KeyRing>();
        recipients.add(me);
        recipients.add(bob);
        File dir = Files.createTempDirectory("send").toFile();
        File protectedFile = new File(dir, "a.txt.pgp");
        FileOutputStream out = new FileOutputStream(protectedFile);
        // Encrypted to both key rings with no signing key, so the output names two recipients.
        new PGPEncryptor(recipients, null, false, false, new DefaultCancelable()).process("a.txt", 3, new Date(),
                new ByteArrayInputStream("abc".getBytes()), out);
        Vector<File> files = new Vector<File>();
        files.add(protectedFile);
        files.add(file(dir, "plain.txt"));
        // Of the two recipients only Bob's address is returned, and plain.txt adds none.
        assertArrayEquals(new String[] { "bob@example.org" }, SendFileAction.getRecipients(files));
    }

    /** Protects a text in the editor for the key, with the compatibility option as given. */
    private static boolean integrityProtected(KeyRing key, boolean compatibility) throws Exception {
        // This option is global, so the value set here stays in force for later callers until it
        // is set again.
        Options.getOptions(1).setProtectCompat(compatibility);
        KeysChooser encryptFor = new KeysChooser(KeysChooser.KeyChooserType.ENCRYPT);
        Vector<KeyRing> keys = new Vector<KeyRing>();
        keys.add(key);
        encryptFor.load(keys);
        SecureEditor editor = new SecureEditor(encryptFor, new KeysChooser(KeysChooser.KeyChooserType.SIGN), true);
        Gui.all(editor, JEditorPane.class).get(0).setText("a secret");
        editor.protectText();
        assertTrue(editor.getStatus());
        // The editor's text is read back through PGPUtil.getDecoderStream, so its first PGP object
        // must be the encrypted-data list.
        PGPObjectFactory factory = new PGPObjectFactory(
                PGPUtil.getDecoderStream(new ByteArrayInputStream(editor.getText().getBytes())));
        PGPEncryptedDataList list = (PGPEncryptedDataList) factory.nextObject();
        return ((PGPPublicKeyEncryptedData) list.get(0)).isIntegrityProtected();
    }

    @Test
    public void editorFollowsTheCompatibilityOption() throws Exception {
        Fixture.emptyKeyStore();
        KeyRing key = Fixture.generate("Editor");
        // With the compatibility option on, the message carries no integrity protection; with it
        // off, it does.
        assertFalse(integrityProtected(key, true));
        assertTrue(integrityProtected(key, false));
    }

    /** Chooses the destination of protected files in the Options dialog, with the folder typed in. */
    private static void protectTo(String destination, File folder) {
        Options options = Main.getOptions();
        // The folder field is the first text field inside the container that holds the "Folder"
        // button.
        Gui.all(Gui.button(options.getContentPane(), "Folder").getParent(), JTextField.class).get(0).setText(folder.toString());
        Gui.button(options.getContentPane(), destination).setSelected(true);
        // Saving makes the choice apply to the protect runs that follow, which is why each test
        // that depends on it calls this first.
        options.save(true);
    }

    /** The names of the archive's entries, sorted. */
    private static java.util.List<String> entryNames(File archive) throws Exception {
        try (ZipFile zip = new ZipFile(archive)) {
            // Sorted, so the comparison does not depend on the order of entries in the zip.
            return Collections.list(zip.entries()).stream().map(e -> e.getName()).sorted()
                    .collect(java.util.stream.Collectors.toList());
        }
    }

    /** Protects the file into the archive, opens the archive in the main window and changes the file. */
    private static void openChanged(Main main, Vector<KeyRing> me, File file, File archive) throws Exception {
        // Showing the Protector carries out the protection, so the archive exists before the next
        // line opens it.
        new Protector(main, new File[] { file }, null, me, false, archive, null).setVisible(true);
        main.unprotectFiles(new File[] { archive });
        // Changed after the archive is opened, so a later protect must store the new text, not the
        // archived copy.
        Files.write(file.toPath(), "new text".getBytes());
        Gui.answerOptionPanes();
    }

    @Test(timeout = 60000)
    public void archiveEntriesGetTheNamesGivenForThem() throws Exception {
        Fixture.emptyKeyStore();
        KeyRing me = Fixture.generate("Me");
        new Main(null, null);
        File folder = Files.createTempDirectory("destination").toFile();
        for (String destination : new String[] { "Folder", "Same as source" }) {
            protectTo(destination, folder);
            File dir = Files.createTempDirectory("entries").toFile();
            File archive = new File(dir, "out.zip");
            // Two files mean two entry dialogs. The handler for the second is registered only
            // inside the first, so each OK goes to its own dialog in turn.
            Gui.when(Protector.SaveAsArchiveEntry.class, first -> {
                Gui.button(first.getContentPane(), "OK").doClick();
                Gui.when(Protector.SaveAsArchiveEntry.class, second -> Gui.button(second.getContentPane(), "OK").doClick());
            });
            Protector protector = new Protector((JFrame) null, new File[] { file(dir, "a.txt"), file(dir, "b.txt") }, null,
                    new Vector<KeyRing>(Arrays.asList(me)), false, archive, null);
            protector.setSaveAs(true);
            protector.setVisible(true);

            // Both destination settings must give the same entry names, one ".pgp" entry per file.
            // The destination is passed as the failure message.
            assertEquals(destination, Arrays.asList("a.txt.pgp", "b.txt.pgp"), entryNames(archive));
        }
    }

    @Test(timeout = 60000)
    public void addingToAnOpenedArchiveInAFixedFolderOverwritesTheEntry() throws Exception {
        Fixture.emptyKeyStore();
        Vector<KeyRing> me = new Vector<KeyRing>(Arrays.asList(Fixture.generate("Me")));
        Main main = new Main(null, null);
        File dest = Files.createTempDirectory("fixed").toFile();
        protectTo("Folder", dest);
        File g = file(Files.createTempDirectory("in").toFile(), "g.txt"), archive = new File(dest, "fixed.zip");
        openChanged(main, me, g, archive);

        main.protect(main, new File[] { g }, false, "", true, true, false, me, null);
        // Protecting the same file again asks before replacing the entry of the same name.
        assertEquals("Do you want to overwrite archive entry \"g.txt.pgp\"?", Gui.lastMessage());
        // Still one entry, so the entry was replaced, not added a second time.
        assertEquals(Arrays.asList("g.txt.pgp"), entryNames(archive));
        main.actionPerformed(new java.awt.event.ActionEvent(main, 0, "unprotect"));
        // Unprotecting writes g.txt into the fixed folder with the changed text, which proves the
        // replaced entry holds the new content.
        assertEquals("new text", new String(Files.readAllBytes(new File(dest, "g.txt").toPath())));
    }

    @Test(timeout = 60000)
    public void protectingIntoANewArchiveLeavesTheOpenedOneOut() throws Exception {
        Fixture.emptyKeyStore();
        Vector<KeyRing> me = new Vector<KeyRing>(Arrays.asList(Fixture.generate("Me")));
        Main main = new Main(null, null);
        File dir = Files.createTempDirectory("new").toFile();
        protectTo("Same as source", dir);
        File g = file(dir, "g.txt"), first = new File(dir, "first.zip"), second = new File(dir, "second.zip");
        openChanged(main, me, g, first);
        byte[] opened = Files.readAllBytes(first.toPath());

        // The number of messages shown so far; only messages added after this point are checked.
        int asked = Gui.messages.size();
        Gui.choose(second);
        // The checkbox is cleared again in finally, so later tests do not inherit it even when
        // protect throws.
        Main.getOptions().checkArchive.setSelected(true);
        try {
            main.protect(main, new File[] { g }, false, "", false, false, false, me, null);
        } finally {
            Main.getOptions().checkArchive.setSelected(false);
        }
        // Protecting into second.zip must raise no question about the opened archive.
        assertEquals(Collections.emptyList(), Gui.messages.subList(asked, Gui.messages.size()));
        assertEquals(Arrays.asList("g.txt.pgp"), entryNames(second));
        assertArrayEquals(opened, Files.readAllBytes(first.toPath()));
    }

    @Test(timeout = 60000)
    public void closingTheOverwriteQuestionOfAFileSavedAsEndsTheRun() throws Exception {
        Fixture.emptyKeyStore();
        Vector<KeyRing> me = new Vector<KeyRing>(Arrays.asList(Fixture.generate("Me")));
        Main main = new Main(null, null);
        File dir = Files.createTempDirectory("saveas").toFile();
        File a = file(dir, "a.txt"), b = file(dir, "b.txt"), taken = file(dir, "taken.pgp");
        Gui.choose(taken);
        // Makes the overwrite question for taken.pgp be closed instead of answered; it is reset in
        // finally.
        Gui.close = true;
        try {
            main.protect(main, new File[] { a, b }, false, "", false, false, true, me, null);
        } finally {
            Gui.close = false;
        }
        // The existing file keeps its nine bytes.
        assertEquals("some text", new String(Files.readAllBytes(taken.toPath())));
        // Only the three original files remain. Closing the question ended the whole run, so
        // neither a.txt nor b.txt was protected under any name.
        assertEquals(Arrays.asList("a.txt", "b.txt", "taken.pgp"), Arrays.asList(dir.list()).stream().sorted()
                .collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void unprotectLogNamesEachFileAndLinksItsOutput() throws Exception {
        Fixture.emptyKeyStore();
        Vector<KeyRing> me = new Vector<KeyRing>(Arrays.asList(Fixture.generate("Me")));
        File dir = Files.createTempDirectory("log").toFile();
        // The second name contains "<" and ">", which an HTML log has to escape.
        File[] files = { new File(dir, "a.txt.pgp"), new File(dir, "b<i>.txt.pgp") };
        for (File f : files) {
            FileOutputStream out = new FileOutputStream(f);
            new PGPEncryptor(me, me.get(0), false, false, new DefaultCancelable()).process(f.getName().replace(".pgp", ""), 3,
                    new Date(), new ByteArrayInputStream("abc".getBytes()), out);
            out.close();
        }
        ProtectedFilePanel panel = new ProtectedFilePanel(files, false);
        new JFrame().add(panel);
        panel.extract();

        // The log is read from log.html under Boot.HOME_DIR after extraction.
        String log = new String(Files.readAllBytes(new File(Boot.HOME_DIR, "\\log\\log.html").toPath()));
        for (int i = 0; i < 2; i++) {
            // The expected output path, with "<" and ">" escaped as the log writes them.
            String out = files[i].toString().replace(".pgp", "").replace("<", "&lt;").replace(">", "&gt;");
            // Each file is numbered from 1 in extraction order, followed by a link to its output.
            assertTrue(log.contains((i + 1) + ") " + Tags.getHref(out, out)));
        }
        // The raw "<i>" from the file name never appears, so every place the log shows the name
        // escapes it.
        assertFalse(log.contains("<i>"));
    }

    @Test
    public void rightClickOnAKeyInAnArchiveOpensTheMenu() throws Exception {
        Fixture.emptyKeyStore();
        java.io.ByteArrayOutputStream key = new java.io.ByteArrayOutputStream();
        Fixture.generate("Me").exportPGPKeyRing(key, null);
        File zip = File.createTempFile("keys", ".zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(zip))) {
            // The exported key is the archive's only entry, so the table has exactly one row.
            out.putNextEntry(new java.util.zip.ZipEntry("me.asc"));
            out.write(key.toByteArray());
        }
        JFrame frame = new JFrame();
        frame.add(new ProtectedFilePanel(new File[] { zip }, false));
        frame.pack();
        frame.setVisible(true);
        javax.swing.JTable table = Gui.all(frame.getContentPane(), javax.swing.JTable.class).get(0);
        table.setRowSelectionInterval(0, 0);
        // A right click on the selected row, with the BUTTON3 mask and button set on the event.
        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, java.awt.event.InputEvent.BUTTON3_MASK,
                5, 5, 1, false, MouseEvent.BUTTON3));
        boolean shown = false;
        // Any popup menu in the frame that is showing counts.
        for (javax.swing.JPopupMenu menu : Gui.all(frame, javax.swing.JPopupMenu.class))
            shown |= menu.isShowing();
        // Disposed before the assertion, so the frame does not stay open when the check fails.
        frame.dispose();
        assertTrue(shown);
    }
}
