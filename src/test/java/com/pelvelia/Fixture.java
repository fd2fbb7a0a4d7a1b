package com.pelvelia;

import com.pelvelia.keystore.KeyRing;
import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.start.Boot;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.util.Date;

/**
 * The program's setup as Launcher makes it, in the folders the build gives the tests
 * (user.home and the working directory, which holds what an installer leaves).
 */
public final class Fixture {

    /**
     * 86,400,000 ms; the L keeps the product in long arithmetic.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;

    public static void setup() throws Exception {
        // Runs once per JVM: a set home directory means setup has already happened.
        if (Boot.HOME_DIR != null)
            return;
        Version.NAME = "FileAssurity OpenPGP";
        Version.NUMBER = "3.0.0";
        Version.BUILD = "323";
        Boot.PROGRAM_TYPE = Boot.ProgramType.FAOPGP;
        Boot.LICENSE_FILENAME = "fainfo3.ser";
        Boot.INSTANCE_FILENAME = "fainstance3.ser";
        Boot.setupUI();
        Boot.setupDirs();
        // The provider and native library are in place before the key store starts.
        Security.addProvider(Boot.getSecurityProvider());
        System.loadLibrary("FAPGPUtils");
        PGPKeyStore.main(new String[0]);
        // From here on every option pane is answered with its first choice.
        Gui.answerOptionPanes();
    }

    /** Logs the key store into a new empty keystore file with the password "password". */
    public static PGPKeyStore emptyKeyStore() throws Exception {
        setup();
        File ks = File.createTempFile("keystore", ".ks");
        // Each call logs into a new copy of default.ks from the working directory, leaving that
        // file untouched.
        Files.copy(new File("default.ks").toPath(), ks.toPath(), StandardCopyOption.REPLACE_EXISTING);
        PGPKeyStore.getInstance().login(ks, "password");
        return PGPKeyStore.getInstance();
    }

    /** Generates an RSA key of the name into the key store and returns it. */
    public static KeyRing generate(String name) throws Exception {
        PGPKeyStore ks = PGPKeyStore.getInstance();
        Date now = new Date();
        ks.generateKeyRing(PGPKeyStore.KeyType.RSA, 1024, name, name.toLowerCase() + "@example.org", now,
                new Date(now.getTime() + 30 * DAY), "", "CN=" + name, false);
        // The first own key with that exact name is returned.
        for (KeyRing kr : java.util.Collections.list(ks.getOwnKeys()))
            if (kr.getName().equals(name))
                return kr;
        throw new AssertionError(name);
    }
}
