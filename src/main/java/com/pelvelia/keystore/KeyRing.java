/*
 * Wraps one key identity that is either an OpenPGP public key ring, an OpenPGP secret key ring, or
 * a list of X.509 certificates, and answers key, name and certificate queries the same way for all
 * three forms. Key access goes through getPublicKey, which for certificate-only rings builds a PGP
 * public key from the first certificate once and caches it. Key id, revocation, the RSA check and
 * equality all build on that method. Name, email and user id are parsed lazily while initNameEmail
 * is set, and custom writeObject/readObject store the ring as encoded bytes behind a version and a
 * type tag.
 */
package com.pelvelia.keystore;

import com.pelvelia.start.Boot;
import com.pelvelia.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.interfaces.ElGamalPrivateKey;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyRing;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;

public class KeyRing implements Serializable, Comparable<KeyRing> {

  private static final long serialVersionUID = 1L;
  /**
   * True while name, email and userId still need deriving; each constructor and readObject set it,
   * and extractNameAndEmail clears it.
   */
  private boolean initNameEmail;
  private String name;
  private String email;
  private String userId;
  private String note;
  /**
   * Null for certificate-only rings; otherwise a PGPPublicKeyRing or PGPSecretKeyRing, and the
   * instanceof checks throughout pick a branch from its runtime type.
   */
  private PGPKeyRing pgpKeyRing;
  /**
   * Cache filled by getPublicKey; writeObject does not store it, so after deserialization it is
   * rebuilt on first use.
   */
  private PGPPublicKey x509PGPPublicKey;
  private Vector<X509Certificate> x509Certificates;

  /**
   * The certificate becomes element 0, which getPublicKey and extractNameAndEmail read.
   */
  public KeyRing(X509Certificate cert) {
    pgpKeyRing = null;
    x509Certificates = new Vector<X509Certificate>();
    x509Certificates.add(cert);
    initNameEmail = true;
  }

  public KeyRing(PGPSecretKeyRing secretKeyRing) {
    pgpKeyRing = secretKeyRing;
    initNameEmail = true;
  }

  public KeyRing(PGPPublicKeyRing publicKeyRing) {
    pgpKeyRing = publicKeyRing;
    initNameEmail = true;
  }

  /**
   * Returns the first key, master first, that the library flags as usable for encryption, giving
   * the public half for secret rings. A certificate-only ring returns its converted public key
   * without that check; null means no candidate.
   */
  public PGPPublicKey getEncryptionKey() {
    if (pgpKeyRing instanceof PGPPublicKeyRing) {
      Iterator it = pgpKeyRing.getPublicKeys(); // first is master
      while (it.hasNext()) {
        PGPPublicKey key = (PGPPublicKey) it.next();
        if (key.isEncryptionKey()) {
          return key;
        }
      }
    } else if (pgpKeyRing instanceof PGPSecretKeyRing) {
      Iterator it = ( (PGPSecretKeyRing)pgpKeyRing).getSecretKeys(); // first is master
      while (it.hasNext()) {
        PGPSecretKey key = (PGPSecretKey) it.next();
        if (key.getPublicKey().isEncryptionKey()) {
          return key.getPublicKey();
        }
      }
    } else if (x509Certificates != null && x509Certificates.size() > 0) {
      return getPublicKey();
    }
    return null;
  }

  /**
   * Compares the master key id with the store's default key id; certificate-only rings are never
   * the default.
   */
  public boolean isDefaultKey() {
    if (pgpKeyRing != null) {
      PGPPublicKey publicKey = getPublicKey();
      return publicKey.getKeyID() ==
          PGPKeyStore.getInstance().getDefaultKeyId();
    }
    return false;
  }

  public boolean isPublic() {
    return pgpKeyRing instanceof PGPPublicKeyRing;
  }

  public boolean isX509Wrapper() {
    return x509Certificates != null && x509Certificates.size() > 0;
  }

  /**
   * Casts without checking, so it throws ClassCastException unless isPublic is true, and returns
   * null for a certificate-only ring.
   */
  public PGPPublicKeyRing getPublicKeyRing() {
    return (PGPPublicKeyRing) pgpKeyRing;
  }

