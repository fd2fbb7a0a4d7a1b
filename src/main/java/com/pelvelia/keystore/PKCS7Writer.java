/*
 * Builds a DER-encoded PKCS#7 signed-data structure that carries a key ring's first X.509
 * certificate and its chain, with no content and an empty signature value. export assembles the
 * digest algorithm set, a content info with no content, the certificates under implicit tag 0 and
 * one signer info. It then wraps them with the signed-data type identifier under explicit tag 0.
 * getIssuer pulls the issuer name out of the certificate's to-be-signed part for use in the signer
 * info.
 */
package com.pelvelia.keystore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;

public class PKCS7Writer {
	
	private static final String ID_PKCS7_DATA = "1.2.840.113549.1.7.1";
	private static final String ID_PKCS7_SIGNED_DATA = "1.2.840.113549.1.7.2";
	private static final String ID_RSA = "1.2.840.113549.1.1.1";
	private static final String ID_DSA = "1.2.840.10040.4.1";

	public static byte[] export(KeyRing keyRing) throws CertificateEncodingException, IOException {
		Enumeration<X509Certificate> en = keyRing.getX509Certificates();
		// A ring without X.509 certificates makes nextElement throw NoSuchElementException.
		X509Certificate xcrt = en.nextElement();
		// The certificate's signature algorithm identifier is reused in both digest algorithm
		// fields.
		String hashAlg = xcrt.getSigAlgOID();
        
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new AlgorithmIdentifier(new DERObjectIdentifier(hashAlg), null));

        DERSet algos = new DERSet(v);
        
        DERSequence contentInfo = new DERSequence(new DERObjectIdentifier(PKCS7Writer.ID_PKCS7_DATA));
        
        v = new ASN1EncodableVector();
        X509CertificateModel certModel = 
        	new X509CertificateModel(xcrt, PGPKeyStore.getInstance());
        Vector<X509Certificate> certChain = certModel.getCertificateChain();
        for (X509Certificate cert : certChain){
            // Each chain certificate is re-read from its encoding as an ASN.1 object for the
            // certificates set.
            ASN1InputStream   tempStream = new ASN1InputStream(new ByteArrayInputStream(cert.getEncoded()));

            v.add(tempStream.readObject());
        }

        DERSet certificates = new DERSet(v);

        v = new ASN1EncodableVector();
        
        // Signer info version 1, followed in order by issuer-and-serial, digest algorithm, key
        // algorithm and signature.
        v.add(new DERInteger(1));

        IssuerAndSerialNumber    inAnds = new IssuerAndSerialNumber(
        				new X509Name((ASN1Sequence)getIssuer(xcrt.getTBSCertificate())),
        				xcrt.getSerialNumber());

        v.add(inAnds);

        v.add(new AlgorithmIdentifier(new DERObjectIdentifier(hashAlg), new DERNull()));

        // signature key algorithm
        String encAlg;
        // Any ring that is not RSA is labelled with the DSA identifier.
        if (keyRing.isRSAKey()){
        	encAlg = PKCS7Writer.ID_RSA;
        } else {
        	encAlg = PKCS7Writer.ID_DSA;
        }

        v.add(new AlgorithmIdentifier(new DERObjectIdentifier(encAlg), new DERNull()));
        // Empty signature bytes; nothing is signed.
        v.add(new DEROctetString(new byte[0]));
        
        ASN1EncodableVector body = new ASN1EncodableVector();

        body.add(new DERInteger(1));
        body.add(algos);
        body.add(contentInfo);
        // Implicit tag 0 marks this set as the certificates field of the signed data.
        body.add(new DERTaggedObject(false, 0, certificates));
        body.add(new DERSet(new DERSequence(v)));

        ASN1EncodableVector whole = new ASN1EncodableVector();

        whole.add(new DERObjectIdentifier(PKCS7Writer.ID_PKCS7_SIGNED_DATA));
        whole.add(new DERTaggedObject(0, new DERSequence(body)));
        
        ByteArrayOutputStream	bOut = new ByteArrayOutputStream();
        DEROutputStream               dout = new DEROutputStream(bOut);
        
        dout.writeObject(new DERSequence(whole));
        dout.close();
        return bOut.toByteArray();
	}
	
    private static ASN1Encodable getIssuer(byte[] enc)
    {
        try
        {
            ASN1InputStream         in = new ASN1InputStream(new ByteArrayInputStream(enc));
            ASN1Sequence            seq = (ASN1Sequence)in.readObject();

            // A leading tagged object is the explicit version field of a v2 or v3 certificate,
            // which moves the issuer from index 2 to index 3: version, serial, algorithm, issuer.
            return (ASN1Encodable) seq.getObjectAt((seq.getObjectAt(0) instanceof DERTaggedObject) ? 3 : 2);
        }
        catch (IOException e)
        {
            // Reading from an in-memory array is not expected to fail, so any failure is raised as
            // an Error.
            throw new Error("IOException reading from ByteArray: " + e);
        }
    }
}
