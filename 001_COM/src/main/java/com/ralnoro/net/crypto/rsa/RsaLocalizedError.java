package com.ralnoro.net.crypto.rsa;

import java.text.MessageFormat;

/**
* Formats the error messages of the RSA channel.
*/
public class RsaLocalizedError {

   // The patterns are plain text with {n} arguments: an apostrophe stays as it is.

   public static String getLocalizedError(String pattern, Object[] args) {
      return MessageFormat.format(pattern.replace("'", "''"), args);
   }
}
