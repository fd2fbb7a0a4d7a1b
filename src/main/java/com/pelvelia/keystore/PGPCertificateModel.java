/*
 * Presents one PGP certification signature, which binds a user id to an owner key, as a
 * certificate model. The signer's key is taken to be the owner key itself when the key ids match;
 * otherwise it comes from the KeyRingResolver, and it is looked up once and cached. The first call
 * to any status getter runs verifyCertificate, which sets the validity flag, status text, Status
 * value, icon and issuer name together; later calls return these cached values.
 * getCertificateChainNames walks separately from signer to signer through the resolver and stops
 * where no further known signer is found.
 */
package com.pelvelia.keystore;

import com.pelvelia.start.Boot;
import com.pelvelia.ui.IconFactory;
import com.pelvelia.util.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;

public class PGPCertificateModel implements CertificateModel {

	/**
	 * The user Id for that this certificate is serving
	 */
	private String userId;
	private PGPPublicKey ownerKey;
	private PGPPublicKey issuerKey;
	/**
	 * True until getIssuerKey first runs; a lookup that finds nothing is not repeated.
	 */
	private boolean issuerKeyLookup;
	private PGPSignature signature;
	private KeyRingResolver keyResolver;
	/**
	 * True until verifyCertificate first runs; each status getter checks it, so verification
	 * happens at most once.
	 */
	private boolean verifyCertificate;
	private Icon statusIcon;
	private String status;
	private String issuerName;
	private String issuerKeyId;
	private Status certificateStatus;
	/**
	 * Set true only when the signature checks out; expired, unverifiable or unknown-signer
	 * certificates leave it false.
	 */
	private boolean valid;
	
	public PGPCertificateModel(String userId, PGPPublicKey pk, PGPSignature signature, 
			KeyRingResolver keyResolver){
		this.userId = userId;
		this.ownerKey = pk;
		this.signature = signature;
		this.keyResolver = keyResolver;
		this.verifyCertificate = true;
		this.issuerKeyLookup = true;
	}

	/**  @see com.pelvelia.keystore.CertificateModel#getIssuerKeyId() */
	public String getIssuerKeyId(){
		// Formatted once from the signature's issuer key id and then reused.
		if (issuerKeyId == null){
			issuerKeyId = Utils.formatKeyId(signature.getKeyID());
		}
		return issuerKeyId;
	}
	
	public long getOwnerKeyId(){
		return ownerKey.getKeyID();
	}

	public String getOwnerName() {
		return Utils.getDefaultUserId(ownerKey);
	}

	public int getOwnerKeyStrength(){
		return ownerKey.getBitStrength();
	}
	
	public byte[] getFingerprint(){
		return ownerKey.getFingerprint();
	}
	
	public String getKeyAlgorithm(){
		return Utils.getAlgorithmName(signature.getKeyAlgorithm());
	}
	
	public Date getCreationTime(){
		return signature.getCreationTime();
	}
	
	public KeyRing getIssuerKeyRing() {
		PGPPublicKey pk = getIssuerKey();
		if (pk != null){
			return keyResolver.findKeyRing(pk.getKeyID());
		}
		return null;
	}

	private PGPPublicKey getIssuerKey() {
		// The flag is cleared before the lookup, so an unresolved issuer stays null without a
		// second resolver call.
		if (issuerKeyLookup){
			issuerKeyLookup = false;
			long issuerKeyId = signature.getKeyID();
			// A self-signature needs no resolver: the owner key is its own issuer.
			if (issuerKeyId == ownerKey.getKeyID()){
				issuerKey = ownerKey;
			} else {
				KeyRing kr = keyResolver.findKeyRing(signature.getKeyID());
				if (kr != null){
					issuerKey = kr.getPublicKey();
				}
			}
		}
		return issuerKey;
	}

	public boolean isCertificateValid() {
		if (verifyCertificate){
			verifyCertificate();
		}
		return valid;
	}

	public Icon getStatusIcon() {
		if (verifyCertificate){
			verifyCertificate();
		}
		return statusIcon;
	}

	public String getType() {
		return "PGP";
	}

	public String getStatus() {
		if (verifyCertificate){
			verifyCertificate();
		}
		return status;
	}

	public String getIssuerName() {
		if (verifyCertificate){
			verifyCertificate();
		}
		return issuerName;
	}

	public Status getCertificateStatus() {
		if (verifyCertificate){
			verifyCertificate();
		}
		return certificateStatus;
	}

