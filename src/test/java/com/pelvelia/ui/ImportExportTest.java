/*
 * Reads PKCS#12, PEM and exported OpenPGP keys into KeyRing lists, adds them to an empty key store
 * through ImportKeysDlg, and walks ExportDialog to write a key file. readP12 answers the import
 * password dialog with a wrong password and then p12pass, and asserts that exactly one refusal
 * message was shown. Each test starts from Fixture.emptyKeyStore, and exportedPublicKey uses the
 * store's own export to produce public-only rings. Gui.close makes a question dialog be closed
 * instead of answered, and the tests reset it afterwards.
 */
package com.pelvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvelia.Fixture;
import com.pelvelia.Gui;
import com.pelvelia.crypto.PGPEncryptor;
import com.pelvelia.crypto.PGPReader;
import com.pelvelia.keystore.KeyRing;
import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.keystore.PKCS7Writer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.junit.Test;

/**
 * Importing keys and certificates, and exporting a key.
 */
public class ImportExportTest {

    private static File resource(String name) throws Exception {
        // Resolves the name against the root of the test classpath and turns the resource URL into
        // a File.
        return new File(ImportExportTest.class.getResource("/" + name).toURI());
    }

    /** Reads a .p12 of the test resources, answering its password. */
    private static Vector<KeyRing> readP12(String name) throws Exception {
        return readP12(resource(name));
    }

    /** Reads a .p12, answering a wrong password first, then the right one. */
    private static Vector<KeyRing> readP12(File file) throws Exception {
        // Collects every message seen after the wrong password, so the assert below can check
        // there was exactly one refusal with that exact text.
        Vector<String> answers = new Vector<String>();
        Gui.when(ImportPasswordDlg.class, dlg -> {
            JPasswordField password = Gui.all(dlg.getContentPane(), JPasswordField.class).get(0);
            password.setText("wrong");
            Gui.button(dlg.getContentPane(), "OK").doClick();
            answers.add(Gui.lastMessage());
            password.setText("p12pass");
            Gui.button(dlg.getContentPane(), "OK").doClick();
        });
        // Starts the read; the password dialog it shows is answered by the handler registered
        // above.
        Vector<KeyRing> keys = PGPKeyStore.readPKCS12File(null, file);
        assertEquals(Collections.singletonList("Wrong password. Please try again."), answers);
        return keys;
    }

    /** Generates a key of the name and reads back its public key as the program exports it. */
    private static KeyRing exportedPublicKey(String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Generates the key in the current store and exports it as the program does, so the ring
        // read back holds only what the export wrote.
        Fixture.generate(name).exportPGPKeyRing(out, null);
        return PGPKeyStore.readOpenPGPKeys(new ByteArrayInputStream(out.toByteArray())).get(0);
    }

    @Test
    public void p12KeyIsImportedAndDecryptsAndSigns() throws Exception {
        PGPKeyStore ks = Fixture.emptyKeyStore();
        Vector<KeyRing> keys = readP12("self.p12");
        assertEquals(1, keys.size());
        KeyRing bob = keys.get(0);
        assertTrue(bob.isPrivate());
        // self.p12 holds one private key whose user id and X.509 subject name both come from the
        // certificate.
        assertEquals("Bob Self <bob@example.org>", bob.getUserId());
        // Only the first comma-separated part of the subject name is compared.
        assertEquals("CN=Bob Self", bob.getX509Certificates().nextElement().getSubjectDN().getName().split(",")[0]);
        // an unprotected ring: the import dialog asks for no second password
        assertEquals(SymmetricKeyAlgorithmTags.NULL, bob.getSecretKeyRing().getSecretKey().getKeyEncryptionAlgorithm());

        // Pressing Add key(s) puts Bob's key into the empty store; the count of imported keys must
        // be 1.
        ImportKeysDlg dlg = ImportKeysDlg.createDialog(null, keys, false);
        Gui.button(dlg.getContentPane(), "Add key(s)").doClick();
        assertEquals(1, dlg.getNumberOfKeysImported());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encrypts and signs "abc" to the rings from the file; the reader then decrypts it with
        // the store's keys, so the key added by the dialog must be usable there.
        new PGPEncryptor(keys, bob, false, false, new DefaultCancelable()).process("a.txt", 3, new Date(),
                new ByteArrayInputStream("abc".getBytes()), out);
        PGPReader reader = new PGPReader(new ByteArrayInputStream(out.toByteArray()), null, false);
        reader.process(ks);
        assertTrue(reader.getSecurityInfo().isDecryptPossible());
    }

