/*
 * Native status numbers 0 to 5, plus -1 for an invalid status. OPEN and INITIALIZING are aliases
 * with the same values as STATUS_CODE_1 and STATUS_CODE_2, so one switch cannot have case labels
 * for both an alias and its code.
 */
package tds.statref.model2;

/**
 * Status of an FX file in the native library (ShadowSvrInterface.getFxStatus).
 * STATUS_CODE_n is native status n; OPEN and INITIALIZING are two of them.
 */
public final class FxStatus
{
    public static final int STATUS_INVALID = -1;
    public static final int STATUS_CODE_0 = 0;
    public static final int STATUS_CODE_1 = 1;
    public static final int STATUS_CODE_2 = 2;
    public static final int STATUS_CODE_3 = 3;
    public static final int STATUS_CODE_4 = 4;
    public static final int STATUS_CODE_5 = 5;

    public static final int OPEN = STATUS_CODE_1;
    public static final int INITIALIZING = STATUS_CODE_2;

    private FxStatus()
    {
    }
}
