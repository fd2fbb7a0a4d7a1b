/*
 * Drives the key manager's dialogs and models against a fresh key store: GenerateKeyDlg through
 * its combos and text fields, GroupsPanel through its add_group action, certificate tables and
 * properties dialogs, a key table's popup menu, and KeysChooser choosing a group. Dialogs that
 * open themselves are answered by handlers given to Gui.when; others are built and clicked
 * directly. certify adds one key's certification of another by rebuilding the owner's secret ring,
 * so that certification paths can be checked. Frames shown for a test are disposed at its end.
 */
package com.pelvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvelia.Fixture;
import com.pelvelia.Gui;
import com.pelvelia.keystore.CertificateModel;
import com.pelvelia.keystore.KeyRing;
import com.pelvelia.keystore.PGPCertificateTableModel;
import com.pelvelia.keystore.PGPKeyStore;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.junit.Test;

/**
 * The key manager's dialogs: generating keys, adding groups, the certificates of a key.
 */
public class KeyManagerTest {

    /**
     * Long date format in the default locale, used both to type dates into the dialog and to
     * compare dates read back.
     */
    private static final DateFormat DATE = DateFormat.getDateInstance(DateFormat.LONG);

    /** Fills the generate dialog (name, e-mail, from, until) and presses OK. */
    private static GenerateKeyDlg generate(int type, int size, String name, String from, String until) {
        // Combo 0 picks the key type by index and combo 1 the size; text fields 0 to 3 are name,
        // e-mail, valid from and valid until.
        GenerateKeyDlg dlg = new GenerateKeyDlg(null);
        List<JComboBox> combos = Gui.all(dlg.getContentPane(), JComboBox.class);
        combos.get(0).setSelectedIndex(type);
        // The int size is boxed to an Integer, which is the item that gets selected.
        combos.get(1).setSelectedItem(size);
        List<JTextField> fields = Gui.all(dlg.getContentPane(), JTextField.class);
        fields.get(0).setText(name);
        fields.get(1).setText("someone@example.org");
        fields.get(2).setText(from);
        fields.get(3).setText(until);
        Gui.button(dlg.getContentPane(), "OK").doClick();
        return dlg;
    }

    @Test
    public void generatesRsaAndDsaElGamalKeys() throws Exception {
        PGPKeyStore ks = Fixture.emptyKeyStore();
        Date now = new Date();
        String until = DATE.format(new Date(now.getTime() + 400 * Fixture.DAY));
        // Type 0 gives an RSA key and type 1 a DSA/ElGamal key; the first key generated becomes
        // the default key.
        assertTrue(generate(0, 1024, "Rita, R.", DATE.format(now), until).wasKeyGenerated());
        assertTrue(generate(1, 2048, "Dora", DATE.format(now), until).wasKeyGenerated());

        Vector<KeyRing> keys = new Vector<KeyRing>(Collections.list(ks.getOwnKeys()));
        // Sorting by the rings' own order puts Dora's key before Rita's, which the two lines below
        // rely on.
        Collections.sort(keys);
        assertEquals(2, keys.size());
        KeyRing dora = keys.get(0), rita = keys.get(1);
        assertEquals("Rita, R.", rita.getName());
        assertEquals("someone@example.org", rita.getEmail());
        assertTrue(rita.isRSAKey() && rita.isDefaultKey());
        assertEquals(1024, rita.getEncryptionKeySize());
        assertFalse(dora.isRSAKey() || dora.isDefaultKey());
        assertEquals(2048, dora.getEncryptionKeySize());
        // The date typed into the until field becomes the notAfter date of the key's X.509
        // certificate.
        assertEquals(until, DATE.format(rita.getX509Certificates().nextElement().getNotAfter()));
    }

    @Test
    public void generateRefusesMissingNameAndBadDates() throws Exception {
        PGPKeyStore ks = Fixture.emptyKeyStore();
        Date now = new Date();
        String today = DATE.format(now), yesterday = DATE.format(new Date(now.getTime() - Fixture.DAY));
        // A name of one blank counts as missing.
        assertFalse(generate(0, 1024, " ", today, DATE.format(new Date(now.getTime() + 30 * Fixture.DAY))).wasKeyGenerated());
        assertEquals("Name and e-mail are required.", Gui.lastMessage());
        assertFalse(generate(0, 1024, "Rita", today, "").wasKeyGenerated());
        assertEquals("Please choose the date the key expires.", Gui.lastMessage());
        assertFalse(generate(0, 1024, "Rita", today, yesterday).wasKeyGenerated());
        assertEquals("The key must expire after the date it is valid from.", Gui.lastMessage());
        // None of the three refused attempts left a key in the store.
        assertFalse(ks.getOwnKeys().hasMoreElements());
    }

