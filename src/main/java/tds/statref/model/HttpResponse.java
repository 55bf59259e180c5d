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
		// and headers without null checks.
		this.hasError = true;
		this.errorMessage = "Unknown Error";
		this.body = new byte[0];
		this.headers = new Headers(new TreeMap<String, List<String>>());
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
		this.headers = new Headers(new TreeMap<String, List<String>>());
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
		this.headers = new Headers(new TreeMap<String, List<String>>());
		this.silent = true;
	}

	/**
	 * Initializes a new instance of the HttpResponse class.
	 * @param error  The error message.
	 * @param duration The duration that the error should be visible to the user.
	 */
	public HttpResponse(final String error, final NotificationDuration duration)
	{
		this.hasError = true;
		this.errorMessage = error;
		// Only this constructor changes the duration. Every other response keeps LongTime.
		this.durationType = duration;
		this.body = new byte[0];
		this.headers = new Headers(new TreeMap<String, List<String>>());
	}

	/**
	 * Initializes a new instance of the HttpResponse class.
	 * @param body Raw data from the server.
	 * @param headers The headers from the server.
	 */
	public HttpResponse(final byte[] body, final Headers headers)
	{
		// This is the success path: hasError stays false and errorMessage stays null.
		this.body = body;
		this.headers = headers;
		// Headers are logged for every successful response.
		ShadowSvrInterface.logHeaders(headers);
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
	public Headers headers;
}
