/*
 * Declares a package-private class whose only members come from Object.
 */
package com.rsa.jsafe;

class AUTHew {
}
