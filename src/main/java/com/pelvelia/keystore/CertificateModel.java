/*
 * Describes one certificate, either a PGP signature or an X.509 certificate, for display: issuer
 * and owner details, key data, validity dates, a status and a list of chain names.
 */
package com.pelvelia.keystore;

import java.util.Date;
import java.util.Vector;

import javax.swing.Icon;

public interface CertificateModel {

  /**
   * Severity of a certificate's state, ranked OK below WARNING below ERROR; isGreater lets callers
   * keep the worst status seen so far.
   */
  static public enum Status {

    OK(0),
    WARNING(1),
    ERROR(2);

    private int rank;

    private Status(int rank) {
      this.rank = rank;
    }

    public boolean isGreater(Status s) {
      return rank > s.rank;
    }
  }

  public String getIssuerName();

  public String getIssuerKeyId();

  public KeyRing getIssuerKeyRing();

  public long getOwnerKeyId();

  public String getOwnerName();

  public int getOwnerKeyStrength();

  public byte[] getFingerprint();

  public String getKeyAlgorithm();

  public Date getCreationTime();

  public Date getValidUntil();

  public boolean isCertificateValid();

  public Icon getStatusIcon();

  public String getType();

  public String getStatus();

  public Status getCertificateStatus();

  public Vector<String> getCertificateChainNames();
}
