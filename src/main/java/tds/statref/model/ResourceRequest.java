package tds.statref.model;

import tds.statref.model2.DeleteResultCode;

public final class ResourceRequest extends Resource  {
	public String path;
	public int kind;
	public int fileCount;
	public int limit;
	public long size;

	/**
	 * Defaults are an empty path, the DEFAULT kind and limit -1.
	 */
	public ResourceRequest(int fileCount, long size) {
        this.path = "";
		this.kind = DeleteResultCode.DEFAULT;
		this.size = size;
		this.fileCount = fileCount;
        this.limit = -1;
	}

    /**
     * fileCount is derived: 1 when kind is DeleteResultCode.SELECTED, otherwise 0.
     */
    public ResourceRequest(String path, long size, int kind, int limit) {
        this.path = path;
        this.kind = kind;
        this.size = size;
        this.fileCount = kind == DeleteResultCode.SELECTED ? 1 : 0;
        this.limit = limit;
    }

	/**
	 * Nothing to parse; this object only carries request values.
	 */
	@Override
	public final void parseResponse(byte[] data, String[] params, Headers headers) {
		
	}

}
