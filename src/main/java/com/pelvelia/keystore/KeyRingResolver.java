/*
 * Looks up a key ring by PGP key id or by X.509 subject name.
 */
package com.pelvelia.keystore;

import java.security.Principal;

public interface KeyRingResolver {

  public KeyRing findKeyRing(long keyID);

  public KeyRing findKeyRing(Principal dn);
}
