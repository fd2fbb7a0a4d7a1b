/*
 * Presents an X.509 certificate to the UI through the CertificateModel interface, finding the
 * subject's and issuer's PGP public keys through a KeyRingResolver by distinguished name. Each key
 * lookup, name and verification result is computed on first request and then cached in fields
 * guarded by init flags, so repeated rendering does not query the resolver again. Status, icon and
 * validity all come from one lazy verifyCertificate pass, which checks the validity period and
 * then the signature against the issuer key. getCertificateChain follows issuer links through the
 * resolver until it reaches a self-signed certificate, a missing signer or a repeat.
 */
package com.pelvelia.keystore;

import com.pelvelia.start.Boot;
import com.pelvelia.ui.IconFactory;
import com.pelvelia.util.Utils;

import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.Icon;

import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.openpgp.PGPPublicKey;

public class X509CertificateModel implements CertificateModel {

	/**
	 * All four flags start true so that each lazy value is produced on its first request and then
	 * kept; a lookup that finds nothing is not repeated either.
	 */
	public X509CertificateModel(X509Certificate certificate, KeyRingResolver keyResolver) {
		this.certificate = certificate;
		this.keyResolver = keyResolver;
		initIssuerKeyId = true;
		initIssuerKey = true;
		initOwnerKey = true;
		verifyCertificate = true;
	}
	
	public X509Certificate getCertificate() {
		return certificate;
	}
	
	public String getIssuerName() {
		// The name is cached after the first call, including the "N/A" fallback. getIssuerKey runs
		// first, and for a self-signed certificate it copies the owner key, so the identity test
		// passes only when that key was really found; a pair of nulls falls through to the issuer
		// DN.
		if (issuerName == null) {
			// Self-signed certificate ?
			if (getIssuerKey() == getOwnerKey() && issuerKey != null) {
				issuerName = "Self-signed";
			// If not generate a name using the certificate issuer info
			} else {
				try {
					X509Principal principal = PrincipalUtil.getIssuerX509Principal(certificate);
					issuerName = Utils.getX509PrincipalName(principal);
				} catch (CertificateEncodingException e) {
					e.printStackTrace();
					issuerName = "N/A";
				}
			}
		}
		return issuerName;
	}
	
	public KeyRing getIssuerKeyRing() {
		// Looks up the issuer DN on every call; unlike the key getters, this result is not cached.
		return keyResolver.findKeyRing(certificate.getIssuerDN());
	}
	
	/**
	 * Formats the issuer key id once; when no issuer key is resolved, the result stays null on
	 * this call and on all later calls.
	 */
	public String getIssuerKeyId() {
		if (initIssuerKeyId) {
			initIssuerKeyId = false;
			if (issuerKey == null)
				getIssuerKey();
			if (issuerKey != null) {
				issuerKeyId = Utils.formatKeyId(issuerKey.getKeyID());
			}
		}
		return issuerKeyId; 
	}
	
	public long getIssuerKeyIdValue() {
		return 0;
	}
	
	/**
	 * Returns 0 when the resolver holds no key ring for the subject DN, so 0 also means the key is
	 * unknown.
	 */
	public long getOwnerKeyId() {
		if (getOwnerKey() != null)
			return ownerKey.getKeyID();
		else
			return 0;
	}

	/**
	 * Cached like the issuer name; an encoding failure is logged and cached as "N/A".
	 */
	public String getOwnerName() {
		if (ownerName != null)
			return ownerName;
		try {
			X509Principal principal = PrincipalUtil.getSubjectX509Principal(certificate);
			ownerName = Utils.getX509PrincipalName(principal);
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
			ownerName = "N/A";
		}
		return ownerName;
	}
	
	public int getOwnerKeyStrength() {
		if (getOwnerKey() != null)
			return ownerKey.getBitStrength();
		else
			return 0;
	}
	
	/**
	 * Returns null, not an empty array, when the owner key is unknown.
	 */
	public byte[] getFingerprint() {
		if (getOwnerKey() != null)
			return ownerKey.getFingerprint();
		else 
			return null;
	}
	
	public String getKeyAlgorithm() {
		if (getOwnerKey() != null) {
			return Utils.getAlgorithmName(ownerKey.getAlgorithm());
		}
		return "N/A";
	}

	/**
	 * Both dates come from the certificate's validity period, not from the PGP key.
	 */
	public Date getCreationTime() {
		return certificate.getNotBefore();
	}

	public Date getValidUntil() {
		return certificate.getNotAfter();
	}
	
	/**
	 * Each status getter runs the single verification pass if it has not run yet, so the four
	 * results always come from the same pass.
	 */
	public boolean isCertificateValid() {
		if (verifyCertificate)
			verifyCertificate();
		return valid;
	}
	
	public Icon getStatusIcon() {
		if (verifyCertificate)
			verifyCertificate();
		return statusIcon;
	}
	
	public String getType() {
		return "X509";
	}
	
	public String getStatus() {
		if (verifyCertificate)
			verifyCertificate();
		return status;
	}
	
	public CertificateModel.Status getCertificateStatus() {
		if (verifyCertificate)
			verifyCertificate();
		return certificateStatus;
	}