    @Test
    public void p12ChainGivesTheKeyOnlyToItsCertificate() throws Exception {
        Fixture.emptyKeyStore();
        Vector<KeyRing> keys = readP12("chain.p12");
        assertEquals(2, keys.size());
        // The order of the two rings read from chain.p12 is not fixed, so each is picked by
        // whether it holds the private key.
        KeyRing carol = keys.get(0).isPrivate() ? keys.get(0) : keys.get(1);
        KeyRing ca = keys.get(0).isPrivate() ? keys.get(1) : keys.get(0);
        assertEquals("Carol", carol.getName());
        // The CA ring is neither private nor public: it carries only its X.509 certificate.
        assertFalse(ca.isPrivate() || ca.isPublic());
        X509Certificate caCert = ca.getX509Certificates().nextElement();
        assertEquals("CN=Test CA", caCert.getSubjectDN().getName());
        assertTrue(PGPKeyStore.isCAX509Certificate(caCert));
    }

    @Test
    public void p12TrustedCertificateIsImported() throws Exception {
        Fixture.emptyKeyStore();
        // Builds an in-memory PKCS#12 store holding only a trusted certificate entry, with no key;
        // load(null, null) is what makes an empty store usable.
        KeyStore p12 = KeyStore.getInstance("PKCS12", "BC");
        p12.load(null, null);
        p12.setCertificateEntry("ca", PGPKeyStore.readPKCS7File(resource("ca.pem")).get(0).getX509Certificates().nextElement());
        File file = File.createTempFile("trusted", ".p12");
        FileOutputStream out = new FileOutputStream(file);
        // Saves it under the same password that readP12 answers with, so exactly one
        // wrong-password refusal is expected.
        p12.store(out, "p12pass".toCharArray());
        out.close();
        Vector<KeyRing> keys = readP12(file);
        assertEquals(1, keys.size());
        // The trusted certificate alone comes back as a single ring.
        assertEquals("CN=Test CA", keys.get(0).getX509Certificates().nextElement().getSubjectDN().getName());
    }

    @Test
    public void authoritiesAloneAreCounted() throws Exception {
        PGPKeyStore ks = Fixture.emptyKeyStore();
        // closing the question whether to trust the authority adds nothing
        Gui.close = true;
        try {
            ImportKeysDlg closed = ImportKeysDlg.createDialog(null, PGPKeyStore.readPKCS7File(resource("ca.pem")), true);
            Gui.button(closed.getContentPane(), "Add key(s)").doClick();
            // Closing the question about trusting the CA imports nothing, and the store's
            // authorities stay empty.
            assertEquals(0, closed.getNumberOfKeysImported());
        } finally {
            Gui.close = false;
        }
        assertEquals(0, Collections.list(ks.getAuthorities()).size());
        // With the question answered, the same CA counts as one imported key and becomes one
        // authority.
        ImportKeysDlg dlg = ImportKeysDlg.createDialog(null, PGPKeyStore.readPKCS7File(resource("ca.pem")), true);
        Gui.button(dlg.getContentPane(), "Add key(s)").doClick();
        assertEquals(1, dlg.getNumberOfKeysImported());
        assertEquals(1, Collections.list(ks.getAuthorities()).size());
    }

    @Test
    public void selectAllTicksEveryKey() throws Exception {
        Fixture.emptyKeyStore();
        Vector<KeyRing> keys = new Vector<KeyRing>();
        // The two keys are generated and exported in a first store; the second emptyKeyStore call
        // makes sure the store they are imported into does not already hold them.
        for (String name : new String[] { "One", "Two" })
            keys.add(exportedPublicKey(name));
        PGPKeyStore ks = Fixture.emptyKeyStore();

        ImportKeysDlg dlg = ImportKeysDlg.createDialog(null, keys, false);
        Gui.button(dlg.getContentPane(), "Unselect all").doClick();
        Gui.button(dlg.getContentPane(), "Add key(s)").doClick();
        // With every box unticked, Add key(s) refuses with a message and imports nothing.
        assertEquals("You have to select at least one key to import.", Gui.lastMessage());
        Gui.button(dlg.getContentPane(), "Select all").doClick();
        Gui.button(dlg.getContentPane(), "Add key(s)").doClick();
        assertEquals(2, dlg.getNumberOfKeysImported());
        // Both keys land among the store's other keys, since they carry no private part.
        assertEquals(2, Collections.list(ks.getOtherKeys()).size());
    }