    @Test
    public void groupIsAddedOnceAndCancelAddsNothing() throws Exception {
        PGPKeyStore ks = Fixture.emptyKeyStore();
        GroupsPanel panel = new GroupsPanel();
        // Loads the store's groups into the panel before any add_group action is sent.
        panel.loadGroups();
        // One add_group event is reused for all three attempts; each opens an AddGroupDlg answered
        // by the handler set just before it.
        ActionEvent add = new ActionEvent(this, 0, "add_group");

        Gui.when(AddGroupDlg.class, dlg -> {
            Gui.all(dlg.getContentPane(), JTextField.class).get(0).setText("Friends");
            Gui.button(dlg.getContentPane(), "OK").doClick();
        });
        panel.actionPerformed(add);
        assertEquals(Collections.singleton("Friends"), ks.getGroups().keySet());

        // Cancel leaves the single group as it was.
        Gui.when(AddGroupDlg.class, dlg -> Gui.button(dlg.getContentPane(), "Cancel").doClick());
        panel.actionPerformed(add);
        assertEquals(1, ks.getGroups().size());

        // A second group with the same name is refused with a message, and the count stays at 1.
        Gui.when(AddGroupDlg.class, dlg -> {
            Gui.all(dlg.getContentPane(), JTextField.class).get(0).setText("Friends");
            Gui.button(dlg.getContentPane(), "OK").doClick();
        });
        panel.actionPerformed(add);
        assertEquals("Group \"Friends\" already exists.", Gui.lastMessage());
        assertEquals(1, ks.getGroups().size());
    }

    @Test
    public void certificatesOfAKeyAreListedAndShown() throws Exception {
        PGPKeyStore ks = Fixture.emptyKeyStore();
        KeyRing kr = Fixture.generate("Cert");
        // A generated key yields two certificate models, the PGP one first and the X.509 one
        // second.
        PGPCertificateTableModel model = new PGPCertificateTableModel(kr.getCertificateModels(ks));

        assertEquals(2, model.getRowCount());
        // Column 0 holds an icon, column 1 the type, column 2 who signed; no cell is editable.
        assertEquals(Icon.class, model.getColumnClass(0));
        assertFalse(model.isCellEditable(0, 1));
        for (int row = 0; row < 2; row++) {
            assertNotNull(model.getValueAt(row, 0));
            assertEquals("Self-signed", model.getValueAt(row, 2));
        }
        CertificateModel pgp = model.getCertificateModel(0), x509 = model.getCertificateModel(1);
        assertEquals("PGP", model.getValueAt(0, 1));
        assertEquals("X509", x509.getType());

        // The properties dialog has one tab for a PGP certificate and two for an X.509 one.
        assertEquals(1, Gui.all(new CertificatePropertiesDlg(null, pgp, ks, false).getContentPane(), JTabbedPane.class)
                .get(0).getTabCount());
        assertEquals(2, Gui.all(new CertificatePropertiesDlg(null, x509, ks, false).getContentPane(), JTabbedPane.class)
                .get(0).getTabCount());

        // a ring with no certificate to list still opens its properties
        new KeyPropertiesDlg(null, true, kr, new Vector<CertificateModel>(), ks);
    }

