/*
 * Declares a contract visible only within com.rsa.jsafe whose implementations can be cloned and
 * serialized. It takes an int array and an int setting, accepts AUTHan values paired with a
 * SecureRandom, and converts between an AUTHao and bytes, or from byte slices to AUTHes, AUTHew or
 * AUTHan objects.
 */
package com.rsa.jsafe;

import java.io.Serializable;
import java.security.SecureRandom;

interface AUTHz extends Cloneable, Serializable
{
    /**
     * The int array is handed over as is; rejection comes back as the checked AUTHac.
     */
    abstract public void a (int[] algParams) throws AUTHac;

    abstract public int[] a ();

    abstract public String b ();

    abstract public void a (int mode);

    abstract public void a (AUTHan key, SecureRandom random)
        throws AUTHbx;

    abstract public void b (AUTHan key, SecureRandom random)
        throws AUTHbx;

    abstract public boolean a(boolean optionFlags);

    abstract public byte[] a (AUTHao input, boolean partial,
                                    AUTHab ps, AUTHal ps_name)
        throws AUTHdb;

    /**
     * Reads only data[offset..offset+length), as do the two methods below; all conversions share
     * the AUTHab and AUTHal arguments and throw AUTHdb.
     */
    abstract public AUTHes a (byte[] data, int offset, int length,
                                        AUTHab ps, AUTHal ps_name,
                                        String property)
        throws AUTHdb;

    abstract public AUTHew b (byte[] data, int offset,
                                                       int length,
                                                       AUTHab ps,
                                                       AUTHal ps_name,
                                                       String property)
        throws AUTHdb;

    abstract public AUTHan a (byte[] data, int offset,
                                                        int length,
                                                        boolean salt,
                                                        AUTHab ps,
                                                        AUTHal ps_name,
                                                        String property)
        throws AUTHdb;

    abstract public void u ();

    abstract public void c ();

    abstract public void d ();

    /**
     * Making clone public lifts Object's protected access so callers can copy through this
     * interface type.
     */
    public Object clone() throws CloneNotSupportedException;
}
