/*
 * Holds what was learned about one PGP input. That covers whether it is a key, whether it is
 * signed and by whom, whether the signature checked out, and who it was encrypted for. It also
 * covers whether it could be decrypted, its integrity status and the name for the output file.
 * PGPReader and its subclasses fill it in during processing, and the getters and two string
 * helpers present the recipients.
 */
package com.pelvelia.crypto;

import com.pelvelia.keystore.KeyRing;
import com.pelvelia.util.Utils;

import java.util.Vector;

public class SecurityInfo {

	private boolean key;

	private boolean detachedSignature;

	private boolean signed;
	private boolean signatureValid;
	/**
	 * The reader sets this only when the signer's key ring is not found, so the id can still be
	 * shown.
	 */
	private long signerId;
	private KeyRing signer;

	private boolean encrypted;
	private boolean decryptPossible;
	private Vector<KeyRing> encryptors;
	/**
	 * Recipient key ids that have no matching ring.
	 */
	private Vector<Long> unknownEncryptors;

	private boolean integrityProtected;
	private boolean integrityVerified;

	/**
	 * Stays "unknown" until a literal data packet supplies a name.
	 */
	private String fileName = "unknown";

	private static final String SINGLE_LINE_LIST_SEP = ", ";

	private static final String MULTI_LINE_LIST_SEP = "\n";

	public boolean isKey() {
		return key;
	}

	public void setKey(boolean key) {
		this.key = key;
	}

	public boolean isDetachedSignature() {
		return detachedSignature;
	}

	public void setDetachedSignature(boolean detachedSignature) {
		this.detachedSignature = detachedSignature;
	}

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public boolean isSignatureValid() {
		return signatureValid;
	}

	public void setSignatureValid(boolean signatureValid) {
		this.signatureValid = signatureValid;
	}

	public long getSignerId() {
		return signerId;
	}

	public void setSignerId(long signerId) {
		this.signerId = signerId;
	}

	public KeyRing getSigner() {
		return signer;
	}

	public void setSigner(KeyRing signer) {
		this.signer = signer;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isDecryptPossible() {
		return decryptPossible;
	}

	public void setDecryptPossible(boolean decryptPossible) {
		this.decryptPossible = decryptPossible;
	}

	public Vector<KeyRing> getEncryptors() {
		return encryptors;
	}

	public void setEncryptors(Vector<KeyRing> encryptors) {
		this.encryptors = encryptors;
	}

	public Vector<Long> getUnknownEncryptors() {
		return unknownEncryptors;
	}

	public void setUnknownEncryptors(Vector<Long> unknownEncryptors) {
		this.unknownEncryptors = unknownEncryptors;
	}

	public boolean isIntegrityProtected() {
		return integrityProtected;
	}

	public void setIntegrityProtected(boolean integrityProtected) {
		this.integrityProtected = integrityProtected;
	}

	public boolean isIntegrityVerified() {
		return integrityVerified;
	}

	public void setIntegrityVerified(boolean integrityVerified) {
		this.integrityVerified = integrityVerified;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Prefers known recipients and falls back to the unknown key ids only when there is no known
	 * one, joined on one line.
	 */
	public String getEncryptorsAsString() {
		if (encryptors != null && encryptors.size() > 0) {
			return getListAsString(encryptors, SINGLE_LINE_LIST_SEP, null);
		} else {
			return getListAsString(unknownEncryptors, SINGLE_LINE_LIST_SEP, null);
		}
	}

	/**
	 * Uses known recipients whenever the list exists, even when it is empty, which then yields an
	 * empty string.
	 */
	public String getEncryptorsAsStringList() {
		if (encryptors != null) {
			return getListAsString(encryptors, MULTI_LINE_LIST_SEP, "Encrypted for:\n");
		} else {
			return getListAsString(unknownEncryptors, MULTI_LINE_LIST_SEP, "Encrypted for:\n");
		}
	}

	private static String getListAsString(Vector<?> l, String sep, String prefix) {
		if (l == null || l.size() == 0) return "";

		StringBuilder sb = new StringBuilder(32);
		if (prefix != null) {
			sb.append(prefix);
		}

		// The element type is decided from the first entry. Long values are formatted as key ids
		// and anything else by its toString, so two rings A and B give "A, B" on one line.
		boolean isKeyIds = l.get(0) instanceof Long;

		for (Object item : l) {
			if (sb.length() > 0) {
				sb.append(sep);
			}
			if (isKeyIds) {
				sb.append(Utils.formatKeyId(((Long) item).longValue()));
			} else {
				sb.append(item);
			}
		}
		return sb.toString();
	}

}
