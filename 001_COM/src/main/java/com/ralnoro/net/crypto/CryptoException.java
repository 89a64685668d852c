package com.ralnoro.net.crypto;

import com.rsa.jsafe.JSAFE_Exception;

/**
* Thrown when a crypto provider or cipher fails.
*/
public class CryptoException extends Exception {

   public CryptoException(String message) {
      super(message);
   }

   public CryptoException(JSAFE_Exception jsafeException) {
      super(jsafeException.getMessage(), jsafeException);
   }
}
