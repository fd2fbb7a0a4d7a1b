/*
 * Builds the model of protected files from a selection. Each file that passes ProActions.isFile,
 * checked on its lower-cased path, and does not end in .pem is read with a PGPReader; key files
 * are skipped, and the others are processed against the shared key store, added to the recent-file
 * menu and recorded as an EntryInfo with security info, path and size. The reader is closed even
 * on failure, and exceptions leave the constructor.
 */
package com.pelvelia.model;

import com.pelvelia.crypto.PGPReader;
import com.pelvelia.crypto.SecurityInfo;
import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.ui.Main;
import com.pelvelia.ui.ProActions;

import java.io.File;
import java.io.FileInputStream;

public class ProtectedFileModel extends BaseProtectedFileModel<BaseProtectedFileModel.EntryInfo>
{
	public ProtectedFileModel(File files[])
		throws Exception
	{
		super();
		if ((files == null) || (files.length == 0)) return;
		PGPKeyStore keyStore = PGPKeyStore.getInstance();
		for (File file : files) {
			String fs = file.toString().toLowerCase();
			if (!ProActions.isFile(fs) || fs.endsWith (".pem")) continue;

			PGPReader reader = null;
			try {
				reader = new PGPReader (new FileInputStream (file), fs, false);
				SecurityInfo securityInfo = reader.getSecurityInfo();
				if (securityInfo.isKey()) continue;

				reader.process (keyStore);

				String filePath = file.toString();
				Main.mainWnd.addToRecentFileMenu (filePath);
				data.add (new EntryInfo (reader.getSecurityInfo(), filePath, file.length()));
			} finally { if (reader != null) reader.close(); }
		}
	}
}
