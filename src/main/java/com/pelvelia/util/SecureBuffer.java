package com.pelvelia.util;

import com.pelvelia.register.CheckLicense;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class allows you to encrypt an array of
 * bytes and decrypt them. How is this different
 * from JCE? Not much. It just tries to make it much
 * easier to encrypt a byte buffer.
 *
 */
public class SecureBuffer
{
	/**
	 * Both are fixed at construction and never change.
	 */
	private SecretKey key;
	private IvParameterSpec ivParam;

	/**
	 * Creates a new SecureBuffer.
	 *
	 * @param password The password used to generate the
	 *                 DES key.
	 *
	 * @throws SecureBufferException If any error occurs.
	 */
	public SecureBuffer( String password ) throws SecureBufferException
	{
		try
		{
			// The key is the first 8 bytes of the MD5 digest of the password in the platform
			// default charset, so the same password gives the same key only under the same
			// charset.
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest( password.getBytes() );

			byte[] keyMaterial = new byte[ 8 ];
			System.arraycopy( digest, 0, keyMaterial, 0, 8 );

			// DESKeySpec reads exactly 8 bytes; DES ignores the low bit of each byte.
			DESKeySpec dks = new DESKeySpec( keyMaterial );
			SecretKeyFactory skf = SecretKeyFactory.getInstance( "DES" );

			key = skf.generateSecret( dks );

			// A fixed 8-byte IV, the DES block size. Changing it or the key derivation makes data
			// encrypted before unreadable.
			String iv  = "fgtlhjbv";
			ivParam = new IvParameterSpec( iv.getBytes() );
		}
		catch( Exception e )
		{
			throw new SecureBufferException( e );
		}
	}

	/**
	 * Enrypt the byte buffer.
	 *
	 * @param buffer The buffer to encrypt.
	 *
	 * @return The encrypted buffer
	 *
	 * @throws SecureBufferException If any error occurs.
	 */
	public byte[] encrypt( byte[] buffer ) throws SecureBufferException
	{
		return process( buffer, Cipher.ENCRYPT_MODE );
	}

	/**
	 * Decrypt the byte[] in the buffer and return it.
	 *
	 * @param buffer The buffer to decrypt.
	 *
	 * @return The decrypted buffer.
	 *
	 * @throws SecureBufferException If any error occurs.
	 */
	public byte[] decrypt( byte[] buffer ) throws SecureBufferException
	{
		return process( buffer, Cipher.DECRYPT_MODE );
	}

	private byte[] process( byte[] buffer, int mode ) throws SecureBufferException
	{
		try
		{
			// A new Cipher for each call, so one instance can encrypt and decrypt from several
			// threads. PKCS5 padding rounds output up to the next multiple of 8, so 5 bytes give 8
			// and 8 give 16.
			Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
			c.init( mode, key, ivParam );
			// A wrong password on decrypt usually fails the padding check and comes back as
			// SecureBufferException.
			return c.doFinal( buffer );
		}
		catch( Exception e )
		{
			throw new SecureBufferException( e );
		}
	}

	/**
	 * Encrypt a string and return the result hex encoded.
	 *
	 * @param password The password used to encrypt the string.
	 * @param str The string to encrypt.
	 *
	 * @return The encrypted string.
	 *
	 * @throws SecureBufferException If any error occurs.
	 */
	public static String encryptString( String password, String str )
		throws SecureBufferException
	{
		SecureBuffer sb = new SecureBuffer( password );
		// Text is converted with the platform default charset both here and in decryptString, so
		// strings round-trip only when that charset is the same.
		byte[] buf = sb.encrypt( str.getBytes() );

		return new String( CheckLicense.hexEncode( buf ) );
	}

	/**
	 * Decrypt a string. This method is the counter part to encryptString().
	 *
	 * @param password The password used to encrypt the string
	 * @param str The encrypted string
	 *
	 * @return The decrypted string
	 *
	 * @throws SecureBufferException If any error occurs.
	 */
	public static String decryptString( String password, String str )
		throws SecureBufferException
	{
		SecureBuffer sb = new SecureBuffer( password );
		byte[] b = CheckLicense.hexDecode( str );
		return new String( sb.decrypt( b ) );
	}
}