  public boolean isPrivate() {
    return pgpKeyRing instanceof PGPSecretKeyRing;
  }

  /**
   * Same unchecked cast as getPublicKeyRing; call only when isPrivate is true.
   */
  public PGPSecretKeyRing getSecretKeyRing() {
    return (PGPSecretKeyRing) pgpKeyRing;
  }

  /**
   * Writes the ring ASCII-armored to out and closes the armored stream. A public ring is written
   * as is; a secret ring is re-encrypted under the given password, and with a null password only
   * its public parts are written.
   */
  public void exportPGPKeyRing(OutputStream out, char[] password) throws IOException, PGPException {
    if (pgpKeyRing instanceof PGPPublicKeyRing) {
      ArmoredOutputStream aout = new ArmoredOutputStream(out,
          Utils.getArmoredStreamHeaders());
      pgpKeyRing.encode(aout);
      aout.close();
      System.out.println("Exported public key ring " + pgpKeyRing);
    } else if (pgpKeyRing instanceof PGPSecretKeyRing) {
      if (password != null) { // export with new password
        PGPSecretKeyRing secretKeyRing = (PGPSecretKeyRing) pgpKeyRing;
        int keyEncAlg = secretKeyRing.getSecretKey().getKeyEncryptionAlgorithm();
        // An unprotected ring gets AES-256; a protected one is first unlocked with the store's
        // fixed passphrase and keeps its current cipher.
        if (keyEncAlg == SymmetricKeyAlgorithmTags.NULL) { // was not password protected
          secretKeyRing = PGPSecretKeyRing.copyWithNewPassword(secretKeyRing,
              null, password,
              PGPEncryptedDataGenerator.AES_256,
              Utils.getSecureRandom(), Boot.getSecurityProvider());
        }
        else { // extract with current password and encode with new
          secretKeyRing = PGPSecretKeyRing.copyWithNewPassword(secretKeyRing,
              PGPKeyStore.PRIVATE_KEY_PASS,
              password, keyEncAlg,
              Utils.getSecureRandom(), Boot.getSecurityProvider());
        }
        ArmoredOutputStream aout = new ArmoredOutputStream(out,
            Utils.getArmoredStreamHeaders());
        secretKeyRing.encode(aout);
        aout.close();
        System.out.println("Exported secret key ring " + pgpKeyRing);
      } else {
        // Re-parses the ring from its encoding, writes the public half of each secret key followed
        // by any extra public keys, and parses those bytes as a public ring, so no secret key
        // packets reach out.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        PGPSecretKeyRing secretKeyRing = new PGPSecretKeyRing(pgpKeyRing.getEncoded());
        Iterator it = secretKeyRing.getSecretKeys();
        while (it.hasNext()) {
          ( (PGPSecretKey) it.next()).getPublicKey().encode(bOut);
        }
        it = secretKeyRing.getExtraPublicKeys();
        while (it.hasNext()) {
          ( (PGPPublicKey) it.next()).encode(bOut);
        }
        PGPPublicKeyRing pr = new PGPPublicKeyRing(bOut.toByteArray());
        ArmoredOutputStream aout = new ArmoredOutputStream(out,
            Utils.getArmoredStreamHeaders());
        pr.encode(aout);
        aout.close();
        System.out.println("Exported public key ring from secret key ring");
      }
    } else {
      System.out.println("Unknown key ring type: " + pgpKeyRing.getClass());
    }
  }

