package com.rsa.jsafe;

/**
 * Describes a session to be opened by a device builder. Each device names
 * its own subclass; a builder gives null for a spec it does not know.
 */
public abstract class JSAFE_SessionSpec {
}
