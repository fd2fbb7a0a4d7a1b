/*
 * Writes a key ring's private key, together with the certificate chain of its first X.509
 * certificate, into a PKCS#12 file protected by the given password, using the BC provider.
 */
package com.pelvelia.keystore;

import com.pelvelia.start.Boot;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;

public class PKCS12Writer {
    
    public static void export(KeyRing kr, char[] password, String outFile) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
		// Loading with null input creates an empty keystore, which has to happen before entries
		// can be set.
		keyStore.load(null, null);
	    
		X509Certificate cert;
	    for (Enumeration<X509Certificate> en = kr.getX509Certificates(); 
	    											en.hasMoreElements(); ){
	    	cert = en.nextElement();
	    	Vector<X509Certificate> certChain = 
            		new X509CertificateModel(cert, PGPKeyStore.getInstance()).getCertificateChain();
            X509Certificate[] certificates = new X509Certificate[certChain.size()];
            certChain.copyInto(certificates);
            PGPSecretKey sk = kr.getSecretKeyRing().getSecretKey();
    		// Secret keys with NULL encryption are extracted with no passphrase, and all others
    		// with PGPKeyStore.PRIVATE_KEY_PASS.
    		PrivateKey privKey = sk.extractPrivateKey(
							(sk.getKeyEncryptionAlgorithm() == PGPEncryptedData.NULL 
							?
							null : PGPKeyStore.PRIVATE_KEY_PASS),
							Boot.getSecurityProvider()).getKey();
    		keyStore.setKeyEntry(kr.getName(), privKey, null, certificates);
	    	// Only the first certificate is used; a ring with none yields an empty keystore file.
	    	break;
	    }
	    
    	// Storing keystore to file
    	FileOutputStream fout = null;
    	try {
    		fout = new FileOutputStream(outFile);
    		keyStore.store(fout, password);
    		fout.close();
    	} finally {
    		if (fout != null){
    			try {
    				fout.close();
    			} catch (IOException e){ e.printStackTrace(); }
    		}
    	}
    }
    
}