  /**
   * For secret RSA rings the size is the modulus bit length of the decrypted master key; for
   * secret DSA rings it comes from the first non-master, non-signing subkey holding an ElGamal
   * key; public rings report the master key's bit strength. Other algorithms and certificate-only
   * rings give 0.
   */
  public int getEncryptionKeySize() throws PGPException {
    if (isPrivate()) {
      PGPSecretKeyRing secretKeyRing = (PGPSecretKeyRing) pgpKeyRing;
      switch (secretKeyRing.getPublicKey().getAlgorithm()) {
        case PGPPublicKey.RSA_SIGN:
        case PGPPublicKey.RSA_ENCRYPT:
        case PGPPublicKey.RSA_GENERAL: {
          PGPSecretKey sk = secretKeyRing.getSecretKey();
          // Protected keys are unlocked with the store's fixed passphrase; unprotected ones pass
          // null instead.
          RSAPrivateKey privateKey = (RSAPrivateKey)
              sk.extractPrivateKey(
                  sk.getKeyEncryptionAlgorithm() ==
                  SymmetricKeyAlgorithmTags.NULL ? null :
                  PGPKeyStore.
                  PRIVATE_KEY_PASS,
                  Boot.getSecurityProvider()).getKey();
          return privateKey.getModulus().bitLength();
        }
        case PGPPublicKey.DSA: {
          // the encryption key is the ElGamal subkey
          Iterator it = secretKeyRing.getSecretKeys();
          while (it.hasNext()) {
            PGPSecretKey sKey = (PGPSecretKey) it.next();
            if (!sKey.isMasterKey() && !sKey.isSigningKey()) {
              PrivateKey privateKey = sKey.extractPrivateKey(
                  sKey.getKeyEncryptionAlgorithm() ==
                  SymmetricKeyAlgorithmTags.NULL ? null :
                  PGPKeyStore.
                  PRIVATE_KEY_PASS,
                  Boot.getSecurityProvider()).getKey();
              if (privateKey instanceof ElGamalPrivateKey) {
                int n = ( (ElGamalPrivateKey) privateKey).getParameters().getP().
                    bitLength();
                // Rounds the prime size up to a multiple of 64: for 1023 bits, 1023 / 64 = 15,
                // plus 1 is 16, times 64 gives 1024; an exact 2048 stays 2048.
                if (n % 64 != 0) {
                  n = n / 64 + 1;
                } else {
                  n = n / 64;
                }
                n = n * 64;
                return n;
              }
            }
          }
        }
        // A DSA ring with no ElGamal subkey falls through to here and ends at return 0.
        default:
      }
    } else if (isPublic()) {
      return pgpKeyRing.getPublicKey().getBitStrength();
    }
    return 0;
  }

  public boolean isRSAKey() {
    PGPPublicKey publicKey = getPublicKey();
    if (publicKey != null) {
      int alg = publicKey.getAlgorithm();
      return alg == PGPPublicKey.RSA_ENCRYPT ||
          alg == PGPPublicKey.RSA_SIGN ||
          alg == PGPPublicKey.RSA_GENERAL;
    }
    return false;
  }

  /**
   * A PGP ring answers with its master public key. A certificate ring converts its first
   * certificate once and caches it; if conversion fails the trace is printed and null returned
   * without caching, so the next call tries again.
   */
  public PGPPublicKey getPublicKey() {
    if (pgpKeyRing != null) {
      return pgpKeyRing.getPublicKey();
    }
    if (x509Certificates != null && x509Certificates.size() > 0) {
      if (x509PGPPublicKey == null) {
        try {
          x509PGPPublicKey = PGPKeyStore.buildPGPPublicKeyForX509Certificate(
              x509Certificates.get(0));
        }
        catch (PGPException e) {
          e.printStackTrace();
          return null;
        }
      }
      return x509PGPPublicKey;
    }
    return null;
  }

  /**
   * Builds one PGP certificate model per signature on the master key for the first user ID, then
   * one X.509 model per stored certificate, so a ring can yield both kinds; the resolver is handed
   * to every model so it can look up other key rings.
   */
  public Vector<CertificateModel> getCertificateModels(KeyRingResolver keyResolver) {
    Vector<CertificateModel> certModels = new Vector<CertificateModel>();
    if (pgpKeyRing != null) {
      PGPPublicKey publicKey = getPublicKey();
      // getUserId is called here so extraction runs and fills the userId field that the loop below
      // passes on.
      Iterator it = publicKey.getSignaturesForID(getUserId());
      while (it.hasNext()) {
        certModels.add(new PGPCertificateModel(userId, publicKey,
                                               (PGPSignature) it.next(),
                                               keyResolver));
      }
    }
    if (x509Certificates != null) {
      for (X509Certificate cert : x509Certificates) {
        certModels.add(new X509CertificateModel(cert, keyResolver));
      }
    }
    return certModels;
  }

