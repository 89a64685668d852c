package com.rsa.jsafe;

/**
 * A session on a device, made by the device's builder through
 * buildSessionObject. It is open from the moment it is made until
 * closeSession.
 */
public abstract class JSAFE_Session extends JSAFE_Object {

	/**
	 * True while the session is open.
	 */
	protected boolean open = true;

	/**
	 * Gives the session's element of the given name, or null for a name the
	 * device does not know.
	 */
	public abstract Object getElement(String name);

	public abstract void closeSession();

	/**
	 * Overwrites sensitive data, such as a pass phrase, with zeros.
	 */
	protected void overwrite(byte[] data) {
		if (data != null) {
			java.util.Arrays.fill(data, (byte)0);
		}
	}
}
