package tds.statref.model;

/**
 * A failed bundle request: the title's id and its ErrorCode, given at construction. Server
 * replies never change them.
 */
public final class CountedResource extends Resource {
    public int titleId;
    private int errorCode;

    public CountedResource(int titleId, int errorCode) {
        this.titleId = titleId;
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    // Resource
    @Override
    public void parseResponse(byte[] data, String[] parms, Headers headers) {
    }
}
