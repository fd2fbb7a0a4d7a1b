package com.pelvelia.util;

import com.pelvelia.Version;
import com.pelvelia.register.CheckLicense;
import com.pelvelia.ui.Main;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.openpgp.PGPPublicKey;

/**
 * Helper methods shared by the key store, the crypto classes and the user
 * interface.
 */
public class Utils
{
	private static SecureRandom secureRandom;

	/**
	 * Returns the one SecureRandom that the program shares.
	 */
	public static synchronized SecureRandom getSecureRandom()
	{
		// Made once on first use; the method lock keeps two threads from each making one.
		if (secureRandom == null)
			secureRandom = new SecureRandom();
		return secureRandom;
	}

	/**
	 * Formats a key id as 16 hex digits, e.g. "0x00000000DEADBEEF".
	 */
	public static String formatKeyId(long keyId)
	{
		// A negative id prints as its 64-bit two's complement: -1 gives "0xFFFFFFFFFFFFFFFF".
		return String.format("0x%016X", keyId);
	}

	/**
	 * Formats a fingerprint: groups of four hex digits for a 20 byte (V4)
	 * fingerprint, of two for a 16 byte (V3) one. "N/A" when there is none.
	 */
	public static String formatFingerprint(byte[] fingerprint)
	{
		if (fingerprint == null)
			return "N/A";
		String hex = new String(CheckLicense.hexEncode(fingerprint)).toUpperCase();
		// Any length but 20 groups by two; a 20 byte print gives 40 digits in 10 groups of four.
		int group = fingerprint.length == 20 ? 4 : 2;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hex.length(); i += group)
		{
			if (i > 0)
				sb.append(' ');
			// The last group is shorter when the digits do not divide evenly.
			sb.append(hex, i, Math.min(i + group, hex.length()));
		}
		return sb.toString();
	}

	/**
	 * The first user id of the key as stored, or "" when it has none.
	 */
	public static String getDefaultUserId(PGPPublicKey key)
	{
		Iterator it = key.getUserIDs();
		if (it.hasNext())
			return (String) it.next();
		return "";
	}

	/**
	 * The best display name of a principal: CN, then O, then OU; "" when none
	 * is set.
	 */
	public static String getX509PrincipalName(X509Principal principal)
	{
		ASN1ObjectIdentifier[] oids = { X509Name.CN, X509Name.O, X509Name.OU };
		// The first attribute present wins, and only its first value is used.
		for (ASN1ObjectIdentifier oid : oids)
		{
			String value = getValue(principal, oid);
			if (value != null)
				return value;
		}
		return "";
	}

	/**
	 * The e-mail address attribute of a principal, or null.
	 */
	public static String getX509PrincipalEmail(X509Principal principal)
	{
		return getValue(principal, X509Name.EmailAddress);
	}

	private static String getValue(X509Principal principal, ASN1ObjectIdentifier oid)
	{
		Vector values = principal.getValues(oid);
		if (values.size() > 0)
			return values.get(0).toString();
		return null;
	}

	/**
	 * Armor headers naming this program.
	 */
	public static Hashtable getArmoredStreamHeaders()
	{
		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("Version", Version.NAME + " " + Version.NUMBER);
		return headers;
	}

	/**
	 * Display name of an OpenPGP public key algorithm.
	 */
	public static String getAlgorithmName(int algorithm)
	{
		switch (algorithm)
		{
		case PublicKeyAlgorithmTags.RSA_GENERAL:
		case PublicKeyAlgorithmTags.RSA_ENCRYPT:
		case PublicKeyAlgorithmTags.RSA_SIGN:
			return "RSA";
		case PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT:
		case PublicKeyAlgorithmTags.ELGAMAL_GENERAL:
			return "ElGamal";
		case PublicKeyAlgorithmTags.DSA:
			return "DSA";
		case PublicKeyAlgorithmTags.DIFFIE_HELLMAN:
			return "Diffie-Hellman";
		case PublicKeyAlgorithmTags.EC:
			return "ECDH";
		case PublicKeyAlgorithmTags.ECDSA:
			return "ECDSA";
		default:
			// An unlisted tag shows its number, e.g. "Unknown (99)".
			return "Unknown (" + algorithm + ")";
		}
	}

	public static int unsignedByteToInt(byte b)
	{
		// (byte) -1 gives 255.
		return b & 0xff;
	}

	/**
	 * Opens a file or URL with the desktop's handler, as Main.Run does.
	 */
	public static void shellOpenFile(String file)
	{
		// run() is called directly, so the open happens on the calling thread.
		new Main.Run(file).run();
	}
}
