/*
 * Builds web API URLs, sends them over HTTPS pinned to one certificate, and downloads title
 * bundles, resuming a partial file. buildRequestUrl turns an ApiMethod and its params into a GET
 * URL carrying the current session key; sendRequest and downloadBundle both open connections
 * through openConnection, which applies the pinned socket factory, the timeouts and the headers.
 * The session key is shared state changed by setSessionId, loadSessionId, clearSession and
 * renewSession, and only URLs built after a change carry the new key.
 */
package tds.statref.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import tds.statref.R;
import tds.statref.STATRefApplication;
import tds.statref.api.RequestTask;
import tds.statref.imagecache.TitleEntry;
import tds.statref.model2.ApiMethod;
import tds.statref.model2.ErrorCode;
import tds.statref.model2.ProfileState;
import tds.statref.util.AppSettings;
import tds.statref.util.StringUtils;
import tds.statref.util.UserAgent;
import tds.statref.util.Utilities;

/**
 * The client of the app's web API: where the server is, the session key, the URL of each request
 * and the HTTPS transport. The server's host, its base URLs and the fingerprint of its certificate
 * are read from the settings resources (res/values/settings.xml).
 *
 * URL scheme. Every ApiMethod is one GET request:
 *
 *     <mobileDataUrl>api/<ApiMethod name>?sessionid=<key>&p0=<params[0]>&p1=<params[1]>...
 *
 * The params are the request's String[] in their order (RemoteApi lists them for each method);
 * every value is URL-encoded (form encoding, so a space is '+'), and an empty value is sent as
 * "p1=". sessionid is left out while there is no session. Request headers: User-Agent, the
 * request's own headers, and Timingcode when the request carries one. The answer is the response
 * body as the parsers read it, with the response headers they read; an HTTP status other than 200
 * (206 for a resumed bundle) counts as a transport failure.
 *
 * Connections trust only the certificate whose SHA-256 fingerprint is in the settings
 * (TlsSocketFactory with FingerprintTrustManager).
 */
public final class StatRefClient {

	/**
	 * The server's host as it appears in URLs: a name or address, with ":port" when the port is
	 * not the default.
	 */
	public static final class ServerHost {
		public String hostName;
	}

	public ServerHost serverHost = new ServerHost();
	/**
	 * Site base URL, for server pages opened outside the app.
	 */
	public String serverBase;
	/**
	 * Base URL of the web API and of the server pages shown in the app; ends with '/'.
	 */
	public String mobileDataUrl;
	/**
	 * True while the device is logged in to a profile.
	 */
	public boolean hasProfile = false;
	/**
	 * Push alerts are part of this build, so the alert list asks for its unread counts.
	 */
	public boolean pushAlertsEnabled = true;

	/**
	 * In milliseconds: 30 s to connect and 60 s for each read call, not for the whole response.
	 */
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 60000;

	private final String fingerprint;
	/**
	 * Never null, because setSessionId maps null to ""; an empty key leaves sessionid out of built
	 * URLs.
	 */
	private String sessionId = "";
	/**
	 * Built lazily and only once by getSocketFactory, then shared by all connections.
	 */
	private TlsSocketFactory socketFactory;

	public StatRefClient() {
		Resources res = STATRefApplication.getAppContext().getResources();
		serverHost.hostName = res.getString(R.string.server_host_name);
		serverBase = res.getString(R.string.server_base_url);
		mobileDataUrl = res.getString(R.string.mobile_data_url);
		fingerprint = res.getString(R.string.server_certificate_fingerprint);
	}

	/**
	 * Adds the session id to a server page URL.
	 */
	public static String withSessionId(String url, String sessionId) {
		// Unlike buildRequestUrl, this adds the param without checking for an empty key.
		return Utilities.appendQueryParam(url, "sessionid=" + Utilities.urlEncode(sessionId));
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = (sessionId == null ? "" : sessionId);
	}

	/**
	 * Reads the session key stored in the account settings.
	 */
	public void loadSessionId() {
		AccountSettings account = new AccountSettings(STATRefApplication.getAppContext());
		account.load();
		setSessionId(account.sessionId);
	}

	public void clearSession() {
		sessionId = "";
		hasProfile = false;
	}

