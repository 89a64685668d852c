/*
 * Declares an empty package-private class, visible only within this package.
 */
package com.rsa.jsafe;

class AUTHan {
}
