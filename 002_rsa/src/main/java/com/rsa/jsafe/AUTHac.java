/*
 * Declares a package-private checked exception that has only its default, message-less
 * constructor.
 */
package com.rsa.jsafe;

class AUTHac extends Exception {
}
