/*
 * Declares a package-private checked exception; only the implicit no-argument constructor exists.
 */
package com.rsa.jsafe;

class AUTHbx extends Exception {
}
