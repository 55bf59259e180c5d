/*
 * Holds a link marker in one of three forms: type and index, type with fxId/docId/offset and an
 * empty label, or label and type. Each constructor assigns DEFAULT_TYPE and then the argument, so
 * type always ends as the given value. index stays -1 except in the first form.
 */
package tds.statref.model;

import tds.statref.model2.Constants;

public final class Marker {
	protected int type;
	public int index;
	public int fxId;
    public int docId;
    public int offset;
    protected String label;

	public Marker(int linkType, int linkIndex) {
		type = Constants.DEFAULT_TYPE;
		index = -1;
		type = linkType;
		index = linkIndex;
	}

	public Marker(int linkType, int fxId, int docId, int offset) {
		type = Constants.DEFAULT_TYPE;
		index = -1;
		type = linkType;
		this.fxId = fxId;
		this.docId = docId;
		this.offset = offset;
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
