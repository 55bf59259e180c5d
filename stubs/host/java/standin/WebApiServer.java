package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static standin.Library.esc;

import standin.Library.Doc;
import standin.Library.Title;
import standin.People.Account;
import standin.People.Article;
import standin.People.Profile;
import standin.People.Session;

/**
 * Stand-in for the app's web API: the remote server its client talks to (sessions, titles, tables
 * of contents, documents, search, dictionary, calculators, bookmarks, profiles, alerts and push)
 * and its licence server. An HTTPS server on 127.0.0.1:8443 with the self-signed certificate in
 * standin.p12, whose SHA-256 the app's settings pin, over a small data set of its own (the JSON
 * files in standin/). Every answer is computed from that data and the state kept here.
 *
 * URLs follow the app's scheme: GET /MobileData/api/METHOD?sessionid=KEY&p0=..&p1=.. answers an
 * ApiMethod in the text format its parser reads (record separator CR, field separator U+258C);
 * /MobileData/Media.aspx serves the documents' figures (the app reads document links through
 * DocByUrl, and opens video links in a browser). The licence methods always refuse.
 */
public final class WebApiServer {
	public static final int PORT = 8443;
	static final long SESSION_IDLE_MS = 30 * 60 * 1000L;
	static final String LICENCE_REFUSAL = "##OFFLINE_ACCESS_NOT_LICENSED";
	static final String NO_ACCESS = "You do not currently have access to this title.";
	private static final String F = Library.F, R = Library.R;
	private static WebApiServer instance;

	private final Library library;
	private final People people;

	/** The answer to one request. */
	static final class Reply {
		int status = 200;
		String type = "text/plain; charset=utf-8";
		byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Reply(String text) {
			body = text.getBytes(StandardCharsets.UTF_8);
		}

		Reply(byte[] bytes, String type) {
			body = bytes;
			this.type = type;
		}

		Reply header(String name, Object value) {
			headers.put(name, String.valueOf(value));
			return this;
		}
	}

	private WebApiServer() throws IOException {
		library = new Library(json("library.json"));
		people = new People(json("people.json"), json("alerts.json"));
	}

	/**
	 * Starts the server once per JVM; later calls do nothing. Class loaders that load these
	 * classes again (a test sandbox) hand the call to the copy of the system class loader, so all
	 * share one server.
	 */
	public static void start() {
		Class<?> home = home();
		if (home != WebApiServer.class) {
			invoke(home, "start");
			return;
		}
		synchronized (WebApiServer.class) {
			if (instance == null) {
				// Started from a daemon thread, so the server's dispatcher thread is a daemon too.
				FutureTask<WebApiServer> task = new FutureTask<>(() -> new WebApiServer().listen());
				Thread starter = new Thread(task, "web-api-standin-start");
				starter.setDaemon(true);
				starter.start();
				try {
					instance = task.get();
				} catch (Exception e) {
					throw new IllegalStateException("The web API stand-in could not start", e);
				}
			}
		}
	}

	/** Ends every session, as their expiry would. For tests. */
	public static void expireAllSessions() {
		Class<?> home = home();
		if (home != WebApiServer.class) {
			invoke(home, "expireAllSessions");
			return;
		}
		WebApiServer server;
		synchronized (WebApiServer.class) {
			server = instance;
		}
		if (server != null) {
			synchronized (server) {
				new ArrayList<>(server.people.sessions.keySet()).forEach(server.people::endSession);
			}
		}
	}

