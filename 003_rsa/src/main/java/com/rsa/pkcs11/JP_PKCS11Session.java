/*
 * Wraps a PKCS#11 token session kept as an opaque native byte array. create hands the spec's
 * library name, token label and passphrase to native code and stores the returned handle.
 * getElement reads parts of that handle by name through further native calls, and closeSession
 * releases it and drops the reference.
 */
package com.rsa.pkcs11;

import com.rsa.jsafe.JSAFE_PKCS11SessionSpec;
import com.rsa.jsafe.JSAFE_Session;

public class JP_PKCS11Session extends JSAFE_Session
{
  protected JP_PKCS11Session()
  {
  }
  
  public static native byte[] nativeMakePKCS11Session( byte[] nativeSession,
    byte[] nativeData, String libraryPath, String tokenLabel, byte[] userPIN );

  private byte[] nativeSession;

  public Object getElement( String name )
  {
    // Any other name returns null, and a null name throws NullPointerException.
    if ( name.equals("sessionHandle") ) { return nativeGetSessionHandle(nativeSession); }
    if ( name.equals("cryptokiFunctions") ) { return nativeGetCryptokiFunctions(nativeSession); }
    if ( name.equals("tokenLabel") ) { return nativeGetTokenLabel(nativeSession); }
    return null;
  }

  public static native byte[] nativeGetSessionHandle( byte[] nativeSession );

  public static native byte[] nativeGetCryptokiFunctions( byte[] nativeSession );

  public static native String nativeGetTokenLabel( byte[] nativeSession );

  public byte[] getNativeSession() throws CloneNotSupportedException
  {
    if ( nativeSession != null ) {
      // Hands back a copy, so callers cannot alter the stored handle.
      return nativeSession.clone();
    } else {
      return null;
    }
  }

  public static JP_PKCS11Session create( JSAFE_PKCS11SessionSpec pkcs11SessionSpec )
  {
    JP_PKCS11Session pkcs11Session = new JP_PKCS11Session();
    byte[] nativeSession = null;
    byte[] token = null, userPIN = null, session = null;
    try {
      String libraryName = pkcs11SessionSpec.getLibraryName();
      String tokenLabel = pkcs11SessionSpec.getTokenLabel();
      userPIN = pkcs11SessionSpec.getPassPhrase();

      nativeSession = JP_PKCS11Session.nativeMakePKCS11Session(
        token, session, libraryName, tokenLabel, userPIN );
    } finally {
      // wipe the passphrase once the native session has been created
      if (userPIN != null)
        pkcs11Session.overwrite(userPIN);
    }
    // A null native result makes create return null rather than a session without a handle.
    if (nativeSession == null)
      return null;
		pkcs11Session.nativeSession = nativeSession;
    return pkcs11Session;
  }

  protected native void nativeCloseSession( byte[] nativeSession );

  public void closeSession()
  {
    if (nativeSession == null) {
			open = false;
			return;
    }
    // Native close runs only while the session is marked open; afterwards the handle is null, so a
    // repeat call takes the early branch.
    if (open) {
      nativeCloseSession( nativeSession );
    }
    open = false;
    nativeSession = null;
  }

  public String getDevice()
  {
    return "PKCS11";
  }

  public void clearSensitiveData( )
  {
    super.clearSensitiveData( );
  }

  protected void finalize( )
  {
    // Only clears sensitive data; it never calls closeSession.
    clearSensitiveData();
  }
}
