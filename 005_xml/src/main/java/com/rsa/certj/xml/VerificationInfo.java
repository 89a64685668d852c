package com.rsa.certj.xml;

import java.io.Serializable;

/**
 * This class describes the verification status of a signature. It holds the
 * overall status, the indexes of References that failed verification, and
 * descriptions of the verification status.
 */
public class VerificationInfo implements Cloneable, Serializable {
    /*
     * Error constants used during a signature validation operation.
     */

    public static final int CORE_VERIFY_SUCCESS = 0;
    /**
     * The codes 0 to 4 are distinct. Neither the constructor nor setStatus checks the range, so
     * getStatus returns whatever int was stored.
     */
    public static final int SIGNATURE_VERIFICATION_FAILURE = 1;
    public static final int REFERENCE_VALIDATION_FAILURE = 2;
    public static final int CORE_VERIFY_FAILURE = 3;
    public static final int OTHER_FAILURE = 4;

    private int status;
    private int[] failedReferenceIndexes;
    private String[] descriptions;

    /**
     * Empty constructor
     */
    public VerificationInfo() {
        // Status is left unassigned, so it starts at 0, which is CORE_VERIFY_SUCCESS.
        this.failedReferenceIndexes = null;
        this.descriptions = null;
    }

    /**
     * Create a VerificationInfo instance. The status can be one of CORE_VERIFY_SUCCESS,
     * SIGNATURE_VERIFICATION_FAILURE, REFERENCE_VALIDATION_FAILURE,
     * CORE_VERIFY_FAILURE or OTHER_FAILURE. If the status is REFERENCE_VALIDATION_FAILURE,
     * <code>failedReferenceIndexes</code> contains the indexes of failed
     * references.
     *
     * @param status
     *        Status of VerificationInfo.
     * @param failedReferenceIndexes
     *        Array of indexes of failed references.
     * @param descriptions
     *        Descriptions of verification status if any.
     */
    protected VerificationInfo(
            int status,
            int failedReferenceIndexes[],
            String descriptions[]) {
        this.failedReferenceIndexes = null;
        this.descriptions = null;
        this.status = status;
        // Each array is copied when it is supplied; one left null stays null.
        if (failedReferenceIndexes != null) {
            this.failedReferenceIndexes = new int[failedReferenceIndexes.length];
            for (int i = 0; i < failedReferenceIndexes.length; i++) {
                this.failedReferenceIndexes[i] = failedReferenceIndexes[i];
            }
        }
        if (descriptions != null) {
            this.descriptions = new String[descriptions.length];
            for (int i = 0; i < descriptions.length; i++) {
                // Each description is copied with new String, so a null element throws
                // NullPointerException.
                this.descriptions[i] = new String(descriptions[i]);
            }
        }
    }

    /**
     * Sets status of VerificationInfo.
     *
     * @param status
     *        Status of VerificationInfo.
     */
    protected void setStatus(int status) {
        this.status = status;
    }

    /**
     * Sets indexes of references to failed verification.
     *
     * @param indexes
     *        Array of indexes of failed references.
     */
    protected void setFailedReferenceIndexes(int[] indexes) {
        // A null argument leaves the existing indexes in place rather than clearing them.
        if (indexes != null) {
            this.failedReferenceIndexes = new int[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                this.failedReferenceIndexes[i] = indexes[i];
            }
        }
    }

    /**
     * Returns the status of VerificationInfo.
     *
     * @return
     *         Status of VerificationInfo.
     */
    public int getStatus() {
        return this.status;
    }

    /**
     * Returns the indexes of failed references if any.
     *
     * @return
     *         Array of indexes of failed References.
     */
    public int[] getFailedReferenceIndexes() {
        // The stored array itself is returned, so writes by the caller change this object. It is
        // null when nothing was set.
        return this.failedReferenceIndexes;
    }

    /**
     * Sets descriptions of verification status.
     *
     * @param descriptions
     *        Descriptions of verification status.
     */
    protected void setDescriptions(String descriptions[]) {
        // A null argument leaves the existing descriptions in place. Only the array is copied, and
        // its String elements are shared.
        if (descriptions != null) {
            this.descriptions = new String[descriptions.length];
            System.arraycopy(descriptions, 0, this.descriptions, 0, descriptions.length);
        }
    }

    /**
     * Returns the description of status of a reference specified by idx.
     *
     * @param idx
     *        Index of the reference.
     * @return
     *        Description of status of the reference specified by idx.
     */
    public String getDescription(int idx) {
        if (this.descriptions != null) {
            // idx must be within the descriptions array, or ArrayIndexOutOfBoundsException is
            // thrown. When no descriptions are held, null is returned for any idx.
            return this.descriptions[idx];
        }
        return null;
    }

    /**
     * Returns an array of descriptions for the References.
     *
     * @return
     *        Array of descriptions.
     */
    public String[] getDescriptions() {
        return this.descriptions;
    }

    /**
     * Creates a copy of this VerificationInfo instance.
     *
     * @return
     *         A copy of this VerificationInfo instance.
     * @exception CloneNotSupportedException
     *         If this copy operation is not supported by this VerificationInfo
     *         instance.
     */
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies the array references. The arrays are then replaced with fresh copies
        // so that writes to one object's arrays do not reach the other, while the String elements
        // stay shared.
        VerificationInfo copy = (VerificationInfo) super.clone();
        copy.status = this.status;
        if (this.failedReferenceIndexes != null) {
            copy.failedReferenceIndexes = new int[this.failedReferenceIndexes.length];
            for (int i = 0; i < this.failedReferenceIndexes.length; i++) {
                copy.failedReferenceIndexes[i] = this.failedReferenceIndexes[i];
            }
        }

        if (this.descriptions != null) {
            copy.descriptions = new String[this.descriptions.length];
            for (int i = 0; i < this.descriptions.length; i++) {
                copy.descriptions[i] = this.descriptions[i];
            }
        }
        return copy;
    }
}