	/**
	 * Builds the chain upward from this certificate: each step finds the key ring for the current
	 * issuer DN and takes its X.509 certificate for that DN. For A issued by B, with B
	 * self-signed, the result is [A, B]; if B's key ring is missing, the result is just [A].
	 */
	public Vector<X509Certificate> getCertificateChain() {
		Vector<X509Certificate> certChain = new Vector<X509Certificate>();
		
		X509Certificate crtCertificate = certificate;
		while (crtCertificate != null) {
			certChain.add(crtCertificate);
			// If self-signed, we reached the end of the chain
			if (crtCertificate.getIssuerDN().equals(crtCertificate.getSubjectDN())) break;
			X509Certificate signer = null;
			
			KeyRing kr = keyResolver.findKeyRing(crtCertificate.getIssuerDN());
			if (kr != null) {
				 signer = kr.getX509Certificate(crtCertificate.getIssuerDN());
				 // If we already contains this certificate it means we have a loop
				 if (certChain.indexOf(signer) != -1) signer = null;
			}
			// A null signer, whether it was not found or was a repeat, ends the loop.
			crtCertificate = signer;
		}
		
		return certChain;
	}
	
	/**
	 * Lists the subject names along the chain, then the issuer of the last certificate unless it
	 * repeats the last subject name, as a self-signed root does. For [A, B] with B self-signed the
	 * result is [A, B]; for [A] issued by an unknown C it is [A, C]. An encoding failure stops the
	 * list where it is.
	 */
	public Vector<String> getCertificateChainNames() {
		Vector<String> namesChain = new Vector<String>();
		
		Vector<X509Certificate> certChain = getCertificateChain(); 
		try {
			String name = null;
			for (X509Certificate cert : certChain) {
				X509Principal xname = PrincipalUtil.getSubjectX509Principal(cert); 
				name = Utils.getX509PrincipalName(xname);
				if (name != null)
					namesChain.add(name);
				else
					namesChain.add("N/A");
			}
			// Add the last issuer
			if (certChain.size() > 0) {
				X509Principal xname = PrincipalUtil.getIssuerX509Principal(certChain.get(certChain.size() -1));
				String lastName = Utils.getX509PrincipalName(xname);
				if (!lastName.equals(name)) namesChain.add(lastName);
			}
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		
		return namesChain;
	}

	/**
	 * For a self-signed certificate, the issuer key is the owner key found by subject DN;
	 * otherwise the issuer DN is resolved separately. Either way the result is cached, null
	 * included.
	 */
	private PGPPublicKey getIssuerKey() {
		if (initIssuerKey) {
			initIssuerKey = false;
			
			// Self-signed certificate ?
	        if (certificate.getIssuerDN().equals(certificate.getSubjectDN())) {
	        	this.issuerKey = getOwnerKey();
	        } else {
				KeyRing kr = keyResolver.findKeyRing(certificate.getIssuerDN());
				if (kr != null) {
					this.issuerKey = kr.getPublicKey();
				}
	        }
		}
		return issuerKey;
	}
	
	private PGPPublicKey getOwnerKey() {
		if (initOwnerKey) {
			initOwnerKey = false;
			KeyRing kr = keyResolver.findKeyRing(certificate.getSubjectDN());
			if (kr != null) {
				this.ownerKey = kr.getPublicKey();
			}
		}
		return ownerKey; 
	}
	
	/**
	 * Runs once. Date problems are recorded in status first, and when both apply the expiry
	 * message wins because it is written second. The signature is checked only while status is
	 * still null, so a certificate outside its period with a known signer ends as WARNING with its
	 * date message. valid becomes true only after a successful verify.
	 */
	private void verifyCertificate() {
		verifyCertificate = false;
		
		// Check validity period
        if (certificate.getNotBefore().after(new Date())) {
        	status = "This certificate will be valid starting on " +
        			 DateFormat.getDateInstance(DateFormat.MEDIUM).format(certificate.getNotBefore());
        }
        if (certificate.getNotAfter().before(new Date())) {
        	status = "This certificate has expired on " +
        			 DateFormat.getDateInstance(DateFormat.MEDIUM).format(certificate.getNotAfter());
        }

        PGPPublicKey signKey = getIssuerKey();
		if (signKey != null) {
	        // Verify signature
	        if (status == null) {
				try {
					// The PGP key is converted to a JCA public key through the application's
					// security provider, and the check uses the Bouncy Castle provider name "BC".
					certificate.verify(signKey.getKey(Boot.getSecurityProvider()), "BC");
					certificateStatus = CertificateModel.Status.OK;
					status = "Valid";
					valid = true;
				} catch (SignatureException e) {
					// A bad signature counts as a warning; any other exception is logged and
					// reported as an error.
					status = "Invalid certificate";
					certificateStatus = CertificateModel.Status.WARNING;
				} catch (Exception e) {
					e.printStackTrace();
					certificateStatus = CertificateModel.Status.ERROR;
					status = "Unable to verify certificate";
				}
	        } else {
	        	certificateStatus = CertificateModel.Status.WARNING;
	        }
		} else {
			certificateStatus = CertificateModel.Status.WARNING;
			status = "You don't know the person that signed this certificate";
		}
		
		// Every branch above sets certificateStatus, so the switch always picks an icon; ERROR
		// falls to the default case.
		switch (certificateStatus) {
			case OK: 
				statusIcon = IconFactory.getInstance().getIcon("16ok.gif"); break;
			case WARNING: 
				statusIcon = IconFactory.getInstance().getIcon("16warn.gif"); break;
			default: 
				statusIcon = IconFactory.getInstance().getIcon("16error.gif"); break;
		}
	}
		
	private X509Certificate certificate;
	private KeyRingResolver keyResolver;
	
	private String issuerName; 
	private boolean initIssuerKey;
	private PGPPublicKey issuerKey;
	private boolean initIssuerKeyId;
	private String issuerKeyId;
	private boolean initOwnerKey; 
	private PGPPublicKey ownerKey;
	private String ownerName;

	/**
	 * Stays true until the verification pass has run; the four fields below are only meaningful
	 * after that.
	 */
	private boolean verifyCertificate;
	private String status;
	private CertificateModel.Status certificateStatus;
	private Icon statusIcon;
	private boolean valid;

}
