/*
 * Checks what the main window restores at start-up, the file tree's renaming, a dialog that
 * simulates modality, and the dialog opened for shell protect requests. Start-up state is written
 * first, as menu.ser or through KeysChooser.save, and a new Main is then built with null arguments
 * to read it back. executeShellCommand is private, so it is reached through reflection, with
 * ShellProtect answered by a handler given to Gui.when.
 */
package com.pelvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvelia.Fixture;
import com.pelvelia.Gui;
import com.pelvelia.keystore.KeyRing;
import com.pelvelia.start.Boot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * What the main window brings back from the last session, its file tree and its dialogs.
 */
public class MainTest {

    @Test
    public void recentFilesAreAllBackAfterARestart() throws Exception {
        Fixture.emptyKeyStore();
        Vector<String> recent = new Vector<String>();
        // menu.ser holds the recent-file list followed by an empty second list.
        for (String name : new String[] { "c.pgp", "gone.pgp", "b.pgp", "a.pgp" })
            recent.add(File.createTempFile("recent", name).toString());
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(Boot.PROGRAM_FILES_DIR, "menu.ser")));
        out.writeObject(recent);
        out.writeObject(new Vector<String>());
        out.close();
        // gone.pgp is deleted after the list was written, so the stored list still names it while
        // the file is gone; recent is left as c, b, a.
        new File(recent.remove(1)).delete();

        Main main = new Main(null, null);
        // The three files that still exist come back in their stored order, and the missing one is
        // left out.
        assertEquals(3, main.recentFileMenu.getItemCount());
        for (int i = 0; i < 3; i++)
            assertEquals(recent.get(i), main.recentFileMenu.getItem(i).getText());
    }

    @Test
    public void keyChoicesAreBackAfterARestart() throws Exception {
        Fixture.emptyKeyStore();
        KeyRing bob = Fixture.generate("Bob"), me = Fixture.generate("Me");
        KeysChooser encryptFor = new KeysChooser(KeysChooser.KeyChooserType.ENCRYPT);
        // Each chooser type saves its own choice: Bob and Me to encrypt for, Me to sign as.
        encryptFor.load(new Vector<KeyRing>(Arrays.asList(bob, me)));
        encryptFor.save();
        KeysChooser signAs = new KeysChooser(KeysChooser.KeyChooserType.SIGN);
        signAs.load(new Vector<KeyRing>(Arrays.asList(me)));
        signAs.save();

        Main main = new Main(null, null);
        assertEquals(Arrays.asList(bob, me), main.getEncryptFor().getSelectedKeyRings());
        assertEquals(Arrays.asList(me), main.getSignAs().getSelectedKeyRings());
    }

    @Test
    public void renamedOpenFolderStillListsItsFiles() throws Exception {
        Fixture.setup();
        // A folder named old inside a new temp directory, holding one file.
        File dir = new File(java.nio.file.Files.createTempDirectory("tree").toFile(), "old");
        dir.mkdir();
        new File(dir, "a.txt").createNewFile();
        FileSystemTree tree = new FileSystemTree();
        assertTrue(tree.selectPath(dir.toString()));
        TreePath path = tree.getSelectionPath();
        tree.expandPath(path);
        // Renaming the expanded node to new renames the folder on disk, and the node still lists
        // a.txt.
        tree.getModel().valueForPathChanged(path, "new");
        assertEquals("a.txt", tree.getModel().getChild(path.getLastPathComponent(), 0).toString());
        assertTrue(new File(dir.getParentFile(), "new/a.txt").exists());
    }

    @Test(timeout = 20000)
    public void dialogThatSimulatesModalityKeepsTheEventThreadRunning() throws Exception {
        ModalDialog dlg = new ModalDialog((JFrame) null, "Wait", ModalDialog.SIMULATE_MODAL);
        // A one-shot timer hides the dialog after 300 ms; it fires on the event thread, so it only
        // runs if setVisible(true) keeps that thread processing events.
        Timer hide = new Timer(300, e -> dlg.setVisible(false));
        hide.setRepeats(false);
        hide.start();
        // invokeAndWait returns only once setVisible(true) returns, which requires the timer to
        // have hidden the dialog; otherwise the 20-second timeout fails the test.
        SwingUtilities.invokeAndWait(() -> dlg.setVisible(true));
        assertFalse(dlg.isVisible());
    }

    @Test
    public void shellProtectRequestsTickSendingAndShowTheMainWindowsChoice() throws Exception {
        Fixture.emptyKeyStore();
        KeyRing bob = Fixture.generate("Bob");
        Main main = new Main(null, null);
        main.getEncryptFor().load(new Vector<KeyRing>(Arrays.asList(bob)));
        // executeShellCommand is private, so it is called through reflection with a request whose
        // fields are separated by '*'.
        Method request = Main.class.getDeclaredMethod("executeShellCommand", String.class);
        request.setAccessible(true);
        File file = File.createTempFile("shell", ".txt");
        for (String cmd : new String[] { "protect_send", "protect_send_note" }) {
            List<Object> seen = new ArrayList<Object>();
            Gui.when(ShellProtect.class, dlg -> {
                seen.add(Gui.all(dlg.getEncryptFor(), JComboBox.class).get(0).getSelectedItem());
                seen.add(Gui.button(dlg.getContentPane(), "E-mail").isSelected());
                seen.add(Gui.button(dlg.getContentPane(), "Secure note").isSelected());
                dlg.dispose();
            });
            request.invoke(main, "0*" + cmd + "*" + file + "*");
            // Both commands show Bob, as chosen in the main window, with E-mail ticked; Secure
            // note is ticked only for protect_send_note.
            assertEquals(Arrays.asList(bob.getUserId(), true, cmd.endsWith("note")), seen);
        }
    }
}