  public boolean isRevoked() {
    PGPPublicKey publicKey = getPublicKey();
    return publicKey != null && publicKey.isRevoked();
  }

  /**
   * Zero when no public key is available, and equals and hashCode then treat all such rings as the
   * same.
   */
  public long getKeyId() {
    PGPPublicKey publicKey = getPublicKey();
    if (publicKey != null) {
      return publicKey.getKeyID();
    }
    return 0;
  }

  /**
   * Name, email and user id are each derived together on first access by extractNameAndEmail.
   */
  public String getName() {
    if (initNameEmail) {
      extractNameAndEmail();
    }
    return name;
  }

  public String getEmail() {
    if (initNameEmail) {
      extractNameAndEmail();
    }
    return email;
  }

  public String getUserId() {
    if (initNameEmail) {
      extractNameAndEmail();
    }
    return userId;
  }

  /**
   * Falls back to the shared empty vector, so callers always get an enumeration and never null.
   */
  public Enumeration<X509Certificate> getX509Certificates() {
    if (x509Certificates != null) {
      return x509Certificates.elements();
    }
    return EMPTY_CERTIFICATES.elements();
  }

  public void addX509Certificate(X509Certificate certificate) {
    if (x509Certificates == null) {
      x509Certificates = new Vector<X509Certificate>();
    }
    x509Certificates.add(certificate);
  }

  /**
   * Linear search comparing each certificate's subject DN with dn by equals; first match wins,
   * null if none or no certificates.
   */
  public X509Certificate getX509Certificate(Principal dn) {
    if (x509Certificates == null) {
      return null;
    }
    for (X509Certificate cert : x509Certificates) {
      if (cert.getSubjectDN().equals(dn)) {
        return cert;
      }
    }
    return null;
  }

  public String getNote() {
    return note;
  }

  public void setNote(String note) {
    this.note = note;
  }

  private void extractNameAndEmail() {
    // Cleared first, so extraction runs only once even when parsing fails.
    initNameEmail = false;
    if (pgpKeyRing != null) {
      PGPPublicKey publicKey = getPublicKey();
      // Only the first user ID is used: for an id of the form "Name <addr>", email becomes addr
      // and name the trimmed text before '<'; with no '<' or no closing '>' the whole id is the
      // name.
      Iterator it = publicKey.getUserIDs();
      // use just first
      if (it.hasNext()) {
        String id = (String) it.next();
        userId = id;
        int emailBegin = id.indexOf('<');
        if (emailBegin != -1) {
          int emailEnd = id.indexOf('>', emailBegin);
          if (emailEnd != -1) {
            email = id.substring(emailBegin + 1, emailEnd);
            id = id.substring(0, emailBegin).trim();
          }
        }
        name = id;
      }
    } else if (x509Certificates != null && x509Certificates.size() > 0) {
      X509Certificate cert = x509Certificates.get(0);
      try {
        // The subject principal yields name and email through the utility helpers, and the user id
        // is rebuilt as the name followed by " <email>" when the email is non-empty.
        X509Principal xname = PrincipalUtil.getSubjectX509Principal(cert);
        name = Utils.getX509PrincipalName(xname);
        email = Utils.getX509PrincipalEmail(xname);
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        if (email != null && email.length() > 0) {
          sb.append(" <");
          sb.append(email);
          sb.append('>');
        }
        userId = sb.toString();
      }
      catch (CertificateEncodingException e) {
        e.printStackTrace();
      }
    }
    // Guarantees non-null strings, so compareTo, toString and callers need no null checks.
    if (name == null) {
      name = "";
    }
    if (email == null) {
      email = "";
    }
    if (userId == null) {
      userId = "";
    }
  }

