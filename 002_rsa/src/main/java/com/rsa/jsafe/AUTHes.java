/*
 * Declares an empty package-private class that holds no state.
 */
package com.rsa.jsafe;

class AUTHes {
}
