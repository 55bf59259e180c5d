package tds.statref.model;

import tds.statref.model2.ContentType;

/**
 * Request to move a bundle from one storage location to another.
 */
public final class MoveTask extends Resource {
	public int bundleId;
	public ContentType fromLocation;
	public ContentType toLocation;

	/**
	 * Carries only the move parameters; parseResponse ignores any response data.
	 */
	public MoveTask(int bundleId, ContentType fromLocation, ContentType toLocation) {
		this.bundleId = bundleId;
		this.fromLocation = fromLocation;
		this.toLocation = toLocation;
	}

	@Override
	public final void parseResponse(byte[] data, String[] parms, Headers headers) {
	}
}
