/*
 * Callback interface with one no-argument method for keystore change notifications.
 */
package com.pelvelia.keystore;

public interface PGPKeyStoreListener {
	
	public void onKeystoreChanged();

}
