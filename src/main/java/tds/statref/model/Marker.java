package tds.statref.model;

import tds.statref.model2.Constants;

public final class Marker {
	protected int type;
	public int index;
	public int startOffset;
    public int endOffset;
    public int count;
    protected String label;

	/**
	 * The defaults are overwritten at once. This form sets only type and index.
	 */
	public Marker(int i, int off) {
		type = Constants.DEFAULT_TYPE;
		index = -1;
		type = i;
		index = off;
	}

	/**
	 * Range form. index stays -1 and label is empty.
	 */
	public Marker(int i, int start, int end, int cnt) {
		type = Constants.DEFAULT_TYPE;
		index = -1;
		type = i;
		startOffset = start;
		endOffset = end;
		count = cnt;
		label = "";
	}

    public Marker(String label, int type) {
        this.type = Constants.DEFAULT_TYPE;
        this.index = -1;
        this.label = label;
        this.type = type;
    }
	
	public final int getType() {
		return type;
	}

	public final String getLabel() {
		return label;
	}
}
