/*
 * Decrypts a PGP message and writes the plaintext either to the caller's stream or to a file in an
 * output folder, using PGPReader's packet walk. The reader calls processLiteralData when it
 * reaches the plaintext. This copy feeds the one-pass signature, if there is one, as the bytes
 * pass. verifySignature checks that signature later against the trailing signature packet.
 * verifyIntegrity runs after the walk when the session is integrity-protected.
 */
package com.pelvelia.crypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SignatureException;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPSignatureList;

public class PGPDecrypter extends PGPReader {

	private OutputFileChecker outputFileChecker;

	private OutputStream outputStream;
	private File outputFolder;

	public PGPDecrypter(InputStream in, OutputFileChecker outputFileChecker, String pgpFilePath, File outputFolder, boolean forceExternalFilename) throws IOException {

		super(in, pgpFilePath, forceExternalFilename);

		this.outputFileChecker = outputFileChecker;

		this.pgpFilePath = pgpFilePath;
		this.outputFolder = outputFolder;
	}

	public PGPDecrypter(InputStream in, OutputStream out) throws IOException {
		super(in, null, false);
		this.outputStream = out;
	}

	@Override
	protected boolean processLiteralData(PGPLiteralData pgpData) throws IOException, SignatureException {

		// Fills in the file name in securityInfo; the base result is ignored.
		super.processLiteralData(pgpData);

		OutputStream out;
		if (outputStream != null) {
			out = outputStream;
		} else {
			// The name comes from the base step; the checker may rename it, or return null to skip
			// writing.
			File outputFile = new File(outputFolder, securityInfo.getFileName());
			outputFile = outputFileChecker.checkOutputFile(outputFile);
			if (outputFile == null) {
				// Discard decrypted stream
				return false;
			}
			out = new FileOutputStream(outputFile);
		}

		try {
			InputStream in = pgpData.getInputStream();
			byte[] buf = new byte[65536];
			int len;

			while ((len = in.read(buf)) > 0) {
				if (signature != null)
					signature.update(buf, 0, len);
				out.write(buf, 0, len);
			}

			in.close();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	@Override
	protected void verifySignature(PGPSignatureList signatureList) throws PGPException, SignatureException {
		// Signer's key unknown - signature stays unverified
		if (signature == null) {
			return;
		}
		// Only the first signature in the list is checked.
		securityInfo.setSignatureValid(signature.verify(signatureList.get(0)));
	}

	@Override
	protected void verifyIntegrity() throws PGPException, IOException {
		securityInfo.setIntegrityProtected(true);
		securityInfo.setIntegrityVerified(pbe.verify());
	}
}
