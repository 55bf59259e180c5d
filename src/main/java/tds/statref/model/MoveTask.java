package tds.statref.model;

import tds.statref.model2.ContentType;

/**
 * Outcome of moving a bundle from one storage location to another: a FxBundle.MoveResult code.
 */
public final class MoveTask extends Resource {
	public int result;
	public ContentType fromLocation;
	public ContentType toLocation;

	/**
	 * Carries only the move parameters; parseResponse ignores any response data.
	 */
	public MoveTask(int result, ContentType fromLocation, ContentType toLocation) {
		this.result = result;
		this.fromLocation = fromLocation;
		this.toLocation = toLocation;
	}

	@Override
	public final void parseResponse(byte[] data, String[] parms, Headers headers) {
	}
}