    @Test
    public void exportWritesTheSecretKeyOnlyWhenTicked() throws Exception {
        Fixture.emptyKeyStore();
        KeyRing key = Fixture.generate("Exported");
        File file = File.createTempFile("exported", ".asc");
        // Ticks the private-key export, fills its password fields, goes Back and unticks it again,
        // so the file written must hold only the public key.
        Gui.when(ExportDialog.class, dlg -> {
            Gui.button(dlg.getContentPane(), "Next").doClick();
            JCheckBox exportPrivate = Gui.all(dlg.getContentPane(), JCheckBox.class).get(0);
            exportPrivate.setSelected(true);
            Gui.button(dlg.getContentPane(), "Next").doClick();
            for (JPasswordField field : Gui.all(dlg.getContentPane(), JPasswordField.class))
                field.setText("pw");
            Gui.button(dlg.getContentPane(), "Back").doClick();
            exportPrivate.setSelected(false);
            Gui.button(dlg.getContentPane(), "Next").doClick();
            Gui.button(dlg.getContentPane(), "Next").doClick();
            // JPasswordField is a JTextField too, so password fields are skipped and only the file
            // name field gets the path.
            for (JTextField field : Gui.all(dlg.getContentPane(), JTextField.class))
                if (!(field instanceof JPasswordField))
                    field.setText(file.toString());
            Gui.button(dlg.getContentPane(), "Finish").doClick();
        });
        new ExportDialog(key, null).setVisible(true);

        String exported = new String(Files.readAllBytes(file.toPath()));
        assertTrue(exported.contains("PUBLIC KEY BLOCK"));
        assertFalse(exported.contains("PRIVATE KEY BLOCK"));

        // closing the question whether to overwrite the file keeps it
        Files.write(file.toPath(), "old".getBytes());
        Gui.when(ExportDialog.class, dlg -> {
            // Three Nexts reach the file page without ticking the private-key export.
            for (int i = 0; i < 3; i++)
                Gui.button(dlg.getContentPane(), "Next").doClick();
            for (JTextField field : Gui.all(dlg.getContentPane(), JTextField.class))
                if (!(field instanceof JPasswordField))
                    field.setText(file.toString());
            // The overwrite question is closed rather than answered; the handler then disposes the
            // dialog itself.
            Gui.close = true;
            Gui.button(dlg.getContentPane(), "Finish").doClick();
            Gui.close = false;
            dlg.dispose();
        });
        new ExportDialog(key, null).setVisible(true);
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        // The file keeps its old content, and the last message is the overwrite question.
        assertTrue(Gui.lastMessage().endsWith("already exists. Overwrite existing file?"));
    }

    @Test
    public void publicKeyExportedWhereItWasMadeKeepsItsEncryptionSubkey() throws Exception {
        Fixture.emptyKeyStore();
        // The first key in the ring is the primary key; a second key after it shows the encryption
        // subkey survived the export.
        Iterator<?> subkeys = exportedPublicKey("Fresh").getPublicKeyRing().getPublicKeys();
        subkeys.next();
        assertTrue(subkeys.hasNext());
    }

    @Test
    public void p7bListsTheCertificatesOfTheChain() throws Exception {
        Fixture.emptyKeyStore();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // A freshly generated key exports as a PKCS#7 bundle holding one certificate.
        assertEquals(1, factory.generateCertificates(new ByteArrayInputStream(
                PKCS7Writer.export(Fixture.generate("Seven")))).size());

        Vector<KeyRing> keys = readP12("chain.p12");
        // Once the chain's rings are in the store, Carol's export lists two certificates, hers and
        // the CA's.
        PGPKeyStore.getInstance().addKeys(keys);
        KeyRing carol = keys.get(0).isPrivate() ? keys.get(0) : keys.get(1);
        assertEquals(2, factory.generateCertificates(new ByteArrayInputStream(PKCS7Writer.export(carol))).size());
    }
}
