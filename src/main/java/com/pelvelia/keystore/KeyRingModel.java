/*
 * Wraps one KeyRing for table display, adding a selection flag and a cached status icon.
 * Certificate models are fetched from the ring once, with the resolver given at construction, and
 * shared by the getter and the icon computation. Revoked rings start unselected and cannot be
 * selected afterwards.
 */
package com.pelvelia.keystore;

import com.pelvelia.ui.IconFactory;

import java.util.Vector;

import javax.swing.Icon;

public class KeyRingModel {

  private KeyRing keyRing;
  private Vector<CertificateModel> certificateModels;
  private KeyRingResolver keyResolver;
  private Icon statusIcon;
  private boolean selected;
  private boolean revoked;

  public KeyRingModel(KeyRing keyRing, KeyRingResolver keyResolver) {
    this.keyRing = keyRing;
    this.keyResolver = keyResolver;
    revoked = keyRing.isRevoked();
    // Selection defaults to true unless the key is revoked.
    selected = !revoked;
  }

  public KeyRing getKeyRing() {
    return keyRing;
  }

  public Vector<CertificateModel> getCertificateModels() {
    if (certificateModels == null) {
      certificateModels = keyRing.getCertificateModels(keyResolver);
    }
    return certificateModels;
  }

  public KeyRing getKeyRing(long keyId) {
    if (keyRing.getKeyId() == keyId) {
      return keyRing;
    }
    return null;
  }

  public String getName() {
    return keyRing.getName();
  }

  public String getEmail() {
    return keyRing.getEmail();
  }

  public String getUserId() {
    return keyRing.getUserId();
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = !revoked && selected; // cant select revoked
  }

  /**
   * Computed once: the worst status among the certificate models picks the icon, starting from OK,
   * so a ring with no certificates shows OK. An ERROR also marks the ring revoked and deselects
   * it, so later setSelected(true) calls have no effect.
   */
  public Icon getStatusIcon() {
    if (statusIcon == null) {
      if (certificateModels == null) {
        certificateModels = keyRing.getCertificateModels(keyResolver);
      }
      CertificateModel.Status status = CertificateModel.Status.OK;
      for (CertificateModel certificateModel : certificateModels) {
        if (certificateModel.getCertificateStatus().isGreater(status)) {
          status = certificateModel.getCertificateStatus();
        }
      }
      switch (status) {
        case OK:
          statusIcon = IconFactory.getInstance().getIcon("16ok.gif");
          break;
        case WARNING:
          statusIcon = IconFactory.getInstance().getIcon("16warn.gif");
          break;
        default:
          statusIcon = IconFactory.getInstance().getIcon("16error.gif");
          revoked = true;
          selected = false;
      }
    }
    return statusIcon;
  }
}