	/**
	 * Logs in again the way the user last logged in (loginTab): "user" with the user name and the
	 * remembered password, none when the password is not remembered; "ip" with the group alias.
	 * Keeps and stores the new session key. True when the server answered "1:<key>".
	 */
	public boolean renewSession() {
		Context context = STATRefApplication.getAppContext();
		AccountSettings account = new AccountSettings(context);
		account.load();
		String url;
		// A user login needs a remembered password; without one the method returns false and sends
		// nothing.
		if ("user".equals(account.loginTab) && !StringUtils.isEmpty(account.password)) {
			url = buildRequestUrl(ApiMethod.CreateSession, AppSettings.getDeviceId(), account.user, account.password, "");
		} else if ("ip".equals(account.loginTab)) {
			url = buildRequestUrl(ApiMethod.CreateSession, AppSettings.getDeviceId(), "", "", account.groupAlias);
		} else {
			return false;
		}
		// Blocks the calling thread until the server answers or a timeout passes.
		HttpResponse resp = sendRequest(url, null, null);
		if (resp.hasError) {
			return false;
		}
		// Parsing keeps the new key (setSessionId) and the profile flag.
		CreateSessionResponse session = new CreateSessionResponse();
		session.parseResponse(resp.body, new String[0], resp.headers);
		if (session.status != ProfileState.ACTIVE) {
			return false;
		}
		// The account stores the key so that loadSessionId finds it after a restart.
		account.sessionId = session.message;
		account.save();
		return true;
	}

