// Stand-in for the consent SDK's form error.
package com.google.android.ump;

/**
 * Holds only a code; the UMP SDK's FormError also gives getMessage().
 */
public final class FormError {
    private final int errorCode;

    public FormError(int errorCode) { this.errorCode = errorCode; }

    public int getErrorCode() { return errorCode; }
}
