package tds.statref.model;

import java.util.List;
import java.util.TreeMap;

import tds.jni.ShadowSvrInterface;

/**
 * Contains an HTTP response from the server.
 */
public final class HttpResponse
{
	/**
	 * Initializes a new instance of the HttpResponse class.
	 */
	public HttpResponse()
	{
		// Every error constructor sets an empty body and empty headers, so callers can read body
		// and payload without null checks.
		this.hasError = true;
		this.errorMessage = "Unknown Error";
		this.body = new byte[0];
		this.payload = new Headers(new TreeMap<String, List<String>>());
	}

	/**
	 * Initializes a new instance of the HttpResponse class.
	 * @param error The error message.
	 */
	public HttpResponse(final String error)
	{
		this.hasError = true;
		this.errorMessage = error;
		this.body = new byte[0];
		this.payload = new Headers(new TreeMap<String, List<String>>());
	}

	/**
	 * Initializes a new instance of the HttpResponse class that silently continues.
	 * @param error  The error message.
	 * @param silent Marker argument; the response is always silent.
	 */
	public HttpResponse(final String error, final byte silent)
	{
		// The value of silent is ignored. Choosing this overload is what makes the response
		// silent.
		this.hasError = true;
		this.errorMessage = error;
		this.body = new byte[0];
		this.payload = new Headers(new TreeMap<String, List<String>>());
		this.silent = true;
	}

	/**
	 * Initializes a new instance of the HttpResponse class.
	 * @param error  The error message.
	 * @param tm The duration that the error should be visible to the user.
	 */
	public HttpResponse(final String error, final NotificationDuration tm)
	{
		this.hasError = true;
		this.errorMessage = error;
		// Only this constructor changes the duration. Every other response keeps LongTime.
		this.durationType = tm;
		this.body = new byte[0];
		this.payload = new Headers(new TreeMap<String, List<String>>());
	}

	/**
	 * Initializes a new instance of the HttpResponse class.
	 * @param payload Raw data from the server.
	 * @param header The headers from the server.
	 */
	public HttpResponse(final byte[] payload, final Headers header)
	{
		// This is the success path: hasError stays false and errorMessage stays null. Note that
		// the payload field holds the headers, not the body.
		this.body = payload;
		this.payload = header;
		// Headers are logged for every successful response.
		ShadowSvrInterface.logHeaders(header);
	}

	/**
	 * True if there is an error, false if there is no error.
	 */
	public boolean hasError = false;

	/**
	 * Contains the error message from the server.
	 */
	public String errorMessage = null;

	/**
	 * The duration type for this notification.
	 */
	public NotificationDuration durationType = NotificationDuration.LongTime;

	/**
	 * True to not display notifications, false to display an error.
	 */
	public boolean silent = false;

	/**
	 * The byte array containing the payload.
	 */
	public byte[] body;

	/**
	 * The headers from the server.
	 */
	public Headers payload;
}