	/**
	 * The request URL of an ApiMethod (see the scheme at the top of this class).
	 */
	public String buildRequestUrl(ApiMethod method, String... params) {
		// Example: with key "k" and params {"12", null, "a b"}, Search gives
		// <mobileDataUrl>api/Search?sessionid=k&p0=12&p1=&p2=a+b.
		StringBuilder sb = new StringBuilder(mobileDataUrl);
		sb.append("api/").append(method.name());
		// The first param added gets '?' and later ones '&'; without a session, p0 takes the '?'.
		char separator = '?';
		if (!StringUtils.isEmpty(sessionId)) {
			sb.append(separator).append("sessionid=").append(Utilities.urlEncode(sessionId));
			separator = '&';
		}
		// A null params array gives the bare method URL, as for Timezone.
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				sb.append(separator).append('p').append(i).append('=');
				sb.append(Utilities.urlEncode(params[i] == null ? "" : params[i]));
				separator = '&';
			}
		}
		return sb.toString();
	}

	/**
	 * GETs the URL. Returns the body and the response headers, or an error response with a message
	 * when the server cannot be reached or does not answer with 200.
	 */
	public HttpResponse sendRequest(String url, Map<String, String> headers, TreeMap<String, String> timing) {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url, headers, timing);
			int status = conn.getResponseCode();
			// Any status other than 200 ends as an error whose message includes the status, and
			// the body of that answer is not read.
			if (status != HttpURLConnection.HTTP_OK) {
				return new HttpResponse("The server could not answer the request (HTTP " + status + ").");
			}
			InputStream in = conn.getInputStream();
			byte[] body;
			try {
				body = readAll(in);
			} finally {
				// Closed in finally, so a failed read still releases the stream before the
				// connection is dropped.
				in.close();
			}
			return new HttpResponse(body, readHeaders(conn));
		} catch (SocketTimeoutException e) {
			return new HttpResponse("The server did not answer in time. Please try again.");
		} catch (Exception e) {
			return new HttpResponse("Unable to reach the server. Please check your internet connection.");
		} finally {
			if (conn != null) {
				// disconnect runs on every path, including the early return on a non-200 status.
				conn.disconnect();
			}
		}
	}

	/**
	 * Downloads a title's bundle into its file, continuing a partial file, and reports progress as
	 * (bytes done, bytes expected, bytes per second). The expected size is the bundle's version
	 * number, stored beside it before the download starts. Returns an ErrorCode: DOWNLOADED,
	 * UP_TO_DATE, SESSION_EXPIRED or the reason of a failure.
	 */
	public int downloadBundle(String url, int bundleId, RequestTask task) {
		// FILE_MISSING covers both an unknown bundleId and a bundle without a path.
		TitleEntry title = ResourceCache.getEntry(bundleId);
		if (title == null) {
			return ErrorCode.FILE_MISSING;
		}
		FxBundle bundle = new FxBundle(title.language);
		File file = bundle.getFile();
		if (StringUtils.isEmpty(bundle.path)) {
			return ErrorCode.FILE_MISSING;
		}
		// Example: with total 5000, a 2000-byte file resumes from 2000, a 5000-byte file is
		// UP_TO_DATE, and a 6000-byte file restarts from 0. With total 0 or below the size is
		// unknown, so any partial file is resumed.
		long total = bundle.getVersion();
		long done = file.exists() ? file.length() : 0;
		if (total > 0 && done == total) {
			return ErrorCode.UP_TO_DATE;
		}
		if (total > 0 && done > total) {
			done = 0;
		}
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			TreeMap<String, String> range = new TreeMap<String, String>();
			if (done > 0) {
				// Asks for the rest of the bundle from byte done onward; when done is 0, no Range
				// header is sent and a 200 is expected.
				range.put("Range", "bytes=" + done + "-");
			}
			conn = openConnection(url, range, null);
			int status = conn.getResponseCode();
			// A 200 answer to a range request sends the whole bundle, so done is reset and
			// openOutput below overwrites the file instead of appending.
			if (status == HttpURLConnection.HTTP_OK) {
				// The server sent the whole bundle, so the file starts again.
				done = 0;
			} else if (status != HttpURLConnection.HTTP_PARTIAL) {
				// 401 and 403 map to AUTH_FAILED, and every other status to DOWNLOAD_FAILED.
				return (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)
						? ErrorCode.AUTH_FAILED : ErrorCode.DOWNLOAD_FAILED;
			}
			in = conn.getInputStream();
			byte[] buffer = new byte[64 * 1024];
			// The first chunk is read before the file is opened, so a session marker never reaches
			// the bundle file.
			int read = in.read(buffer);
			// An expired session is answered with its marker instead of bundle data.
			if (read > 0 && StringUtils.startsWithUtf8(buffer, "##SESSION_NOT_ACTIVE")) {
				return ErrorCode.SESSION_EXPIRED;
			}
			// Appends when resuming, otherwise writes the file from the start.
			out = bundle.openOutput(done > 0);
			long started = System.currentTimeMillis();
			// The speed counts only the bytes of this run, because startDone leaves out what was
			// already on disk.
			long startDone = done;
			long lastReport = 0;
			while (read != -1) {
				// A stopped download keeps its partial file for the next start and ends silently.
				if (task.isStopRequested() || task.isCancelled()) {
					return ErrorCode.NONE;
				}
				if (read > 0) {
					out.write(buffer, 0, read);
					done += read;
				}
				long now = System.currentTimeMillis();
				// Progress is sent at most every 500 ms; lastReport starts at 0, so the first
				// chunk always reports.
				if (now - lastReport >= 500) {
					lastReport = now;
					// elapsed is at least 1 ms, so the division never divides by zero; 256000 new
					// bytes in 2000 ms gives 128000 bytes per second.
					long elapsed = Math.max(1, now - started);
					task.publishBundleProgress(bundleId, done, total, (done - startDone) * 1000 / elapsed);
				}
				read = in.read(buffer);
			}
			// Closed before the size check, and set to null so the finally block does not close it
			// a second time.
			out.close();
			out = null;
			// A finished stream of the wrong size returns VERSION_MISMATCH, and the file is left
			// as written.
			if (total > 0 && done != total) {
				return ErrorCode.VERSION_MISMATCH;
			}
			// The final report has a speed of 0.
			task.publishBundleProgress(bundleId, done, total, 0);
			return ErrorCode.DOWNLOADED;
		} catch (SocketTimeoutException e) {
			return ErrorCode.TIMEOUT;
		} catch (IOException e) {
			return ErrorCode.SERVER_UNREACHABLE;
		} catch (Exception e) {
			return ErrorCode.DOWNLOAD_FAILED;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Opens a GET connection with the pinned certificate, the User-Agent and the given headers.
	 */
	private HttpURLConnection openConnection(String url, Map<String, String> headers, TreeMap<String, String> timing) throws Exception {
		URLConnection connection = new URL(url).openConnection();
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection) connection;
			// The pinned socket factory is set only on HTTPS connections.
			https.setSSLSocketFactory(getSocketFactory());
		}
		// The cast throws ClassCastException for a URL that is not HTTP; the callers' catch blocks
		// turn that into an error result.
		HttpURLConnection conn = (HttpURLConnection) connection;
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		conn.setRequestProperty("User-Agent", UserAgent.getUserAgent());
		// Caller headers are set after User-Agent, so a User-Agent among them replaces it; timing
		// headers come last and win over both.
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		if (timing != null) {
			for (Map.Entry<String, String> header : timing.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		return conn;
	}

	/**
	 * synchronized so that two request threads cannot both build a factory.
	 */
	private synchronized TlsSocketFactory getSocketFactory() throws Exception {
		if (socketFactory == null) {
			socketFactory = new TlsSocketFactory(fingerprint);
		}
		return socketFactory;
	}

	/**
	 * The response headers, looked up without regard to case; the status line is left out.
	 */
	private static Headers readHeaders(HttpURLConnection conn) {
		// CASE_INSENSITIVE_ORDER lets parsers find "content-length" and "Content-Length" alike.
		TreeMap<String, List<String>> map = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			if (header.getKey() != null) {
				// Each value list is copied, so the map holds its own lists and not the
				// connection's.
				map.put(header.getKey(), new ArrayList<String>(header.getValue()));
			}
		}
		return new Headers(map);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16 * 1024];
		int read;
		// Reads until the end of the stream and keeps the whole body in memory; downloadBundle
		// instead streams bundles straight to a file.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				// Close failures are dropped, since this runs only as cleanup in finally blocks.
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
