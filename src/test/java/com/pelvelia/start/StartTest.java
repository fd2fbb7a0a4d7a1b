/*
 * Runs the program's start-up through Boot.init on an installation whose keystore, licence,
 * instance and first-run files are deleted, then runs it again as a later start. Each dialog that
 * start-up shows is answered by a handler given to Gui.when before the call. The tests run in name
 * order and share state: a_ writes the keystore with password secret1 and the licence file, and
 * b_, c_ and d_ rely on both. The last two tests build DemoBox and ChangePasswordDlg directly to
 * check the trial's day count, its expiry and the password rules.
 */
package com.pelvelia.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvelia.Fixture;
import com.pelvelia.Gui;
import com.pelvelia.Launcher;
import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.keystore.PGPKeyStoreException;
import com.pelvelia.register.CheckLicense;
import com.pelvelia.register.ui.DemoBox;
import com.pelvelia.ui.ChangePasswordDlg;
import com.pelvelia.ui.LoginDlg;
import com.pelvelia.util.Native;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Boot.init as Launcher calls it: the first run on a new installation, then later runs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /**
     * Keystore location from Launcher, deleted before the first test and then created by a_ for
     * the tests after it.
     */
    private static File ks;
    /**
     * First label of the trial box, as read by the continueTrial handler, so the text can be
     * asserted after Boot.init returns.
     */
    private static String trialBox;

    @BeforeClass
    public static void newInstallation() throws Exception {
        Fixture.setup();
        ks = Launcher.getKeystoreLocation();
        // Deleting these four files makes the next Boot.init meet a new installation; delete
        // simply returns false for a file that is not there.
        for (File f : new File[] { ks, new File(Native.getLD(), Boot.LICENSE_FILENAME),
                new File(Native.getLD(), Boot.INSTANCE_FILENAME), new File(Boot.PROGRAM_FILES_DIR, "firstrun3.ser") })
            f.delete();
        // Writes a serialized null under the relative name firstrun3.ser, so the file lands in the
        // working directory.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("firstrun3.ser"));
        out.writeObject(null);
        out.close();
    }

    private static void continueTrial() {
        // Reads the trial text before pressing Continue, because start-up only goes on once the
        // box is left that way.
        Gui.when(DemoBox.class, box -> {
            trialBox = Gui.all(box.getContentPane(), JLabel.class).get(0).getText();
            Gui.button(box.getContentPane(), "Continue").doClick();
        });
    }

    @Test
    public void a_firstRunCreatesTheTrialAndTheKeystore() throws Exception {
        continueTrial();
        // On a first run the password dialog must offer exactly two fields, new and confirmation,
        // with no field for an old password.
        Gui.when(ChangePasswordDlg.class, dlg -> {
            List<JPasswordField> fields = Gui.all(dlg.getContentPane(), JPasswordField.class);
            assertEquals(2, fields.size());
            fields.get(0).setText("secret1");
            fields.get(1).setText("secret1");
            Gui.button(dlg.getContentPane(), "OK").doClick();
        });
        // Must come after the handlers above, because init shows the trial box and the password
        // dialog itself.
        Boot.init(ks, null);

        assertTrue(Boot.firstRun);
        assertEquals("Day 1 of your 15 day license", trialBox);
        assertEquals("FileAssurity OpenPGP - day 1 of your 15 day license", Boot.title);
        assertTrue(new File(Boot.PROGRAM_FILES_DIR, "firstrun3.ser").exists());
        // Logging in with the password typed into the dialog shows that the keystore was written
        // under it.
        PGPKeyStore.getInstance().login(ks, "secret1");
    }

    @Test
    public void b_laterRunAsksForThePassword() throws Exception {
        // Boot.firstRun is static and a_ left it true, so it is reset here for init to take the
        // later-run path.
        Boot.firstRun = false;
        continueTrial();
        // One handler types a wrong password and then the right one, so the login dialog must stay
        // open after the refusal and record its message in Gui.messages.
        Gui.when(LoginDlg.class, dlg -> {
            JPasswordField field = Gui.all(dlg.getContentPane(), JPasswordField.class).get(0);
            field.setText("wrong");
            Gui.button(dlg.getContentPane(), "OK").doClick();
            field.setText("secret1");
            Gui.button(dlg.getContentPane(), "OK").doClick();
        });
        Boot.init(ks, null);

        assertTrue(!Boot.firstRun);
        assertTrue(Gui.messages.contains("Wrong password. Try again."));
        // Still day 1, since the licence was written by a_ in this same run.
        assertEquals("Day 1 of your 15 day license", trialBox);
    }

    @Test
    public void c_wrongPasswordOptionFailsTheLogin() throws Exception {
        try {
            // Opening the keystore from a_ with a wrong password must throw an exception flagged
            // as a wrong password; fail() trips if nothing is thrown.
            PGPKeyStore.initialize(ks, "wrong");
            fail();
        } catch (PGPKeyStoreException e) {
            assertTrue(e.isWrongPassword());
        }
    }

    @Test
    public void d_changedLicenceFileIsRefused() throws Exception {
        File licence = new File(Native.getLD(), Boot.LICENSE_FILENAME);
        RandomAccessFile f = new RandomAccessFile(licence, "rw");
        // Flips every bit of the byte at offset 20 (for example 0x0F becomes 0xF0); the read needs
        // a licence longer than 20 bytes, as written by a_.
        f.seek(20);
        int b = f.read();
        f.seek(20);
        f.write(b ^ 0xff);
        f.close();
        assertNull(CheckLicense.checkLicense());
    }

    /** The trial box for the time since the licence was made, hidden once shown. */
    private static DemoBox trial(long timePassed) {
        Gui.when(DemoBox.class, box -> box.setVisible(false));
        // A 15-day trial box whose age is timePassed; the handler above hides the box as soon as
        // it appears.
        return new DemoBox(null, 15, timePassed, true, true, CheckLicense.LT_TRIAL15);
    }

    @Test
    public void e_trialCountsDaysAndExpires() throws Exception {
        // The day shown is the count of whole DAYs passed plus one: 2 DAYs and one unit more gives
        // day 3, and one unit short of 15 DAYs is still day 15.
        assertEquals("FileAssurity OpenPGP - day 3 of your 15 day license", trial(2 * Fixture.DAY + 1).getMainTitle());
        assertEquals("FileAssurity OpenPGP - day 15 of your 15 day license", trial(15 * Fixture.DAY - 1).getMainTitle());
        // At exactly 15 DAYs the trial has expired, and both the title and the first label say so.
        DemoBox expired = trial(15 * Fixture.DAY);
        assertEquals("FileAssurity OpenPGP license has expired", expired.getMainTitle());
        assertEquals("The license has expired.", Gui.all(expired.getContentPane(), JLabel.class).get(0).getText());
        // Only looks up the Exit button on the expired box; it is not pressed.
        Gui.button(expired.getContentPane(), "Exit");
    }

    /** Enters the passwords (old if asked, new, confirmation) and presses OK. */
    private static String password(String current, String... typed) {
        // With current null there is no old-password field, so typed fills new and confirmation;
        // with current given, typed[0] goes to the old-password field.
        ChangePasswordDlg dlg = new ChangePasswordDlg(current);
        List<JPasswordField> fields = Gui.all(dlg.getContentPane(), JPasswordField.class);
        for (int i = 0; i < typed.length; i++)
            fields.get(i).setText(typed[i]);
        Gui.button(dlg.getContentPane(), "OK").doClick();
        // getPassword is null whenever the dialog refused the input, and the new password once it
        // was accepted.
        return dlg.getPassword();
    }

    @Test
    public void f_newPasswordsAreChecked() throws Exception {
        // Each refused case leaves its reason as the last message: an empty password, two entries
        // that differ, then a wrong old password.
        assertNull(password(null, "", ""));
        assertEquals("Password is required.", Gui.lastMessage());
        assertNull(password(null, "secret1", "secret2"));
        assertEquals("The passwords do not match.", Gui.lastMessage());
        assertNull(password("secret1", "wrong", "secret2", "secret2"));
        assertEquals("The old password is wrong.", Gui.lastMessage());
        assertEquals("secret2", password("secret1", "secret1", "secret2", "secret2"));
    }
}
