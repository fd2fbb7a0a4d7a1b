/*
 * Walks the packets of a PGP message or key file, peeling off each layer. An encrypted list is
 * opened with the first recipient key that has a private part, and compressed data is unpacked.
 * One-pass signatures are prepared for verification, and literal data and signature lists go to
 * overridable hooks. The constructor reads the first object ahead, so a key ring is recognised
 * without calling process. Every finding goes into one SecurityInfo that callers read after
 * process returns. PGPDecrypter overrides the hooks to actually consume the data.
 */
package com.pelvelia.crypto;

import com.pelvelia.keystore.KeyRing;
import com.pelvelia.keystore.KeyRingResolver;
import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.start.Boot;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;

public class PGPReader {

	/**
	 * Null when there is no signature or when the signer's key is unknown; subclasses then skip
	 * the hash.
	 */
	protected PGPOnePassSignature signature;
	private InputStream decoderStream;
	private PGPObjectFactory pgpFactory;
	/**
	 * The encrypted session chosen for decryption; it stays null until a usable private key is
	 * found.
	 */
	protected PGPPublicKeyEncryptedData pbe;
	/**
	 * The current packet. The constructor reads one ahead, and each loop pass in process advances
	 * it.
	 */
	private Object pgpObject;
	protected SecurityInfo securityInfo;
	protected String pgpFilePath;
	protected boolean forceExternalFilename;

	public PGPReader(InputStream in, String pgpFilePath, boolean forceExternalFilename) throws IOException {

		this.decoderStream = PGPUtil.getDecoderStream(in);

		this.forceExternalFilename = forceExternalFilename;
		this.pgpFilePath = pgpFilePath;

		pgpFactory = new PGPObjectFactory(decoderStream);

		pgpObject = pgpFactory.nextObject();

		securityInfo = new SecurityInfo();
		securityInfo.setKey(pgpObject instanceof PGPPublicKeyRing || pgpObject instanceof PGPSecretKeyRing);
	}

	public void close() throws IOException {
		decoderStream.close();
	}

	public SecurityInfo getSecurityInfo() {
		return securityInfo;
	}

	private static final Pattern INVALID_FILE_NAME_CHARS = Pattern.compile("[\\Q&\\/:*\"<>|\\E]");

	/**
	 * Only sets the output file name in securityInfo and returns false, so the base reader stops
	 * at the plaintext without reading it.
	 */
	protected boolean processLiteralData(PGPLiteralData pgpData) throws IOException, SignatureException {

		// Determine output file name
		String literalFilename = pgpData.getFileName();

		// Falls back to the message file's name minus its last extension: /tmp/report.txt.pgp
		// gives report.txt, and a name with no dot is kept unchanged. With no path, the name
		// becomes empty.
		if (forceExternalFilename || literalFilename == null || literalFilename.length() == 0 || INVALID_FILE_NAME_CHARS.matcher(literalFilename).find()) {
			// Embedded filename is invalid or not wanted - derive it from the PGP file name
			if (pgpFilePath != null) {
				String pgpFileName = new File(pgpFilePath).getName();
				int idx = pgpFileName.lastIndexOf('.');
				if (idx != -1) {
					securityInfo.setFileName(pgpFileName.substring(0, idx));
				} else {
					securityInfo.setFileName(pgpFileName);
				}
			} else {
				securityInfo.setFileName("");
			}
		} else {
			securityInfo.setFileName(literalFilename);
		}

		// Return false to tell the caller not to continue decrypt
		return false;
	}

	protected void verifySignature(PGPSignatureList signatureList) throws PGPException, SignatureException {
		// to be overridden
	}

	protected void verifyIntegrity() throws PGPException, IOException {
		// to be overridden
	}

