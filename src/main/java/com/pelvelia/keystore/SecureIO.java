package com.pelvelia.keystore;

import com.pelvelia.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Data encryption/decryption util.
 */
public class SecureIO {
	private SecureRandom random = Utils.getSecureRandom();
	private static final int ITERATIONS = 100;
    private SecretKey key;

	/** 
	 * Creates new security handler, that uses user-specified
	 * password for generating the encryption key. This
	 * SecureIO can then be used to read and write encrypted streams,
	 * as long as the password is correct.
	 */
	public SecureIO(char[] password) throws NoSuchAlgorithmException, 
	InvalidKeySpecException, NoSuchPaddingException {
		PBEKeySpec keySpec = new PBEKeySpec(password);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithSHAAndTwofish-CBC");
		key = keyFactory.generateSecret(keySpec);
	}

	/** 
	 * Creates new input stream to read encrypted data
	 * 
	 */
	public InputStream getDecryptInputStream(InputStream in) throws IOException, 
			NoSuchAlgorithmException, NoSuchPaddingException, 
			InvalidAlgorithmParameterException, InvalidKeyException {
		byte[] salt = new byte[8];
		// A short read of the salt is taken as a corrupt or foreign stream; a single read call may
		// also return fewer bytes on a slow stream.
		if (in.read(salt) != 8){
			throw new IOException("Invalid stream detected.");
		}
		PBEParameterSpec paramSpec = new PBEParameterSpec(salt, ITERATIONS);
		Cipher cipher = Cipher.getInstance("PBEWithSHAAndTwofish-CBC");		
		// A wrong password is not detected here; it usually shows as a padding failure or garbage
		// when the stream is read.
		cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

		return new CipherInputStream(in, cipher);
	}

	/** 
	 * Creates new output stream to write encrypted data
	 */
	public OutputStream getEncryptOutputStream(OutputStream out) throws IOException, 
			NoSuchAlgorithmException, NoSuchPaddingException, 
			InvalidAlgorithmParameterException, InvalidKeyException {
		byte[] salt = new byte[8];
		// A fresh salt per stream gives different ciphertext for identical data under the same
		// password.
		random.nextBytes(salt);
		// The salt is written in the clear before the cipher stream starts, matching what the
		// decrypt side reads first.
		out.write(salt);
		PBEParameterSpec paramSpec = new PBEParameterSpec(salt, ITERATIONS);
		Cipher cipher = Cipher.getInstance("PBEWithSHAAndTwofish-CBC");		
		cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

		return new CipherOutputStream(out, cipher);
	}

}
