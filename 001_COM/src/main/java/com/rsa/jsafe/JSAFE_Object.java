package com.rsa.jsafe;

import java.io.Serializable;

/**
 * The root of the JSAFE objects: each one can be told to clear the sensitive data it holds.
 */
public abstract class JSAFE_Object implements Cloneable, Serializable {

    public void clearSensitiveData() {
    }
}
