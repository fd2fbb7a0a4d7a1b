/*
 * Builds a PGP message from a plaintext stream, nesting layers from the inside out. A literal data
 * packet sits inside a ZIP-compressed packet, optionally inside a public-key encrypted packet for
 * every recipient, and the result is optionally ASCII-armored. With a signing key, a one-pass
 * signature header goes before the literal data and the signature after it. The compatibility flag
 * chooses CAST5 without an integrity packet and v3 signatures. Otherwise it uses AES-256 with an
 * integrity packet and v4 signatures that carry a signer user ID subpacket.
 */
package com.pelvelia.crypto;

import com.pelvelia.keystore.KeyRing;
import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.start.Boot;
import com.pelvelia.util.Cancelable;
import com.pelvelia.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.PGPV3SignatureGenerator;

public class PGPEncryptor {

	private static final int BUFFER_SIZE = 65536; // 1<<16

	private Vector<KeyRing> encryptKeys;
	private KeyRing signKey;
	private boolean asciiOutput;
	private boolean compatibility;
	private Cancelable cancelable;

	public PGPEncryptor(Vector<KeyRing> encryptKeys, KeyRing signKey, boolean asciiOutput, boolean compatibility, Cancelable cancelable) {
		this.encryptKeys = encryptKeys;
		this.signKey = signKey;
		this.asciiOutput = asciiOutput;
		this.compatibility = compatibility;
		this.cancelable = cancelable;
	}

	public void process(String srcName, long srcLength, Date srcDate, InputStream in, OutputStream out) throws PGPException, NoSuchProviderException,
	IOException, NoSuchAlgorithmException, SignatureException {

		// Prepare encrypted data generator: CAST5 in compatibility mode, AES-256 with integrity packet otherwise
		PGPEncryptedDataGenerator encryptedDataGenerator = null;
		// With no recipients the generator stays null, and the output is only compressed and, if a
		// key is given, signed.
		if (encryptKeys != null && encryptKeys.size() > 0) {
			encryptedDataGenerator = new PGPEncryptedDataGenerator(compatibility ? PGPEncryptedData.CAST5 : PGPEncryptedData.AES_256, !compatibility, Utils
					.getSecureRandom(), Boot.getSecurityProvider());

			for (KeyRing keyRing : encryptKeys) {
				// Each recipient adds its own session-key packet, so any one of them can decrypt.
				encryptedDataGenerator.addMethod(keyRing.getEncryptionKey());
			}
		}

		// Prepare output streams
		if (asciiOutput) {
			// Wrapping out here means every later layer writes through the armor, and the final
			// out.close writes the armor trailer.
			out = new ArmoredOutputStream(out, Utils.getArmoredStreamHeaders());
		}

		// Prepare compressed data generator using ZIP algorithm
		PGPCompressedDataGenerator pgpCompStream = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);

		// Prepare encryption output stream
		OutputStream encryptedStream = null;

		BCPGOutputStream stream;

		if (encryptedDataGenerator != null) {
			encryptedStream = encryptedDataGenerator.open(out, new byte[BUFFER_SIZE]);

			stream = new BCPGOutputStream(pgpCompStream.open(encryptedStream));
		} else {

			stream = new BCPGOutputStream(pgpCompStream.open(out));
		}

		// Prepare signing if required
		PGPSignatureGenerator sigV4Generator = null;
		PGPV3SignatureGenerator sigV3Generator = null;

		if (signKey != null) {
			// getSecretKey without an id returns the ring's master key, which is the one used to
			// sign.
			PGPSecretKey sk = signKey.getSecretKeyRing().getSecretKey();
			// A NULL key-encryption algorithm means the secret key is stored unprotected, so no
			// passphrase is passed.
			PGPPrivateKey pgpPrivateKey = sk.extractPrivateKey(sk.getKeyEncryptionAlgorithm() == SymmetricKeyAlgorithmTags.NULL ? null : PGPKeyStore.PRIVATE_KEY_PASS, Boot
					.getSecurityProvider());

			if (compatibility) {
				// PGP backwards compatibility - use v3 signature mode
				sigV3Generator = new PGPV3SignatureGenerator(signKey.getPublicKey().getAlgorithm(), PGPUtil.SHA1, Boot.getSecurityProvider());
				sigV3Generator.initSign(PGPSignature.BINARY_DOCUMENT, pgpPrivateKey);
				// The one-pass header is written inside the compressed stream ahead of the literal
				// data.
				sigV3Generator.generateOnePassVersion(false).encode(stream);
			} else {
				sigV4Generator = new PGPSignatureGenerator(signKey.getPublicKey().getAlgorithm(), PGPUtil.SHA1, Boot.getSecurityProvider());
				sigV4Generator.initSign(PGPSignature.BINARY_DOCUMENT, pgpPrivateKey);

				// Write signature subpacket data
				PGPSignatureSubpacketGenerator subpacketGenerator = new PGPSignatureSubpacketGenerator();
				subpacketGenerator.setSignerUserID(false, Utils.getDefaultUserId(signKey.getPublicKey()));
				sigV4Generator.setHashedSubpackets(subpacketGenerator.generate());

				sigV4Generator.generateOnePassVersion(false).encode(stream);
			}
		}

		// Create the Literal Data generator output stream
		// and setup its properties

		PGPLiteralDataGenerator literalDataGenerator = new PGPLiteralDataGenerator();
		// The packet header records srcLength, so the caller passes the exact byte count of in.
		OutputStream literalDataStream = literalDataGenerator.open(stream, PGPLiteralData.BINARY, srcName, srcLength, srcDate);

		// Write data from the file to the PGP stream
		byte[] buf = new byte[BUFFER_SIZE];
		int read;
		while ((read = in.read(buf)) != -1) {

			// Checked after each read and before writing. On cancel the chunk just read is
			// dropped, and the method still closes every layer.
			if (cancelable.wasCancelled()) {
				break;
			}

			literalDataStream.write(buf, 0, read);
			// The signer hashes the same bytes that go into the literal packet.
			if (sigV4Generator != null) {
				sigV4Generator.update(buf, 0, read);
			} else if (sigV3Generator != null) {
				sigV3Generator.update(buf, 0, read);
			}
		}

		// Close streams
		// We don't close inputStream as it was passed from outside and is responsibility of that code to close it
		literalDataStream.close();

		// Write signature
		if (sigV4Generator != null) {
			// The final signature packet follows the literal data and matches the one-pass header
			// written above.
			sigV4Generator.generate().encode(stream);
		} else if (sigV3Generator != null) {
			sigV3Generator.generate().encode(stream);
		}

		// Layers close innermost first, so each one flushes its trailer into the layer below it.
		// Closing encryptedStream after compression is what writes any integrity packet.
		pgpCompStream.close();
		stream.close();

		if (encryptedStream != null) {
			encryptedStream.close();
		}

		// This also closes the caller's output stream, either directly or through the armor
		// wrapper, while the input stream is left open.
		out.close();
	}

}
