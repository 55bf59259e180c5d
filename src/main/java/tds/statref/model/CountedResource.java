package tds.statref.model;

/**
 * Holds the count and limit given at construction. Server replies never change them.
 */
public final class CountedResource extends Resource {
    public int count;
    private int limit;

    public CountedResource(int count, int limit) {
        this.count = count;
        this.limit = limit;
    }

    public int getLimit() {
        return this.limit;
    }

    // Resource
    @Override
    public void parseResponse(byte[] data, String[] parms, Headers headers) {
    }
}