	public Vector<String> getCertificateChainNames() {
		Vector<String> namesChain = new Vector<String>();
		namesChain.add(Utils.getDefaultUserId(ownerKey));
		
		// A self-signed certificate's chain is the owner alone.
		if (signature.getKeyID() == ownerKey.getKeyID()){
			return namesChain;
		}
		
		PGPPublicKey parentSigner = null;
		PGPPublicKey signer = getIssuerKey();
		// Each key is named once, so keys that certify each other end the walk.
		HashSet<Long> seen = new HashSet<Long>();
		seen.add(ownerKey.getKeyID());
		while (signer != null && seen.add(signer.getKeyID())){
			String userId = Utils.getDefaultUserId(signer);
			namesChain.add(userId);
			@SuppressWarnings("unchecked")
			Iterator<PGPSignature> it = signer.getSignaturesForID(userId);
			parentSigner = null;
			// Scan the signer's certifications of its default user id for the first one made by a
			// different key that the resolver knows; that key becomes the next link. For example,
			// owner A signed by B, with B's id signed by unknown C and then known D, gives A, B,
			// D.
			while (it.hasNext()){
				PGPSignature sig = it.next();
				if (sig.getKeyID() == signer.getKeyID()){
					continue;
				}
				KeyRing kr = keyResolver.findKeyRing(sig.getKeyID());
				if (kr != null){
					parentSigner = kr.getPublicKey();
				} else {
					parentSigner = null;
				}
				if (parentSigner != null){ break; }
			}
			// When no signature resolves, parentSigner is null here and the walk ends.
			signer = parentSigner;
		}
		
		return namesChain;
	}
	
	/** @see com.pelvelia.keystore.CertificateModel#getValidUntil() */
	public Date getValidUntil(){
		// Resolve the issuer key if it is not known yet
		if (issuerKey == null){
			KeyRing kr = keyResolver.findKeyRing(signature.getKeyID());
			if (kr != null){
				issuerKey = kr.getPublicKey();
			}
		}
		
		// An expiration subpacket is read only from version 4 signatures, in seconds after
		// signature creation; 86400 gives a date one day after the signature was made.
		if (signature.getVersion() == 4){
			long expirationTime = signature.getHashedSubPackets().getSignatureExpirationTime();
			if (expirationTime > 0){
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(signature.getCreationTime());
				calendar.add(Calendar.SECOND, (int)expirationTime);
				return calendar.getTime();
			}
		}
		
		PGPPublicKey signKey = getIssuerKey();
		// With no known signer key, or a key whose lifetime is 0, no end date is returned.
		if (signKey == null || signKey.getValidSeconds() == 0){
			return null;
		}
		// Key creation time plus its lifetime; multiplying by 1000L keeps the millisecond
		// arithmetic in long, so 31536000 seconds lands 365 days after key creation.
		long validUntilMillis = signKey.getCreationTime().getTime() + signKey.getValidSeconds() * 1000L;
		return new Date(validUntilMillis);
	}
	
	
	private void verifyCertificate(){
		// Cleared first so that the getters calling this never run it again.
		verifyCertificate = false;
		
		Date validUntil = getValidUntil();
		// An expiry message set here makes status non-null, which skips the signature check below
		// and yields WARNING.
		if (validUntil != null){
			if (validUntil.before(new Date())){
				status = "This certificate has expired on " +
					DateFormat.getDateInstance(DateFormat.MEDIUM).format(validUntil);
			}
		}
				
		PGPPublicKey signKey = getIssuerKey();
		if (signKey != null){
			if (status == null){
				try {
					// The issuer key checks that the signature covers this user id on the owner
					// key.
					signature.initVerify(signKey, Boot.getSecurityProvider());
					if (signature.verifyCertification(userId, ownerKey)){
						certificateStatus = Status.OK;
						status = "Valid";
						valid = true;
					} else {
						certificateStatus = Status.WARNING;
						status = "Invalid certificate";
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception during set-up or checking counts as ERROR rather than WARNING.
					certificateStatus = Status.ERROR;
					status = "Unable to verify certificate";
				}
			} else {
				certificateStatus = Status.WARNING;
			}
		} else {
			// The key of the signer is not known
			long keyId = signature.getKeyID();
			System.out.println("Can't find key " + Utils.formatKeyId(keyId) + " (" + keyId + ")");
			certificateStatus = Status.WARNING;
			status = "You don't know the person that signed this certificate";
		}
		
		// setting an icon
		switch (certificateStatus){
		// Every path above sets certificateStatus, and ERROR falls through to the default error
		// icon.
		case OK:
			statusIcon = IconFactory.getInstance().getIcon("16ok.gif");
			break;
		case WARNING:
			statusIcon = IconFactory.getInstance().getIcon("16warn.gif");
			break;
		default:
			statusIcon = IconFactory.getInstance().getIcon("16error.gif");
		}
		
		// Determining Issuer (signer) name
		long sigKeyId = signature.getKeyID();
		// Unresolved signers are shown by their formatted key id, known ones by their ring's user
		// id.
		if (sigKeyId == ownerKey.getKeyID()){
			issuerName = "Self-signed";
		} else {
			KeyRing sigKeyRing = keyResolver.findKeyRing(sigKeyId);
			if (sigKeyRing == null){
				issuerName = Utils.formatKeyId(sigKeyId);
			} else {
				issuerName = sigKeyRing.getUserId(); 
			}
		}
	}
	
}
