/*
 * Checked exception that carries an integer error code, which is read back through getErrorCode.
 */
package tds.statref.api;

public final class ErrorCodeException extends Exception {
    private int errorCode;

    public ErrorCodeException(int errorCode) {
        this.errorCode = errorCode;
    }

    public final int getErrorCode() {
        return errorCode;
    }
}
