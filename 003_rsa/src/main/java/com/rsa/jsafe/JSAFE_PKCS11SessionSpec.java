package com.rsa.jsafe;

/**
 * The session spec for the PKCS#11 device: the PKCS#11 library to use, the
 * label of the token and the pass phrase (user PIN) that logs in to it.
 */
public class JSAFE_PKCS11SessionSpec extends JSAFE_SessionSpec {

	private String libraryName;
	private String tokenLabel;
	private byte[] passPhrase;

	public JSAFE_PKCS11SessionSpec(String libraryName, String tokenLabel,
			byte[] passPhrase) {
		this.libraryName = libraryName;
		this.tokenLabel = tokenLabel;
		this.passPhrase = passPhrase;
	}

	public String getLibraryName() {
		return libraryName;
	}

	public String getTokenLabel() {
		return tokenLabel;
	}

	/**
	 * Returns a copy: the session overwrites what it is given once it has
	 * logged in.
	 */
	public byte[] getPassPhrase() {
		if (passPhrase == null) {
			return null;
		}
		return passPhrase.clone();
	}
}