	private static Class<?> home() {
		try {
			return Class.forName(WebApiServer.class.getName(), true, ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			return WebApiServer.class;
		}
	}

	private static void invoke(Class<?> home, String method) {
		try {
			home.getMethod(method).invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private WebApiServer listen() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = resource("/standin.p12")) {
			store.load(in, "standin".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "web-api-standin");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	private static InputStream resource(String name) throws IOException {
		InputStream in = WebApiServer.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("Missing resource " + name);
		}
		return in;
	}

	private static byte[] bytes(String name) throws IOException {
		try (InputStream in = resource(name)) {
			return in.readAllBytes();
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> json(String name) throws IOException {
		return (Map<String, Object>) Json.parse(new String(bytes("/standin/" + name), StandardCharsets.UTF_8));
	}

	//region Transport
	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "https://" + (host == null ? "127.0.0.1:" + PORT : host) + "/MobileData/";
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			synchronized (this) {
				r = route(ex.getRequestURI().getPath(), q, base);
			}
		} catch (Exception e) {
			r = new Reply("Internal error: " + e);
			r.status = 500;
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(r.body);
		}
	}

	/** Query parameters, names in lower case, values form-decoded. */
	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				q.put(URLDecoder.decode(name, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private Reply route(String path, Map<String, String> q, String base) throws IOException {
		String lower = path.toLowerCase(Locale.ROOT);
		purgeSessions();
		if (lower.startsWith("/mobiledata/api/")) {
			List<String> p = new ArrayList<>();
			while (q.containsKey("p" + p.size())) {
				p.add(q.get("p" + p.size()));
			}
			return api(path.substring(16), p.toArray(new String[0]), session(q.get("sessionid")), base);
		}
		return lower.equals("/mobiledata/media.aspx") ? media(q) : lower.equals("/mobiledata/scripts/reader.js")
				? new Reply(bytes("/standin/reader.js"), "text/javascript; charset=utf-8") : notFound();
	}

	private static Reply notFound() {
		Reply r = new Reply("Not found");
		r.status = 404;
		return r;
	}

	private static Reply html(String html) {
		return new Reply(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}

	/** A solid colour PNG, written with the JDK's deflater. */
	static byte[] png(String colour, int w, int h) throws IOException {
		int rgb = Integer.parseInt(colour.substring(1), 16);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(rgb >> 16 & 255);
				raw.write(rgb >> 8 & 255);
				raw.write(rgb & 255);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			raw.writeTo(d);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(t);
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
	//endregion

	//region Sessions
	private void purgeSessions() {
		long now = System.currentTimeMillis();
		new ArrayList<>(people.sessions.values()).stream().filter(s -> now - s.lastSeen > SESSION_IDLE_MS).forEach(s -> people.endSession(s.key));
	}

	/** The live session of the key, kept alive by this request; null when unknown or expired. */
	private Session session(String key) {
		Session s = key == null ? null : people.sessions.get(key);
		if (s != null) {
			s.lastSeen = System.currentTimeMillis();
		}
		return s;
	}

	/** CreateSession {deviceId, user, password, groupAlias}: "1:KEY" or "0:MESSAGE". */
	private Reply createSession(String[] p) {
		if (arg(p, 0).isEmpty()) {
			return new Reply("0:Missing device id.");
		}
		Account a;
		if (!arg(p, 3).isEmpty()) {
			a = people.account(arg(p, 3), true);
			if (a == null) {
				return new Reply("0:The group alias \"" + arg(p, 3).trim() + "\" was not recognised.");
			}
		} else if (arg(p, 1).trim().isEmpty() || arg(p, 2).isEmpty()) {
			return new Reply("0:Please enter your user name and password.");
		} else {
			a = people.account(arg(p, 1), false);
			if (a == null || !a.password.equals(arg(p, 2))) {
				return new Reply("0:The user name or password is incorrect.");
			}
		}
		Session s = new Session();
		s.key = java.util.UUID.randomUUID().toString().replace("-", "");
		s.account = a;
		s.deviceId = arg(p, 0);
		s.lastSeen = System.currentTimeMillis();
		people.sessions.put(s.key, s);
		return new Reply("1:" + s.key).header("Hasprofile", people.deviceProfiles.containsKey(s.deviceId))
				.header("Hascertificate", a.certificate);
	}

	private static String arg(String[] p, int i) {
		return i < p.length ? p[i] : "";
	}

	private static int num(String[] p, int i, int dflt) {
		return Library.parseInt(arg(p, i), dflt);
	}

	private static String timezone() {
		int secs = ZoneId.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds();
		return String.format("GMT%s%02d:%02d", secs < 0 ? "-" : "+", Math.abs(secs) / 3600, Math.abs(secs) / 60 % 60);
	}
	//endregion

	//region API
	private Reply api(String method, String[] p, Session s, String base) throws IOException {
		switch (method) {
			case "CreateSession":
				return createSession(p);
			case "Logout":
				people.endSession(arg(p, 0));
				if (s != null) {
					people.endSession(s.key);
				}
				return new Reply("OK");
			case "IsSessionActive":
				return new Reply(String.valueOf(s != null));
			case "Timezone":
				return new Reply(timezone());
			case "TitleImage":
				Title cover = library.titles.get(num(p, 0, -1));
				return new Reply(cover == null ? new byte[0] : png(cover.colour, 60, 80), "image/png");
			case "LoginGuide":
				StringBuilder guide = new StringBuilder("<html><head><meta charset=\"utf-8\"/></head><body><h2>Logging in</h2>");
				for (String[] g : people.guide) {
					guide.append("<h3>").append(esc(g[0])).append("</h3><p>").append(esc(g[1])).append("</p>");
				}
				return html(guide.append("</body></html>").toString());
			case "Certificate":
			case "ServerCheck":
			case "Activate":
			case "BeginDeactivate":
			case "Deactivate":
			case "FXBundleHash":
				return new Reply(LICENCE_REFUSAL);
			case "FXBundle":
				Reply refused = new Reply(LICENCE_REFUSAL);
				refused.status = 403;
				return refused;
			default:
				return s == null ? new Reply("##SESSION_NOT_ACTIVE") : sessionApi(method, p, s, base);
		}
	}

	private Reply sessionApi(String method, String[] p, Session s, String base) throws IOException {
		Account a = s.account;
		Profile profile = people.profileOf(s);
		switch (method) {
			case "NotifyClientIsActive":
				return new Reply("1");
			case "TitleList":
				return titleList(a);
			case "TitleDetails":
				Doc byAddress = arg(p, 0).matches("\\d+") ? null : library.docByAddress(arg(p, 0));
				Title t = byAddress != null ? byAddress.title : library.titles.get(num(p, 0, -1));
				if (t == null) {
					return new Reply("##PARAMETER_ERROR");
				}
				return new Reply(!a.titles.contains(t.id) ? NO_ACCESS : esc(t.name) + F + "<b>Edition</b>: " + esc(t.edition)
						+ "<br/><b>Publisher</b>: " + esc(t.publisher) + "<br/>" + esc(t.copyright));
			case "TocPage":
			case "TocPageParent":
				return toc(method, p, s);
			case "TocPageByDocAddress":
				Doc at = library.docByAddress(arg(p, 0));
				if (at == null) {
					return new Reply("##Bad DocID");
				}
				return new Reply(!a.titles.contains(at.title.id) ? "##Title is Closed" : "true".equals(arg(p, 1)) ? library.headings(at) : library.tocOf(at));
			case "DocByIds":
				return document(s, library.doc(num(p, 0, -1), num(p, 1, -1)), base);
			case "DocByAddress":
				return document(s, library.docByAddress(arg(p, 0)), base);
			case "DocByUrl":
				return document(s, docOfUrl(arg(p, 0)), base);
			case "Search":
				return search(p, s);
			case "SearchResult":
				if (s.search == null || s.search.hits.isEmpty()) {
					boolean misspelt = s.search != null && !Library.misspellings(s.search.terms, s.search.titles).isEmpty();
					return new Reply(misspelt ? "##HAS_MISSPELLINGS" : "##NO_SEARCH_RESULTS");
				}
				return new Reply(library.resultRows(s.search, num(p, 0, 0), num(p, 1, 10)))
						.header("Medcalcresults", s.search.medcalcHits);
			case "SpellingSuggestions":
				if (s.search == null) {
					return new Reply("##NO_SEARCH_RESULTS");
				}
				StringBuilder sb = new StringBuilder();
				Library.misspellings(Library.words(arg(p, 0)), s.search.titles).forEach((word, near) ->
						sb.append(sb.length() > 0 ? R : "").append(word).append(F).append(String.join(F, near)));
				return new Reply(sb.length() == 0 ? "##NO_SUGGESTIONS" : sb.toString());
			case "DictionaryQuery":
				return dictionary(s, arg(p, 0));
			case "DictionaryResult":
				int index = num(p, 0, -1);
				if (s.dictMatches.isEmpty()) {
					return new Reply("Unable to load this dictionary term. Please repeat your dictionary search.");
				}
				return new Reply(index < 0 || index >= s.dictMatches.size() ? "Unable to load this dictionary term because the requested item ("
						+ arg(p, 0) + ") is invalid." : library.entryHtml(s.dictMatches.get(index)));
			case "MedCalcSearch":
			case "MedCalcSearchResult":
				return medcalcSearch(method, p, s);
			case "BundleItem":
				return bundleItem(a, p);
			case "SaveBookmark":
				return saveBookmark(s, p);
			case "ResolveBookmark":
				People.Bookmark b = people.bookmarks.get(arg(p, 0).trim());
				if (arg(p, 0).trim().isEmpty()) {
					return new Reply("##PARAMETER_ERROR");
				}
				if (b == null || b.account != a) {
					return new Reply("##BOOKMARK_NOT_FOUND");
				}
				if (!a.titles.contains(b.fxid)) {
					return new Reply("##TITLE_NOT_AVAILABLE");
				}
				return new Reply(library.doc(b.fxid, b.docId) == null ? "##NOTE_ORPHANED"
						: b.fxid + F + b.docId + F + Library.parseInt(b.location.replaceAll("\\D", ""), 0));
			default:
				return profileApi(method, p, s, profile);
		}
	}

	private Reply titleList(Account a) {
		StringBuilder sb = new StringBuilder();
		Title medcalc = null;
		// By name, as the app merges the Medcalc header into the list by name.
		List<Title> byName = new ArrayList<>(library.titles.values());
		byName.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
		for (Title t : byName) {
			if (!a.titles.contains(t.id)) {
				continue;
			}
			if (t.medcalc) {
				medcalc = t;
			} else {
				sb.append(sb.length() > 0 ? R : "").append(t.id).append(F).append(esc(t.name)).append(F).append(esc(t.edition));
			}
		}
		Reply r = new Reply(sb.toString());
		if (medcalc != null) {
			r.header("Medcalc", Library.enc(medcalc.id + F + esc(medcalc.name) + F + esc(medcalc.edition)));
		}
		return r;
	}

	/** TocPage {fxId, "1"} | {fxId, docId, "true"} | {fxId, docId, offset, level, endDoc}; TocPageParent likewise. */
	private Reply toc(String method, String[] p, Session s) {
		Title t = library.titles.get(num(p, 0, -1));
		if (t == null) {
			return new Reply("##Bad FxId");
		}
		if (!s.account.titles.contains(t.id)) {
			return new Reply("##Title is Closed");
		}
		int docId = num(p, 1, -1);
		if (p.length == 3 && "true".equals(p[2])) {
			Doc d = library.doc(t.id, docId);
			return new Reply(d == null ? "##Bad DocID" : library.headings(d));
		}
		if (p.length < 5) {
			return new Reply(method.equals("TocPage") ? library.tocRoot(t) : "##PARENT_NULL");
		}
		if (num(p, 2, -1) < 0) {
			return new Reply("##Bad Offset");
		}
		int level = num(p, 3, 0);
		return new Reply(method.equals("TocPage") ? library.tocPage(t, docId, level) : library.tocParent(t, docId, level));
	}

	private Reply document(Session s, Doc d, String base) {
		if (d == null) {
			return new Reply("##PARAMETER_ERROR");
		}
		if (!s.account.titles.contains(d.title.id)) {
			return new Reply(NO_ACCESS);
		}
		if (d.title.medcalc) {
			return new Reply(Library.calcPage(d)).header("Bundleitemkey", d.file);
		}
		return new Reply(library.docHtml(d, base, s.search));
	}

	/** The document a page URL names: docaddress, or fxid and docid. */
	private Doc docOfUrl(String url) {
		Map<String, String> q = query(url.substring(url.indexOf('?') + 1));
		return q.containsKey("docaddress") ? library.docByAddress(q.get("docaddress"))
				: library.doc(Library.parseInt(q.getOrDefault("fxid", ""), -1), Library.parseInt(q.getOrDefault("docid", ""), -1));
	}

	/** Search {query, titleList, docAddress, stem, filterFlags}: the hit count, or a misspelling. */
	private Reply search(String[] p, Session s) {
		List<Title> in = new ArrayList<>();
		Set<String> listed = new HashSet<>(List.of(arg(p, 1).split("\\s*,\\s*")));
		Doc scope = library.docByAddress(arg(p, 2));
		Title medcalc = null;
		for (Title t : library.titles.values()) {
			if (!s.account.titles.contains(t.id)) {
				continue;
			}
			if (t.medcalc) {
				medcalc = t;
			} else if ((arg(p, 1).trim().isEmpty() || listed.contains("" + t.id)) && (scope == null || scope.title == t)) {
				in.add(t);
			}
		}
		boolean stem = arg(p, 3).isEmpty() || "true".equalsIgnoreCase(arg(p, 3));
		Library.Search found = Library.search(arg(p, 0), in, stem, num(p, 4, 0));
		if (found.terms.isEmpty()) {
			return new Reply("");
		}
		found.medcalcHits = medcalc == null ? 0 : Library.search(arg(p, 0), List.of(medcalc), true, 0).hits.size();
		s.search = found;
		if (found.hits.isEmpty() && !Library.misspellings(found.terms, in).isEmpty()) {
			return new Reply("##HAS_MISSPELLINGS");
		}
		return new Reply(String.valueOf(found.hits.size()));
	}

	/** The account's dictionary title, or its calculator title. */
	private Title dictionaryOf(Account a, boolean medcalc) {
		return library.titles.values().stream().filter(t -> a.titles.contains(t.id) && (medcalc ? t.medcalc : t.dictionary)).findFirst().orElse(null);
	}

	/** DictionaryQuery {word}: one entry, a list of entries as dictResult links, or "0". */
	private Reply dictionary(Session s, String word) {
		Title dict = dictionaryOf(s.account, false);
		if (dict == null) {
			return new Reply("Your subscription does not appear to have a dictionary defined.  Please contact technical support.");
		}
		s.dictMatches = Library.lookup(dict, word);
		if (s.dictMatches.size() <= 1) {
			return new Reply(s.dictMatches.isEmpty() ? "0" : library.entryHtml(s.dictMatches.get(0)));
		}
		StringBuilder sb = new StringBuilder("<b>Multiple possible matches found</b>:<br /><br/>");
		for (int i = 0; i < s.dictMatches.size(); i++) {
			Doc d = s.dictMatches.get(i);
			sb.append("&bull; <a href=\"invoke://dictResult?").append(i).append("\">").append(esc(d.name)).append("</a>")
					.append(d.pos == null ? "" : " <i>" + esc(d.pos) + "</i>").append("<br />\r");
		}
		return new Reply(sb.toString());
	}

	/** MedCalcSearch {query, page, scroll}: the hit count; MedCalcSearchResult {start, count, scroll, query}: rows. */
	private Reply medcalcSearch(String method, String[] p, Session s) {
		Title mc = dictionaryOf(s.account, true);
		if (mc == null) {
			return new Reply(method.equals("MedCalcSearch") ? "" : "##PARAMETER_ERROR");
		}
		String query = method.equals("MedCalcSearch") ? arg(p, 0) : arg(p, 3);
		if (s.medSearch == null || !s.medSearch.query.equals(query)) {
			s.medSearch = Library.search(query, List.of(mc), true, 0);
		}
		if (method.equals("MedCalcSearch")) {
			return new Reply(s.medSearch.terms.isEmpty() ? "" : String.valueOf(s.medSearch.hits.size()));
		}
		return new Reply(s.medSearch.hits.isEmpty() ? "##NO_SEARCH_RESULTS"
				: library.resultRows(s.medSearch, num(p, 0, 0), num(p, 1, 10)));
	}

	/** BundleItem {fxId, path}: a calculator page, image or script; empty when there is none. */
	private Reply bundleItem(Account a, String[] p) throws IOException {
		Title t = library.titles.get(num(p, 0, -1));
		String file = arg(p, 1).replaceFirst("^/+", "");
		if (t == null || !a.titles.contains(t.id)) {
			return new Reply(new byte[0], "text/html");
		}
		Doc d = library.docByFile(t, file);
		if (d != null) {
			return html(Library.calcPage(d));
		}
		for (Map.Entry<String, Object> image : t.images.entrySet()) {
			if (image.getKey().equalsIgnoreCase(file)) {
				return new Reply(png((String) image.getValue(), 40, 40), "image/png");
			}
		}
		return t.medcalc && file.equalsIgnoreCase("calc.js") ? new Reply(bytes("/standin/calc.js"), "text/javascript")
				: new Reply(new byte[0], "text/html");
	}

	/** SaveBookmark {fxId or docAddress, docId or "", dateModified, location, note, docTitle}: "noteId|revision" or a refusal. */
	private Reply saveBookmark(Session s, String[] p) {
		if (s.account.group) {
			return new Reply("denied");
		}
		Doc d = arg(p, 1).isEmpty() ? library.docByAddress(arg(p, 0)) : library.doc(num(p, 0, -1), num(p, 1, -1));
		if (d == null || !s.account.titles.contains(d.title.id)) {
			return new Reply("notavailable");
		}
		if (!arg(p, 2).isEmpty() && !arg(p, 2).equals(d.title.date)) {
			return new Reply("outofdate");
		}
		People.Bookmark b = null;
		int count = 0;
		for (People.Bookmark o : people.bookmarks.values()) {
			if (o.account == s.account) {
				count++;
				b = o.fxid == d.title.id && o.docId == d.id && o.location.equals(arg(p, 3)) ? o : b;
			}
		}
		if (b == null) {
			if (count >= s.account.maxBookmarks) {
				return new Reply("toomany");
			}
			b = new People.Bookmark();
			b.id = "n" + people.nextNote++;
			b.account = s.account;
			b.fxid = d.title.id;
			b.docId = d.id;
			b.location = arg(p, 3);
			people.bookmarks.put(b.id, b);
		}
		b.revision++;
		b.note = arg(p, 4);
		return new Reply(b.id + "|" + b.revision);
	}
	//endregion

	//region Profiles and alerts
	private Reply profileApi(String method, String[] p, Session s, Profile profile) {
		Account a = s.account;
		int system = num(p, 0, -1);
		switch (method) {
			case "RegisterDeviceToProfile":
				Profile login = people.profile(arg(p, 0));
				if (login == null || !login.password.equals(arg(p, 1))) {
					return new Reply("##PROFILE_LOGIN_FAILED").header("Hasprofile", profile != null);
				}
				Profile own = people.deviceProfiles.putIfAbsent(s.deviceId, login);
				s.temp = own == null || own == login ? null : login;
				return new Reply("success").header("Hasprofile", true);
			case "ForgetDeviceProfile":
				Profile forgotten = people.deviceProfiles.remove(s.deviceId);
				boolean unregistered = false;
				if (forgotten != null) {
					for (Map<String, String> regs : forgotten.push.values()) {
						unregistered |= regs.values().removeIf(s.deviceId::equals) | regs.remove(arg(p, 0)) != null;
					}
				}
				return new Reply(s.temp != null ? "DONE-HAS_LOGIN_PROFILE" : "DONE").header("Unregisteredforpush", unregistered);
			case "ProfileDetails":
				return new Reply(profile == null ? "##ERROR - NO PROFILE"
						: String.join(F, profile.user, profile.title, profile.first, profile.last, profile.state, profile.country, profile.phone));
			case "ProfileRegStatus":
				Profile device = people.deviceProfiles.get(s.deviceId);
				return new Reply("OK").header("Deviceprofileemail", device == null ? "" : device.user)
						.header("Temploginprofileemail", s.temp == null ? "" : s.temp.user);
			case "CountryList":
				StringBuilder countries = new StringBuilder();
				people.countries.forEach(c -> countries.append(countries.length() > 0 ? R : "").append(c[0]).append(F).append(c[1]));
				return new Reply(countries.toString());
			case "CreateOrChangeProfile":
				return new Reply(changeProfile(profile, p));
			case "AlertProductList":
				return new Reply((a.alerts.contains(1) ? "1" : "-1") + F + (a.alerts.contains(2) ? "2" : "-1"));
			case "AlertArticlesList":
				return articles(s, profile, system);
			case "AlertArticleHtml":
				Article art = people.article(system, arg(p, 1));
				if (art == null || !a.alerts.contains(system)) {
					return new Reply("##PARAMETER_ERROR");
				}
				if (profile != null) {
					profile.read.add(system + ":" + art.id);
				}
				return new Reply("<h3>" + esc(art.title) + "</h3><p><i>" + esc(art.journal) + "</i>, " + esc(art.date)
						+ "</p><p><b>" + esc(art.category) + "</b></p><p>" + esc(art.body) + "</p>"
						+ (art.link == null ? "" : "<p><a href=\"" + esc(art.link) + "\">Read the full story</a></p>"));
			case "EvidenceAlertsFilterData":
				return new Reply(people.filterJson(1, profile));
			case "ThomsonReutersFilterData":
				return new Reply(people.filterJson(2, profile));
			case "SetAlertFilterData":
				if (profile == null) {
					return new Reply("##ERROR - NO PROFILE");
				}
				if (system != 1 && system != 2) {
					return new Reply("##PARAMETER_ERROR");
				}
				try {
					profile.filters.put(system, people.parseFilters(system, arg(p, 1)));
				} catch (RuntimeException e) {
					return new Reply("##PARAMETER_ERROR");
				}
				return new Reply("OK");
			case "UnreadPushCount":
				return new Reply(pushUnread(s, profile, 1) + R + pushUnread(s, profile, 2));
			case "RegisterForPush":
				if (system != 1 && system != 2 || !a.alerts.contains(system)) {
					return new Reply("##PARAMETER_ERROR");
				}
				if (profile == null || arg(p, 1).trim().isEmpty()) {
					return new Reply("##Unable_to_register");
				}
				Map<String, String> regs = profile.push.computeIfAbsent(system, k -> new HashMap<>());
				regs.remove(arg(p, 2));
				regs.put(arg(p, 1), s.deviceId);
				return new Reply("##Registered");
			case "UnregisterForPush":
				boolean removed = profile != null && profile.push.getOrDefault(system, new HashMap<>()).remove(arg(p, 1)) != null;
				return new Reply(removed ? "Unregistered" : "Not Registered");
			default:
				return notFound();
		}
	}

	/** The unread articles of a system for a device registered for its push, else 0. */
	private int pushUnread(Session s, Profile profile, int system) {
		return profile != null && s.account.alerts.contains(system) && profile.push.getOrDefault(system, Map.of()).containsValue(s.deviceId)
				? people.unread(profile, system) : 0;
	}

	/** AlertArticlesList {systemId, regId}: the profile's matching articles, newest first. */
	private Reply articles(Session s, Profile profile, int system) {
		if (!s.account.alerts.contains(system)) {
			return new Reply("##PARAMETER_ERROR");
		}
		boolean noFilters = profile == null || profile.filters.getOrDefault(system, Set.of()).isEmpty();
		StringBuilder sb = new StringBuilder();
		for (Article x : noFilters ? List.<Article>of() : people.matching(profile, system)) {
			sb.append(sb.length() > 0 ? R : "").append(String.join(F, x.id, People.appDate(x.date), x.title, x.journal, x.category, x.type, "" + system));
		}
		boolean registered = profile != null && profile.push.getOrDefault(system, Map.of()).containsValue(s.deviceId);
		return new Reply(sb.toString()).header("No-Filter-Selections", noFilters)
				.header("Remaining-Unread-Count", profile == null ? 0 : people.unread(profile, system)).header("Registered-For-Push", registered);
	}

	/**
	 * CreateOrChangeProfile {create, user, oldPassword, password, title, first, last, state, country,
	 * phone}: "SUCCESS" or the reason it was refused.
	 */
	private String changeProfile(Profile profile, String[] p) {
		boolean create = "true".equalsIgnoreCase(arg(p, 0));
		String user = arg(p, 1).trim(), pass = arg(p, 3);
		Profile other = people.profile(user);
		String refusal = !create && profile == null ? "NOPROFILE"
				: !user.contains("@") ? "Please enter your email address as the user name."
				: other != null && (create || other != profile) ? "A profile already exists for " + user + "."
				: (create || !pass.isEmpty()) && pass.length() < 6 ? "The password must have at least 6 characters."
				: !create && !pass.isEmpty() && !profile.password.equals(arg(p, 2)) ? "The current password is not correct."
				: arg(p, 5).isBlank() || arg(p, 6).isBlank() ? "Please enter your first and last name."
				: people.countries.stream().noneMatch(c -> c[1].equals(arg(p, 8))) ? "Please choose a country." : null;
		if (refusal != null) {
			return refusal;
		}
		Profile target = create ? new Profile() : profile;
		if (create) {
			people.profiles.add(target);
		}
		target.user = user;
		target.password = pass.isEmpty() ? target.password : pass;
		target.title = arg(p, 4);
		target.first = arg(p, 5).trim();
		target.last = arg(p, 6).trim();
		target.state = arg(p, 7);
		target.country = arg(p, 8);
		target.phone = arg(p, 9);
		return "SUCCESS";
	}
	//endregion

	//region Pages
	private static final Pattern FIGURE = Pattern.compile("fig(\\d+)-(\\d+)\\.png", Pattern.CASE_INSENSITIVE);

	/** Media.aspx?fxid=..&media=figDOC-BLOCK.png: a document's figure. */
	private Reply media(Map<String, String> q) throws IOException {
		Matcher m = FIGURE.matcher(q.getOrDefault("media", ""));
		Doc d = m.matches() ? library.doc(Library.parseInt(q.getOrDefault("fxid", ""), -1), Integer.parseInt(m.group(1))) : null;
		int block = d == null ? -1 : Integer.parseInt(m.group(2));
		if (d == null || block >= d.blocks.size() || !d.blocks.get(block)[0].equals("img")) {
			return notFound();
		}
		return new Reply(png(d.title.colour, 160, 100), "image/png");
	}

	//endregion
}
