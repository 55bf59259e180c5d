package tds.statref.model;

import tds.statref.model2.DeleteResultCode;

public final class ResourceRequest extends Resource  {
	public String text;
	public int kind;
	public int mode;
	public int limit;
	public long id;

	/**
	 * Defaults are empty text, the DEFAULT kind and limit -1.
	 */
	public ResourceRequest(int mode, long id) {
        this.text = "";
		this.kind = DeleteResultCode.DEFAULT;
		this.id = id;
		this.mode = mode;
        this.limit = -1;
	}

    /**
     * mode is derived: 1 when kind is DeleteResultCode.SELECTED, otherwise 0.
     */
    public ResourceRequest(String text, long id, int kind, int limit) {
        this.text = text;
        this.kind = kind;
        this.id = id;
        this.mode = kind == DeleteResultCode.SELECTED ? 1 : 0;
        this.limit = limit;
    }

	/**
	 * Nothing to parse; this object only carries request values.
	 */
	@Override
	public final void parseResponse(byte[] data, String[] params, Headers headers) {
		
	}

}
