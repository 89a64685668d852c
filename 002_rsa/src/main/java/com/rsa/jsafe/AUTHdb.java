/*
 * Declares a package-private checked exception, created only without a message or cause.
 */
package com.rsa.jsafe;

class AUTHdb extends Exception {
}
