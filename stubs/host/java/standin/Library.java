package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web API stand-in's titles (library.json): tables of contents, document pages, search,
 * spelling suggestions, the dictionary and the calculator pages, in the app's text formats.
 */
@SuppressWarnings("unchecked")
final class Library {
	static final String F = "\u258c";
	static final String R = "\r";
	/** Link markup in document text: {doc FXID DOCID|label}, {web URL|label}. */
	private static final Pattern LINK = Pattern.compile("\\{(doc|web) ([^|}]+)\\|([^}]+)\\}");
	private static final Pattern WORD = Pattern.compile("[A-Za-z0-9]+");

	static final class Title {
		int id;
		String name, edition, publisher, copyright, date, colour;
		boolean tts, dictionary, medcalc;
		final List<Doc> docs = new ArrayList<>();
		/** Top-level TOC entries: a section name or a document without section. */
		final List<Object> top = new ArrayList<>();
		final Map<String, List<Doc>> sections = new LinkedHashMap<>();
		Map<String, Object> images = new TreeMap<>();
	}

	static final class Doc {
		Title title;
		int id;
		String name, sec, pos, file, html;
		/** Blocks {kind, text[, extra]}; block 0 is the document's title. */
		final List<String[]> blocks = new ArrayList<>();

		String address() {
			return title.id + "-" + id;
		}

		int level() {
			return sec == null ? 1 : 2;
		}
	}

	/** A search over titles: its terms, options and ranked results. */
	static final class Search {
		String query;
		List<String> terms;
		boolean stem;
		int flags;
		List<Title> titles;
		final List<Hit> hits = new ArrayList<>();
		int medcalcHits;
	}

	static final class Hit {
		Doc doc;
		int count, firstBlock;
	}

	final Map<Integer, Title> titles = new LinkedHashMap<>();

	Library(Map<String, Object> data) {
		for (Object o : (List<Object>) data.get("titles")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Title t = fill(new Title(), m);
			t.images = (Map<String, Object>) m.getOrDefault("images", t.images);
			for (Object od : (List<Object>) m.get("docs")) {
				Doc d = fill(new Doc(), (Map<String, Object>) od);
				d.title = t;
				d.blocks.add(new String[] {"h", d.name});
				if (d.html != null) {
					d.blocks.add(new String[] {"p", d.html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()});
				}
				for (Object b : (List<Object>) ((Map<String, Object>) od).getOrDefault("body", List.of())) {
					d.blocks.add(((List<String>) b).toArray(new String[0]));
				}
				t.docs.add(d);
				if (d.sec == null || !t.sections.containsKey(d.sec)) {
					t.top.add(d.sec == null ? d : d.sec);
				}
				if (d.sec != null) {
					t.sections.computeIfAbsent(d.sec, k -> new ArrayList<>()).add(d);
				}
			}
			titles.put(t.id, t);
		}
	}

