/*
 * Runs a DES/CBC round trip through a cipher obtained with the device list PKCS11/Java, using a
 * fixed key and a zeroed eight-byte IV, and prints the device actually used. It then asks
 * JSAFE_DeviceBuilderPKCS11 for a session and reads two of its elements, returning early when
 * buildSessionObject gives null.
 */
package com.rsa.jsafe;

import java.util.Arrays;

/**
 * DES through the device list "PKCS11/Java", then a session on the PKCS#11
 * device. With the stand-in library jsafePKCS11 on java.library.path the
 * session opens; without it buildSessionObject gives null.
 */
public class PKCS11DeviceExample {

    public static void main(String[] args) throws Exception {
        JSAFE_SymmetricCipher cipher =
            JSAFE_SymmetricCipher.getInstance("DES/CBC/PKCS5Padding", "PKCS11/Java");
        JSAFE_SecretKey key = cipher.getBlankKey();
        key.setSecretKeyData(new byte[] { 1, 35, 69, 103, -119, -85, -51, -17 }, 0, 8);
        cipher.setIV(new byte[8], 0, 8);
        byte[] text = "eight by eight".getBytes("UTF-8");
        cipher.encryptInit(key);
        byte[] a = cipher.encryptUpdate(text, 0, text.length), b = cipher.encryptFinal();
        // copyOf extends a with zeros to the joint length, and the arraycopy that follows
        // overwrites that tail with b.
        byte[] encrypted = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, encrypted, a.length, b.length);
        cipher.decryptInit(key);
        a = cipher.decryptUpdate(encrypted, 0, encrypted.length);
        b = cipher.decryptFinal();
        System.out.println("device " + cipher.getDevice() + " " + Arrays.asList(cipher.getDeviceList())
            + ": " + new String(a, "UTF-8") + new String(b, "UTF-8"));

        // The spec passes a library path, a token label and PIN bytes; tokenLabel and
        // sessionHandle are read from the session only after the null check.
        JSAFE_Session session = new JSAFE_DeviceBuilderPKCS11().buildSessionObject(
            new JSAFE_PKCS11SessionSpec("/usr/lib/pkcs11/token.so", "example token", "1234".getBytes("UTF-8")));
        if (session == null) {
            System.out.println("no session: jsafePKCS11 is not on java.library.path");
            return;
        }
        System.out.println("session on token " + session.getElement("tokenLabel") + ", handle "
            + Arrays.toString((byte[])session.getElement("sessionHandle")));
        session.closeSession();
    }
}
