package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The web API stand-in's people and their state: accounts and the IP group (people.json), sessions
 * tied to a device, profiles with their alert filters, push registrations and read articles, the
 * devices' profiles, bookmarks, and the alert articles (alerts.json).
 */
@SuppressWarnings("unchecked")
final class People {
	static final class Account {
		String user, password, name;
		boolean group, certificate;
		final Set<Integer> titles = new HashSet<>(), alerts = new HashSet<>();
		int maxBookmarks;
	}

	static final class Profile {
		String user, password, title, first, last, state, country, phone;
		/** Per alert system, the selected filters as "section:name". */
		final Map<Integer, Set<String>> filters = new HashMap<>();
		/** Per alert system, push registration id -> device id. */
		final Map<Integer, Map<String, String>> push = new HashMap<>();
		final Set<String> read = new HashSet<>();
	}

	static final class Session {
		String key, deviceId;
		Account account;
		long lastSeen;
		/** A profile logged in to for this session over the device's own one. */
		Profile temp;
		Library.Search search, medSearch;
		List<Library.Doc> dictMatches = List.of();
	}

	static final class Bookmark {
		String id, location, note;
		Account account;
		int fxid, docId, revision;
	}

	static final class Article {
		int system;
		String id, type, date, journal, title, category, body, link;
		Map<String, Object> tags = Map.of();
	}

	final List<Account> accounts = new ArrayList<>();
	final List<Profile> profiles = new ArrayList<>();
	final List<String[]> countries = new ArrayList<>(), guide = new ArrayList<>();
	/** Per alert system, its filter sections (news has one). */
	final Map<Integer, List<List<String>>> sections = new HashMap<>();
	final List<Article> articles = new ArrayList<>();

	final Map<String, Session> sessions = new HashMap<>();
	final Map<String, Profile> deviceProfiles = new HashMap<>();
	final Map<String, Bookmark> bookmarks = new LinkedHashMap<>();
	int nextNote = 1;

	People(Map<String, Object> data, Map<String, Object> alerts) {
		for (String kind : new String[] {"accounts", "groups"}) {
			for (Object o : (List<Object>) data.get(kind)) {
				Map<String, Object> m = (Map<String, Object>) o;
				Account a = Library.fill(new Account(), m);
				a.group = kind.equals("groups");
				a.user = a.group ? (String) m.get("alias") : a.user;
				((List<Object>) m.get("titles")).forEach(t -> a.titles.add(Library.num(t)));
				((List<Object>) m.get("alerts")).forEach(t -> a.alerts.add(Library.num(t)));
				accounts.add(a);
			}
		}
		for (Object o : (List<Object>) data.get("profiles")) {
			Profile p = Library.fill(new Profile(), (Map<String, Object>) o);
			((Map<String, Object>) ((Map<String, Object>) o).get("filters")).forEach((k, v) -> p.filters.put(Integer.valueOf(k), new HashSet<>((List<String>) v)));
			profiles.add(p);
		}
		((List<Object>) data.get("countries")).forEach(c -> countries.add(((List<String>) c).toArray(new String[0])));
		((List<Object>) data.get("guide")).forEach(c -> guide.add(((List<String>) c).toArray(new String[0])));
		Map<String, Object> ev = (Map<String, Object>) alerts.get("evidence"), news = (Map<String, Object>) alerts.get("news");
		sections.put(1, (List<List<String>>) ev.get("sections"));
		sections.put(2, List.of((List<String>) news.get("categories")));
		for (Map<String, Object> sys : List.of(ev, news)) {
			for (Object o : (List<Object>) sys.get("articles")) {
				Article a = Library.fill(new Article(), (Map<String, Object>) o);
				a.system = sys == ev ? 1 : 2;
				a.tags = a.system == 1 ? (Map<String, Object>) ((Map<String, Object>) o).get("tags") : Map.of("0", a.category);
				// An evidence article's primary category is its discipline or specialty (sections 0 to 2).
				for (String k : new String[] {"0", "1", "2"}) {
					a.category = a.tags.containsKey(k) ? (String) a.tags.get(k) : a.category;
				}
				articles.add(a);
			}
		}
	}

	Account account(String user, boolean group) {
		return accounts.stream().filter(a -> a.group == group && a.user.equalsIgnoreCase(user.trim())).findFirst().orElse(null);
	}

	Profile profile(String user) {
		return profiles.stream().filter(p -> p.user.equalsIgnoreCase(user.trim())).findFirst().orElse(null);
	}

	/** The profile a session acts for: its own login, else the device's profile. */
	Profile profileOf(Session s) {
		return s.temp != null ? s.temp : deviceProfiles.get(s.deviceId);
	}

	void endSession(String key) {
		sessions.remove(key);
	}

	//region Alerts
	/** An article matches when each of its filter values ("section:name") is selected. */
	boolean matches(Profile p, Article a) {
		Set<String> selected = p.filters.getOrDefault(a.system, Set.of());
		return a.tags.entrySet().stream().allMatch(tag -> selected.contains(tag.getKey() + ":" + tag.getValue()));
	}

	/** The articles of a system that match the profile's filters, newest first. */
	List<Article> matching(Profile p, int system) {
		return articles.stream().filter(a -> a.system == system && p != null && matches(p, a))
				.sorted((x, y) -> y.date.compareTo(x.date)).collect(java.util.stream.Collectors.toList());
	}

	int unread(Profile p, int system) {
		return (int) matching(p, system).stream().filter(a -> !p.read.contains(a.system + ":" + a.id)).count();
	}

	Article article(int system, String id) {
		return articles.stream().filter(a -> a.system == system && a.id.equals(id)).findFirst().orElse(null);
	}

	/** The article date as the app reads it ("M/d/y h:m:s a"). */
	static String appDate(String date) {
		try {
			Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date);
			return new SimpleDateFormat("M/d/y h:m:s a", Locale.US).format(d);
		} catch (java.text.ParseException e) {
			return date;
		}
	}

	/**
	 * The filter sections of a system, each item with the profile's "selected": evidence as an
	 * array of sections of {name, selected}, news as one section of {displaytext, selected}.
	 */
	String filterJson(int system, Profile p) {
		Set<String> selected = p == null ? Set.of() : p.filters.getOrDefault(system, Set.of());
		List<String> out = new ArrayList<>();
		for (int i = 0; i < sections.get(system).size(); i++) {
			List<String> items = new ArrayList<>();
			for (String name : sections.get(system).get(i)) {
				items.add("{\"" + (system == 1 ? "name" : "displaytext") + "\":" + Json.quote(name) + ",\"selected\":\"" + selected.contains(i + ":" + name) + "\"}");
			}
			out.add("[" + String.join(",", items) + "]");
		}
		return system == 1 ? "[" + String.join(",", out) + "]" : out.get(0);
	}

	/** Reads the selections back from the app's filter JSON; unknown names are dropped. */
	Set<String> parseFilters(int system, String json) {
		List<Object> root = (List<Object>) Json.parse(json);
		Set<String> selected = new HashSet<>();
		for (int i = 0; i < sections.get(system).size(); i++) {
			for (Object o : system == 1 ? (List<Object>) root.get(i) : root) {
				Map<String, Object> item = (Map<String, Object>) o;
				String name = (String) item.get(system == 1 ? "name" : "displaytext");
				if ((Boolean.TRUE.equals(item.get("selected")) || "true".equals(item.get("selected"))) && sections.get(system).get(i).contains(name)) {
					selected.add(i + ":" + name);
				}
			}
		}
		return selected;
	}
	//endregion
}
