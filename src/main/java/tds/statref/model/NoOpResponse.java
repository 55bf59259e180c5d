/*
 * Resource whose parser ignores the reply body, parameters and headers.
 */
package tds.statref.model;

public final class NoOpResponse extends Resource {
	
	@Override
	public final void parseResponse(byte[] data, String[] params, Headers headers) {
	}

}
