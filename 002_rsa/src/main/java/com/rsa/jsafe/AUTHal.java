/*
 * Declares a package-private class with no members; instances carry no state.
 */
package com.rsa.jsafe;

class AUTHal {
}