  private static final Vector<X509Certificate> EMPTY_CERTIFICATES = new
      Vector<X509Certificate>();
  /**
   * Serialized format tags: VERSION is written first and readObject rejects any newer value; the
   * type tag says which ring form follows.
   */
  private static final int VERSION = 1;
  private static final int PUBLIC_KEY_RING = 1;
  private static final int PRIVATE_KEY_RING = 2;
  private static final int X509_WRAPPER = 3;

  /**
   * Writes the version, the type tag, the ring encoding as a byte array for PGP rings, then a
   * presence flag plus the certificate vector and a presence flag plus the note; readObject must
   * read them in exactly this order.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(VERSION);
    if (pgpKeyRing instanceof PGPPublicKeyRing) {
      out.writeInt(PUBLIC_KEY_RING);
      PGPPublicKeyRing pr = (PGPPublicKeyRing) pgpKeyRing;
      ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
      pr.encode(bout);
      out.writeObject(bout.toByteArray());
    } else if (pgpKeyRing instanceof PGPSecretKeyRing) {
      out.writeInt(PRIVATE_KEY_RING);
      PGPSecretKeyRing sr = (PGPSecretKeyRing) pgpKeyRing;
      ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
      sr.encode(bout);
      out.writeObject(bout.toByteArray());
    } else { // x509
      // Certificate-only rings write no ring bytes after the tag.
      out.writeInt(X509_WRAPPER);
    }
    if (x509Certificates != null) {
      out.writeBoolean(true);
      out.writeObject(x509Certificates);
    } else {
      out.writeBoolean(false);
    }
    if (note != null) {
      out.writeBoolean(true);
      out.writeObject(note);
    } else {
      out.writeBoolean(false);
    }
  }

  /**
   * Reads fields back in writeObject's order, rebuilding PGP rings by parsing their encoded bytes;
   * an unknown type tag fails the read.
   */
  private void readObject(ObjectInputStream in) throws
      IOException, ClassNotFoundException {
    int loadingVersion = in.readInt();
    if (loadingVersion > VERSION) {
      throw new IOException("KeyRing was created by a newer version");
    }
    int keyRingType = in.readInt();
    if (keyRingType == PUBLIC_KEY_RING) {
      byte[] buf = (byte[]) in.readObject();
      pgpKeyRing = new PGPPublicKeyRing(new ByteArrayInputStream(buf));
    } else if (keyRingType == PRIVATE_KEY_RING) {
      try {
        byte[] buf = (byte[]) in.readObject();
        pgpKeyRing = new PGPSecretKeyRing(new ByteArrayInputStream(buf));
      }
      catch (PGPException e) {
        throw new IOException("Unable to read PGPSecretKeyRing.", e);
      }
    } else if (keyRingType != X509_WRAPPER) { // x509
      throw new IOException("Unknown key ring type.");
    }
    boolean bX509 = in.readBoolean();
    if (bX509) {
      x509Certificates = (Vector<X509Certificate>)in.readObject();
    }
    boolean bNote = in.readBoolean();
    if (bNote) {
      note = (String)in.readObject();
    }
    // Name fields are not serialized, so lazy extraction is re-armed here.
    initNameEmail = true;
  }

  @Override
  public String toString() {
    return getUserId();
  }

  /**
   * Orders alphabetically by user id, which extraction guarantees is non-null.
   */
  @Override
  public int compareTo(KeyRing o) {
    return getUserId().compareTo(o.getUserId());
  }

  /**
   * Identity is the key id, computed from the public key on each call; hashCode hashes the same id
   * so the two agree.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof KeyRing && getKeyId() == ((KeyRing)o).getKeyId();
  }

  @Override
  public int hashCode() {
    return Long.hashCode(getKeyId());
  }

  /**
   * Appends in enumeration order, creating the vector on first use.
   */
  public void addX509Certificates(Enumeration<X509Certificate> xcerts) {
    if (x509Certificates == null) {
      x509Certificates = new Vector<X509Certificate>();
    }
    while (xcerts.hasMoreElements()) {
      x509Certificates.add(xcerts.nextElement());
    }
  }
}
