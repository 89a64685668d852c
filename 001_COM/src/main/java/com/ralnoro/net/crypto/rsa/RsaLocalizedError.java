package com.ralnoro.net.crypto.rsa;

import java.text.MessageFormat;

/**
* Formats the error messages of the RSA channel.
*/
public class RsaLocalizedError {

   public static String getLocalizedError(String pattern, Object[] args) {
      return MessageFormat.format(pattern, args);
   }
}
