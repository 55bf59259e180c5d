/*
 * Twenty distinct int codes, 0 to 19, with no gaps. The values are inlined into compiled switch
 * statements, so a new code must take an unused value. Renumbering an existing code would make
 * already-compiled code match the wrong case.
 */
package tds.statref.model2;

/**
 * Results of a bundle download (StatRefClient.downloadBundle) and the failure codes carried to the
 * listeners as CountedResource.getErrorCode(). Distinct compile-time constants (FxDownloader switches on them).
 */
public final class ErrorCode
{
    /**
     * NONE is 0, the value of an int that was never assigned, so an error code that was not set
     * reads as NONE.
     */
    public static final int NONE = 0;
    public static final int IO_ERROR = 1;
    public static final int UNKNOWN = 2;
    public static final int AUTH_FAILED = 3;
    public static final int DOWNLOAD_FAILED = 4;
    public static final int SERVER_UNREACHABLE = 5;
    public static final int NOT_FULLY_DOWNLOADED = 6;
    public static final int SESSION_INACTIVE = 7;
    public static final int OFFLINE_DATA_INVALID = 8;
    public static final int INVALID_RESPONSE = 9;
    public static final int FILE_MISSING = 10;
    public static final int VERSION_MISMATCH = 11;
    public static final int INSUFFICIENT_SPACE = 12;
    public static final int TIMEOUT = 13;
    public static final int CANCELLED = 14;
    public static final int TOO_LARGE = 15;
    public static final int OFFLINE = 16;
    public static final int SESSION_EXPIRED = 17;
    public static final int DOWNLOADED = 18;
    public static final int UP_TO_DATE = 19;

    private ErrorCode()
    {
    }
}