    @Test
    public void pressingTheMenuButtonOnAKeyOpensItsMenu() throws Exception {
        Fixture.emptyKeyStore();
        Fixture.generate("Menu");
        KeyPanel panel = new KeyPanel();
        panel.setKeys(PGPKeyStore.getInstance().getOwnKeys());
        JFrame frame = new JFrame();
        // The panel's root component is what goes into the frame, since the table must be showing
        // for the popup to appear.
        frame.add(panel.$$$getRootComponent$$$());
        frame.pack();
        frame.setVisible(true);
        JTable table = Gui.all(frame.getContentPane(), JTable.class).get(0);
        // A right-button press flagged as a popup trigger at (5, 5) is sent on the event thread,
        // where a popup opens.
        SwingUtilities.invokeAndWait(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0,
                InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
        boolean shown = false;
        // Searches every window for a showing popup menu, since the menu is not inside the frame's
        // content pane.
        for (java.awt.Window w : java.awt.Window.getWindows())
            for (JPopupMenu menu : Gui.all(w, JPopupMenu.class))
                shown |= menu.isShowing();
        frame.dispose();
        assertTrue(shown);
    }

    /** Adds a certification of the owner's user id by the signer's key to the key store. */
    private static void certify(PGPKeyStore ks, KeyRing signer, KeyRing owner) throws Exception {
        // Builds a SHA-1 certification over the owner's user id, signed with the signer's secret
        // key unlocked by PGPKeyStore.PRIVATE_KEY_PASS.
        PGPSignatureGenerator gen = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(
                signer.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA1).setProvider("BC"));
        gen.init(PGPSignature.DEFAULT_CERTIFICATION, signer.getSecretKeyRing().getSecretKey().extractPrivateKey(
                PGPKeyStore.PRIVATE_KEY_PASS, "BC"));
        PGPPublicKey signed = PGPPublicKey.addCertification(owner.getPublicKey(), owner.getUserId(),
                gen.generateCertification(owner.getUserId(), owner.getPublicKey()));
        // The owner's secret ring is rebuilt with the certified public key, and the old ring is
        // deleted from the store before the new one is added.
        PGPSecretKeyRing ring = owner.getSecretKeyRing();
        ks.deleteKeyRing(owner);
        Vector<KeyRing> rings = new Vector<KeyRing>();
        rings.add(new KeyRing(PGPSecretKeyRing.insertSecretKey(ring, PGPSecretKey.replacePublicKey(ring.getSecretKey(), signed))));
        ks.addKeys(rings);
    }

    /**
     * Ann and Ben certify each other, which forms a loop; the timeout fails the test if the path
     * search keeps going round it.
     */
    @Test(timeout = 30000)
    public void keysThatCertifyEachOtherEndTheCertificationPath() throws Exception {
        PGPKeyStore ks = Fixture.emptyKeyStore();
        KeyRing ann = Fixture.generate("Ann"), ben = Fixture.generate("Ben");
        certify(ks, ann, ben);
        certify(ks, ben, ann);
        List<List<String>> paths = new java.util.ArrayList<List<String>>();
        for (CertificateModel model : ks.findKeyRing(ann.getKeyId()).getCertificateModels(ks))
            paths.add(model.getCertificateChainNames());
        // One of Ann's certificates must show the path Ann then Ben, ending there instead of
        // returning to Ann.
        assertTrue(paths.contains(java.util.Arrays.asList(ann.getUserId(), ben.getUserId())));
    }

    @Test
    public void groupMadeInTheRunningProgramCanBeChosenAtOnce() throws Exception {
        PGPKeyStore ks = Fixture.emptyKeyStore();
        KeyRing ann = Fixture.generate("Ann"), ben = Fixture.generate("Ben");
        KeysChooser encryptFor = new KeysChooser(KeysChooser.KeyChooserType.ENCRYPT);
        JFrame frame = new JFrame();
        frame.add(encryptFor);
        frame.pack();
        frame.setVisible(true);
        // The group is added after the chooser is built and shown; 42 is a key id with no ring in
        // the store.
        ks.getGroups().put("Team", new Vector<Long>(java.util.Arrays.asList(ann.getKeyId(), ben.getKeyId(), 42L)));

        JComboBox combo = Gui.all(encryptFor, JComboBox.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            // The click on the combo opens a window whose showing table lists the groups, and the
            // Team row is selected in it.
            combo.dispatchEvent(new MouseEvent(combo, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            JTable table = null;
            for (java.awt.Window w : java.awt.Window.getWindows())
                for (JTable t : Gui.all(w, JTable.class))
                    if (t.isShowing())
                        table = t;
            for (int row = 0; row < table.getRowCount(); row++)
                if ("Team".equals(table.getValueAt(row, 0)))
                    table.setRowSelectionInterval(row, row);
            // The OK button sits three parents above the table.
            Gui.button(table.getParent().getParent().getParent(), "OK").doClick();
        });
        // Only Ann and Ben are chosen, since id 42 matches no ring.
        assertEquals(java.util.Arrays.asList(ann, ben), encryptFor.getSelectedKeyRings());

        // the group's keys stay chosen when the key store changes
        ks.deleteKeyRing(ben);
        assertEquals(java.util.Arrays.asList(ann), encryptFor.getSelectedKeyRings());
        ks.deleteKeyRing(ann);
        assertEquals("Not selected", combo.getSelectedItem());
        frame.dispose();
    }
}