	/** Sets the object's String, boolean and int fields from the data entries of the same name. */
	static <T> T fill(T o, Map<String, Object> m) {
		try {
			for (java.lang.reflect.Field f : o.getClass().getDeclaredFields()) {
				Object v = m.get(f.getName());
				if (v instanceof String && f.getType() == String.class || v instanceof Boolean && f.getType() == boolean.class) {
					f.set(o, v);
				} else if (v instanceof Number && f.getType() == int.class) {
					f.setInt(o, num(v));
				}
			}
			return o;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static int num(Object o) {
		return ((Number) o).intValue();
	}

	static int parseInt(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	Doc doc(int fxid, int docId) {
		Title t = titles.get(fxid);
		return t == null ? null : t.docs.stream().filter(d -> d.id == docId).findFirst().orElse(null);
	}

	/** A document address is "FXID-DOCID". */
	Doc docByAddress(String address) {
		String[] p = address == null ? new String[0] : address.trim().split("-");
		return p.length == 2 ? doc(parseInt(p[0], -1), parseInt(p[1], -1)) : null;
	}

	Doc docByFile(Title t, String file) {
		return t.docs.stream().filter(d -> file.equalsIgnoreCase(d.file)).findFirst().orElse(null);
	}

	//region Tables of contents
	/** entryId▌fxid▌startDoc▌offset▌level▌family▌title▌▌dateModified */
	private static String line(Title t, int entry, int startDoc, int offset, int level, boolean family, String text) {
		return String.join(F, "" + entry, "" + t.id, "" + startDoc, "" + offset, "" + level, family ? "1" : "0", esc(text), "", t.date);
	}

	private String entryLine(Title t, Object node) {
		if (node instanceof Doc) {
			Doc d = (Doc) node;
			return line(t, d.id, d.id, 0, d.level(), false, d.name);
		}
		List<Doc> docs = t.sections.get(node);
		return line(t, 100 + new ArrayList<>(t.sections.keySet()).indexOf(node), docs.get(0).id, 0, 1, true, (String) node);
	}

	String tocRoot(Title t) {
		return page(line(t, 0, 1, 0, 0, true, t.name), t, t.top);
	}

	private String tocSection(Title t, String sec) {
		return page(entryLine(t, sec), t, t.sections.get(sec));
	}

	private String page(String head, Title t, List<?> nodes) {
		StringBuilder sb = new StringBuilder(head);
		nodes.forEach(node -> sb.append(R).append(entryLine(t, node)));
		return sb.toString();
	}

	private String sectionAt(Title t, int startDoc) {
		for (Map.Entry<String, List<Doc>> e : t.sections.entrySet()) {
			if (e.getValue().get(0).id == startDoc) {
				return e.getKey();
			}
		}
		return null;
	}

	/**
	 * The page of the node at (level, startDoc): the node, then its children. With no level (-1),
	 * the page that lists the document.
	 */
	String tocPage(Title t, int startDoc, int level) {
		if (level < 0) {
			Doc d = doc(t.id, startDoc);
			return d == null ? "##Bad DocID" : tocOf(d);
		}
		if (level == 0) {
			return tocRoot(t);
		}
		String sec = level == 1 ? sectionAt(t, startDoc) : null;
		if (sec != null) {
			return tocSection(t, sec);
		}
		return doc(t.id, startDoc) != null ? "0:##Failed to expand node" : "##Bad DocID";
	}

	/** The page that lists the node at (level, startDoc). */
	String tocParent(Title t, int startDoc, int level) {
		if (level <= 0) {
			return "##PARENT_NULL";
		}
		if (level == 1) {
			return sectionAt(t, startDoc) != null || doc(t.id, startDoc) != null ? tocRoot(t) : "##Bad DocID";
		}
		Doc d = doc(t.id, startDoc);
		return d == null || d.sec == null ? "##Bad DocID" : tocSection(t, d.sec);
	}

	/** The page that lists the document. */
	String tocOf(Doc d) {
		return d.sec == null ? tocRoot(d.title) : tocSection(d.title, d.sec);
	}

	/** The document, then its headings with their anchor offsets. */
	String headings(Doc d) {
		StringBuilder sb = new StringBuilder(line(d.title, d.id, d.id, 0, d.level(), false, d.name));
		for (int i = 1; i < d.blocks.size(); i++) {
			if (d.blocks.get(i)[0].equals("h")) {
				sb.append(R).append(line(d.title, d.id, d.id, i, d.level() + 1, false, d.blocks.get(i)[1]));
			}
		}
		return sb.toString();
	}
	//endregion

	//region Documents
	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String enc(String s) {
		return java.net.URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * Escapes text and marks the words the search matches: hits "hit<n>" numbered on from n[0], or
	 * without a counter the snippet's match spans.
	 */
	private static String marked(String text, Search s, int[] n) {
		StringBuilder sb = new StringBuilder();
		Matcher m = WORD.matcher(text);
		int last = 0;
		while (s != null && m.find()) {
			if (matchesAny(s, m.group())) {
				sb.append(esc(text.substring(last, m.start()))).append(n == null ? "<span class=\"startmatch\">" : "<span class=\"hit\" id=\"hit" + ++n[0] + "\">")
						.append(esc(m.group())).append("</span>");
				last = m.end();
			}
		}
		return sb.append(esc(text.substring(last))).toString();
	}

	/** Document text with its links: another document, an external page. */
	private static String text(String text, String base, Search s, int[] n) {
		StringBuilder sb = new StringBuilder();
		Matcher m = LINK.matcher(text);
		int last = 0;
		while (m.find()) {
			String[] ids = m.group(2).split(" ");
			String href = m.group(1).equals("doc") ? base + "Doc.aspx?fxid=" + ids[0] + "&docid=" + ids[1] : m.group(2);
			sb.append(marked(text.substring(last, m.start()), s, n)).append("<a href=\"").append(esc(href)).append("\">")
					.append(marked(m.group(3), s, n)).append("</a>");
			last = m.end();
		}
		return sb.append(marked(text.substring(last), s, n)).toString();
	}

	static String plain(String text) {
		return LINK.matcher(text).replaceAll("$3");
	}

	/**
	 * The document as an HTML fragment. It ends with the script call that hands the page's details
	 * to the app (DocInfoReceived), with the hits of the search and its neighbouring results when
	 * the document is one of them.
	 */
	String docHtml(Doc d, String base, Search s) {
		int index = -1;
		for (int i = 0; s != null && i < s.hits.size(); i++) {
			index = s.hits.get(i).doc == d ? i : index;
		}
		int[] n = {0};
		StringBuilder sb = new StringBuilder("<script type=\"text/javascript\" src=\"" + base + "Scripts/reader.js\"></script><div class=\"tocPath\">")
				.append(esc(d.title.name)).append(d.sec == null ? "" : " &raquo; " + esc(d.sec)).append("</div>");
		for (int i = 0; i < d.blocks.size(); i++) {
			String[] b = d.blocks.get(i);
			Search m = index >= 0 && allowed(s.flags, b[0]) ? s : null;
			String open = " class=\"blk\" id=\"a" + i + "\"";
			switch (b[0]) {
				case "h":
					sb.append(i == 0 ? "<h2" : "<h3").append(open).append('>').append(marked(b[1], m, n)).append(i == 0 ? "</h2>" : "</h3>");
					break;
				case "table":
					sb.append("<table").append(open).append(" border=\"1\">");
					for (String row : b[1].split(";")) {
						sb.append("<tr>");
						for (String cell : row.split("\\|")) {
							sb.append("<td>").append(marked(cell, m, n)).append("</td>");
						}
						sb.append("</tr>");
					}
					sb.append("</table>");
					break;
				case "img":
					String media = esc(base + "Media.aspx?fxid=" + d.title.id + "&media=fig" + d.id + "-" + i + ".png");
					sb.append("<div").append(open).append("><a href=\"").append(media).append("\"><img class=\"cappedInlineImage\" src=\"").append(media)
							.append("\"/></a><br/>").append(marked(b[1], m, n)).append("</div>");
					break;
				case "video":
					sb.append("<p").append(open).append("><a href=\"").append(esc(base + "Video.aspx?fxid=" + d.title.id + "&media=" + b[1])).append("\">")
							.append(marked(b[2], m, n)).append("</a></p>");
					break;
				default:
					sb.append("<p").append(open).append(b[0].equals("ref") ? " style=\"font-size:smaller\">" : ">").append(text(b[1], base, m, n)).append("</p>");
			}
		}
		Doc l = index > 0 ? s.hits.get(index - 1).doc : null, r = index >= 0 && index + 1 < s.hits.size() ? s.hits.get(index + 1).doc : null;
		String[] args = {"" + d.title.id, "" + d.id, d.address(), enc(d.name), "" + n[0], n[0] > 0 ? "1" : "0", index < 0 ? "0" : "" + (index / 10 + 1),
				l == null ? "" : l.address(), l == null ? "" : "" + l.title.id, l == null ? "" : "" + l.id,
				r == null ? "" : r.address(), r == null ? "" : "" + r.title.id, r == null ? "" : "" + r.id, d.title.date};
		return sb.append("<script type=\"text/javascript\">window.interface.SetField('enableTTS', '").append(d.title.tts)
				.append("');window.interface.DocInfoReceived('").append(String.join("', '", args)).append("');</script>").toString();
	}

	/** A dictionary entry. */
	String entryHtml(Doc d) {
		StringBuilder sb = new StringBuilder("<div class=\"dictEntry\"><b>").append(esc(d.name)).append("</b>");
		if (d.pos != null) {
			sb.append(" <i>").append(esc(d.pos)).append("</i>");
		}
		for (int i = 1; i < d.blocks.size(); i++) {
			sb.append("<p>").append(esc(plain(d.blocks.get(i)[1]))).append("</p>");
		}
		return sb.append("<p style=\"font-size:smaller\">").append(esc(d.title.name)).append("</p></div>").toString();
	}

	/** A calculator page, whole. */
	static String calcPage(Doc d) {
		return "<html><head><script type=\"text/javascript\" src=\"calc.js\"></script></head><body>" + d.html + "</body></html>";
	}
	//endregion

	//region Search
	/** Lower case, without plural and verb endings, so "fevers" and "fever" meet. */
	static String stem(String w) {
		w = w.toLowerCase(Locale.ROOT);
		if (w.length() > 4 && w.endsWith("ies")) {
			w = w.substring(0, w.length() - 3) + "y";
		} else if (w.matches(".*(sses|xes|ches|shes)")) {
			w = w.substring(0, w.length() - 2);
		} else if (w.length() > 3 && w.endsWith("s") && !w.endsWith("ss")) {
			w = w.substring(0, w.length() - 1);
		}
		if (w.length() > 5 && w.endsWith("ing")) {
			w = w.substring(0, w.length() - 3);
		} else if (w.length() > 4 && w.endsWith("ed")) {
			w = w.substring(0, w.length() - 2);
		}
		return w.length() > 3 && w.endsWith("e") ? w.substring(0, w.length() - 1) : w;
	}

	static List<String> words(String text) {
		List<String> l = new ArrayList<>();
		Matcher m = WORD.matcher(text);
		while (m.find()) {
			l.add(m.group().toLowerCase(Locale.ROOT));
		}
		return l;
	}

	private static boolean matches(String term, String word, boolean stem) {
		return stem ? stem(term).equals(stem(word)) : term.equalsIgnoreCase(word);
	}

	private static boolean matchesAny(Search s, String word) {
		for (String t : s.terms) {
			if (matches(t, word, s.stem)) {
				return true;
			}
		}
		return false;
	}

	/** Search filter flags: 0 = everything, else only the kinds whose flag is set. */
	static boolean allowed(int flags, String kind) {
		int flag = kind.equals("h") ? 16 : kind.equals("ref") ? 8 : kind.equals("table") ? 2 : kind.equals("img") ? 4 : kind.equals("video") ? 128 : 32;
		return flags == 0 || (flags & flag) != 0;
	}

	private static String blockText(String[] b) {
		return plain(b[0].equals("video") ? b[2] : b[0].equals("table") ? b[1].replace('|', ' ').replace(';', ' ') : b[1]);
	}

	/** Ranks the documents holding every term, most hits first. */
	static Search search(String query, List<Title> in, boolean stem, int flags) {
		Search s = new Search();
		s.query = query;
		s.terms = words(query);
		s.stem = stem;
		s.flags = flags;
		s.titles = in;
		for (Title t : s.terms.isEmpty() ? List.<Title>of() : in) {
			for (Doc d : t.docs) {
				Hit h = new Hit();
				h.firstBlock = -1;
				Set<String> found = new TreeSet<>();
				for (int i = 0; i < d.blocks.size(); i++) {
					if (!allowed(flags, d.blocks.get(i)[0])) {
						continue;
					}
					for (String w : words(blockText(d.blocks.get(i)))) {
						for (String term : s.terms) {
							if (matches(term, w, stem)) {
								found.add(term);
								h.count++;
								h.firstBlock = h.firstBlock < 0 ? i : h.firstBlock;
							}
						}
					}
				}
				if (found.size() == new TreeSet<>(s.terms).size()) {
					h.doc = d;
					s.hits.add(h);
				}
			}
		}
		s.hits.sort(Comparator.comparingInt((Hit h) -> -h.count));
		return s;
	}

	/** number▌fxId▌docId▌scroll▌rootText▌path▌snippet▌citation▌matchCount, from result start on. */
	String resultRows(Search s, int start, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = Math.max(0, start); i < Math.min(s.hits.size(), start + count); i++) {
			Hit h = s.hits.get(i);
			Doc d = h.doc;
			String text = blockText(d.blocks.get(h.firstBlock));
			Matcher m = WORD.matcher(text);
			int at = 0;
			while (m.find()) {
				if (matchesAny(s, m.group())) {
					at = m.start();
					break;
				}
			}
			int from = Math.max(0, text.lastIndexOf(' ', Math.max(0, at - 50)) + 1);
			int to = Math.min(text.length(), at + 90);
			String snippet = (from > 0 ? "... " : "") + marked(text.substring(from, to), s, null) + (to < text.length() ? " ..." : "");
			String path = d.title.medcalc ? d.title.name + "|" + d.name : d.title.name + (d.sec == null ? "" : "|" + d.sec) + "|" + d.name;
			sb.append(sb.length() > 0 ? R : "").append(String.join(F, "" + i, "" + d.title.id, "" + d.id, "" + h.firstBlock, esc(d.title.name),
					esc(path), snippet, esc(d.title.name + ", " + d.title.edition), "" + h.count));
		}
		return sb.toString();
	}
	//endregion

	//region Spelling and dictionary
	static int distance(String a, String b) {
		int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) {
			prev[j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			cur[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
			}
			int[] t = prev;
			prev = cur;
			cur = t;
		}
		return prev[b.length()];
	}

	/** Each term found in no document of the titles, with up to three near words that are. */
	static Map<String, List<String>> misspellings(List<String> terms, List<Title> in) {
		Set<String> vocabulary = new TreeSet<>();
		for (Title t : in) {
			for (Doc d : t.docs) {
				for (String[] b : d.blocks) {
					vocabulary.addAll(words(blockText(b)));
				}
			}
		}
		Map<String, List<String>> out = new LinkedHashMap<>();
		for (String term : terms) {
			boolean known = false;
			List<String> near = new ArrayList<>();
			for (String w : vocabulary) {
				known |= matches(term, w, true);
				if (w.length() > 2 && distance(term, w) <= 2) {
					near.add(w);
				}
			}
			if (!known && !near.isEmpty()) {
				near.sort(Comparator.comparingInt((String w) -> distance(term, w)));
				out.put(term, near.subList(0, Math.min(3, near.size())));
			}
		}
		return out;
	}

	/** Entries whose headword is the word; else its stem; else that begin with it. */
	static List<Doc> lookup(Title dictionary, String word) {
		String w = word.trim().toLowerCase(Locale.ROOT);
		List<Doc> l = new ArrayList<>();
		for (int pass = 0; pass < 3 && l.isEmpty() && !w.isEmpty(); pass++) {
			for (Doc d : dictionary.docs) {
				String head = d.name.toLowerCase(Locale.ROOT);
				if (pass == 0 ? head.equals(w) : pass == 1 ? stem(head).equals(stem(w)) : w.length() >= 3 && head.startsWith(w)) {
					l.add(d);
				}
			}
		}
		return l;
	}
	//endregion
}
