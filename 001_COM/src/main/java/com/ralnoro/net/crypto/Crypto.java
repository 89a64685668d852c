package com.ralnoro.net.crypto;

/**
* Base of the crypto providers. Holds the name of the algorithm that the
* caller chose from the provider's {@code getSupportedNames()} list; the
* ciphers the provider opens use that algorithm.
*/
public abstract class Crypto {

   // Data members.

   private String name = null;

   // Methods.

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
