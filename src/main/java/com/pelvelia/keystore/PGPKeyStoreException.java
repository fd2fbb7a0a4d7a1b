/*
 * Keystore failure; only the no-argument constructor marks it as a wrong-password case, which
 * isWrongPassword reports.
 */
package com.pelvelia.keystore;

public class PGPKeyStoreException extends Exception {
	
	private boolean wrongPassword;
	
    public PGPKeyStoreException(){
    	wrongPassword = true;
    }

    public PGPKeyStoreException(String msg){
        super(msg);
    }

    public PGPKeyStoreException(String msg, Throwable e){
        super(msg, e);
    }
    
    public boolean isWrongPassword(){
    	return wrongPassword;
    }

}
