/*
 * Starts the desktop program. It first sets the shared name, release and build values and the
 * start-up file names on Boot, then sets up the look and feel and the local folders and shows a
 * splash screen. It then reads an optional keystore password and a file to open from the
 * arguments, opens the keystore, and hands the splash and the file to the main window.
 */
package com.pelvelia;

import com.pelvelia.keystore.PGPKeyStoreException;
import com.pelvelia.start.Boot;
import com.pelvelia.ui.IconFactory;
import com.pelvelia.ui.Main;
import com.pelvelia.ui.Splash;

import java.io.File;

import javax.swing.JFrame;

public class Launcher {

	private static File keyStoreLocation;

	public static final String KEYSTORE_FILENAME = "faopen2.ks";

	public static final JFrame hw = new JFrame("FAOPGP hidden window");

	public static void main(String args[]) {

		// Setup version info
		Version.NAME = "FileAssurity OpenPGP";
		Version.NUMBER = "3.0.0";
		Version.BUILD = "323";

		// Setup Boot parms
		Boot.PROGRAM_TYPE = Boot.ProgramType.FAOPGP;
		Boot.LICENSE_FILENAME = "fainfo3.ser";
		Boot.INSTANCE_FILENAME = "fainstance3.ser";

		// Set default look and feel
		Boot.setupUI();

		// Create required local folders
		Boot.setupDirs();

		hw.setIconImage(IconFactory.getInstance().getImage("fa_logo16.gif"));

		Splash splash = new Splash("fa_pgp4_border.gif");

		splash.setVisible(true);

		String keystorePass = null;
		String executeFile = null;

		// If args are set check if any file is set to open
		if (args.length > 0) {

			for (int i = 0; i < args.length; i++) {
				// If -p option is set get keystore password
				if (args[i].equals("-p")) {
					if ((i + 1) < args.length) {
						keystorePass = args[i + 1];
						break;
					}
				}
			}

			// Without a -p password, the first argument is the file to open. With a password, a
			// file is taken only when there are more than two arguments, and it is the last one:
			// "-p secret report.pgp" opens report.pgp, while "-p secret" opens nothing.
			if (keystorePass == null && !args[0].equals("-p")) {
				executeFile = args[0];
			} else if (args.length > 2) {
				executeFile = args[args.length - 1];
			}
		}

		try {
			Boot.init(getKeystoreLocation(), keystorePass);
		} catch (PGPKeyStoreException ex) {
			System.out.println("Keystore login failed.");
			System.exit(-1);
		}

		Main m = new Main(splash, executeFile);

		m.processShowEvent();

	}

	public static File getKeystoreLocation() {

		if (keyStoreLocation == null) {
			keyStoreLocation = new File(Boot.HOME_DIR, KEYSTORE_FILENAME);
		}

		return keyStoreLocation;
	}

}