	public void process(KeyRingResolver keyResolver) throws PGPException, IOException, SignatureException {

		while (pgpObject != null) {

			if (pgpObject instanceof PGPEncryptedDataList) {

				PGPEncryptedDataList encDataList = (PGPEncryptedDataList) pgpObject;

				securityInfo.setEncrypted(true);

				PGPPrivateKey secretKey = null;
				Iterator<?> it = encDataList.getEncryptedDataObjects();
				PGPPublicKeyEncryptedData crtPbe;
				Vector<Long> unknownEncryptors = new Vector<Long>();
				Vector<KeyRing> encryptors = new Vector<KeyRing>();
				while (it.hasNext()) {
					crtPbe = (PGPPublicKeyEncryptedData) it.next();
					// Each recipient id is looked up. Unmatched ids are kept so callers can show
					// them by key id.
					KeyRing keyRing = keyResolver.findKeyRing(crtPbe.getKeyID());
					if (keyRing == null) {
						// keep track of unknown encryptors
						unknownEncryptors.add(crtPbe.getKeyID());
					} else {
						encryptors.add(keyRing);
						// Only the first matching ring with a private part is used; later matches
						// are recorded but not tried.
						if (secretKey == null && keyRing.isPrivate()) {
							pbe = crtPbe;
							PGPSecretKey sk = keyRing.getSecretKeyRing().getSecretKey(pbe.getKeyID());
							// Unprotected keys take no passphrase.
							secretKey = sk.extractPrivateKey(sk.getKeyEncryptionAlgorithm() == SymmetricKeyAlgorithmTags.NULL ? null : PGPKeyStore.PRIVATE_KEY_PASS, Boot
									.getSecurityProvider());
						}
					}
				}

				securityInfo.setUnknownEncryptors(unknownEncryptors);
				securityInfo.setEncryptors(encryptors);

				// Returning here leaves decryptPossible false and skips the integrity check.
				if (secretKey == null) {
					// Cannot decrypt
					return;
				}

				securityInfo.setDecryptPossible(true);

				// From here on, packets are read from the decrypted stream; the outer factory is
				// replaced, not stacked.
				pgpFactory = new PGPObjectFactory(pbe.getDataStream(secretKey, Boot.getSecurityProvider()));
			} else if (pgpObject instanceof PGPCompressedData) {

				pgpFactory = new PGPObjectFactory(new BufferedInputStream(((PGPCompressedData) pgpObject).getDataStream()));
			} else if (pgpObject instanceof PGPOnePassSignatureList) {

				securityInfo.setSigned(true);

				// Only the first one-pass signature is used.
				signature = ((PGPOnePassSignatureList) pgpObject).get(0);

				// load signer's keyring
				KeyRing signer = keyResolver.findKeyRing(signature.getKeyID());
				securityInfo.setSigner(signer);

				if (signer == null) {
					securityInfo.setSignerId(signature.getKeyID());

					// We cannot check signature since we don't have the signer's public key - set to null (a null signature means invalid later)
					signature = null;
				} else {
					// Init signature if signer's key was found
					PGPPublicKey publicKey = signer.getPublicKey();
					signature.initVerify(publicKey, Boot.getSecurityProvider());
				}
			} else if (pgpObject instanceof PGPLiteralData) {

				// Process the literal data
				boolean continueProcessing = processLiteralData((PGPLiteralData) pgpObject);

				// A false hook result ends processing, so later signature packets and the
				// integrity check are skipped.
				if (!continueProcessing) {
					// Signify that data shouldn't be processed - caller is responsible to close stream
					return;
				}
			} else if (pgpObject instanceof PGPSignatureList) {

				verifySignature((PGPSignatureList) pgpObject);
			}

			pgpObject = pgpFactory.nextObject();
		}

		// nextObject loop exited
		// Check if it was the expected behaviour
		if (pgpObject != null) {
			throw new PGPException("Unexpected message type: " + pgpObject.getClass().getName());
		}

		// If file is integrity-protected and message was successfully decrypted
		// check for integrity
		if (pbe != null && pbe.isIntegrityProtected()) {
			verifyIntegrity();
		}
	}
}
