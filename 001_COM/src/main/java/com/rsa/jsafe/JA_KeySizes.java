package com.rsa.jsafe;

/**
 * This class contains constant values relating to key sizes that J/SAFE uses for algorithm-specific 
 * default key sizes.
 */


public final class JA_KeySizes {

    /** The minimum key size, in bits, for RC4.  */
    public	final	static	int	MIN_RC4_KEY_BITS		=	1;
    /** The maximum key size, in bits, for RC4.  */
    public	final	static	int	MAX_RC4_KEY_BITS		=	2048;
    /** The default key size, in bits, for RC4.  */
    public	final	static	int	DEFAULT_RC4_KEY_BITS		=	128;
    /** The minimum key size, in bits, for RC2.  */
    public	final	static	int	MIN_RC2_KEY_BITS		=	1;
    /** The maximum key size, in bits, for RC2.  */
    public	final	static	int	MAX_RC2_KEY_BITS		=	1024;
    /** The default key size, in bits, for RC2.  */
    public	final	static	int	DEFAULT_RC2_KEY_BITS		=	128;
    /** The minimum key size, in bits, for RC5.  */
    public	final	static	int	MIN_RC5_KEY_BITS		=	0;
    /** The maximum key size, in bits, for RC5.  */
    public	final	static	int	MAX_RC5_KEY_BITS		=	2040;
    /** The default key size, in bits, for RC5.  */
    public	final	static	int	DEFAULT_RC5_KEY_BITS		=	128;
    /** The default word size, in bits, for RC5.  */
    public	final	static	int	DEFAULT_RC5_WORD_SIZE		=	32;
    /** The minimum number of rounds for RC5.  */
    public	final	static	int	MIN_RC5_ROUNDS			=	0;
    /** The maximum number of rounds for RC5.  */
    public	final	static	int	MAX_RC5_ROUNDS			=	255;
    /** The default number of rounds for RC5.  */
    public	final	static	int	DEFAULT_RC5_ROUNDS		=	12;
    /** The key size, in bits, for DES.  */
    public	final	static	int	DES_KEY_BITS			=	64;
    /** The key size, in bits, for triple DES.  */
    public	final	static	int	TRIPDES_EDE_KEY_BITS		=	192;
    /** The minimum size, in bits, for a prime number.  */
    public 	final	static	int     MIN_PRIME_BITS                	= 	128;
    /** The maximum size, in bits, for a prime number.  */
    public	final	static	int	MAX_PRIME_BITS			=	2048;
    /** The minimum size, in bits, for RSA keys.  */
    public	final	static	int	MIN_RSA_KEY_BITS		=	256;
    /** The maximum size, in bits, for RSA keys.  */
    public	final	static	int	MAX_RSA_KEY_BITS		=	2048;
    /** The minimum size, in bits, for Diffie-Hellman keys.  */
    public	final	static	int	MIN_DH_KEY_BITS			=	256;
    /** The maximum size, in bits, for Diffie-Hellman keys.  */
    public	final	static	int	MAX_DH_KEY_BITS			=	2048;
    /** The minimum size, in bits, of the Diffie-Hellman private exponent.  */
    public	final	static	int	MIN_DH_EXPONENT_BITS		=	160;
    /** The minimum size, in bits, of the DSA prime.  */
    public 	final	static	int	MIN_DSA_PRIME_BITS            	=   	256;
    /** The maximum size, in bits, of the DSA prime.  */
    public	final	static	int	MAX_DSA_PRIME_BITS		=	2048;
    /** The minimum size, in bits, of the DSA subprime.  */
    public	final	static	int	MIN_DSA_SUBPRIME_BITS		=	160;  
    /** The maximum size, in bits, of the DSA subprime.  */
    public	final	static	int	MAX_DSA_SUBPRIME_BITS		=	160;

}
