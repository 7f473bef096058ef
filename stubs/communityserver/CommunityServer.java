// Stands in for the app's community server (the other end of com.QualeNo.JsonHelper): messages,
// accounts, ratings, likes, profiles, top users and the picture search, kept in memory.
// Run from the project root: java stubs/communityserver/CommunityServer.java [port]
package communityserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;

public class CommunityServer {

	/** accounts.txt and the pictures; the setting communityserver.dir, relative to the working directory. */
	static final Path DIR = Paths.get(System.getProperty("communityserver.dir", "stubs/communityserver"));
	static final int PAGE = 20;
	static final String[] FIELDS = { "country", "city", "mail", "fb", "aboutMe", "quitDate", "numCig", "age", "gender" };
	static final String[] NO_PROFILE = { "", "", "", "", "", "", "-1", "-1", "0" };

	static HttpServer server;
	/** name -> {name, password, activated, pro, full} */
	static Map<String, String[]> accounts;
	static Map<String, String[]> profiles;
	/** name -> names of those who like it */
	static Map<String, Set<String>> likes;
	static List<Msg> msgs;
	static SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	static class Msg {
		int id, language, up, pro, full;
		String username, text, date;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("community server on port " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8088));
	}

	/** Starts with no messages; port 0 picks a free port. Returns the port. */
	public static int start(int port) throws IOException {
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		accounts = new HashMap<>();
		profiles = new HashMap<>();
		likes = new HashMap<>();
		msgs = new ArrayList<>();
		for (String line : Files.readAllLines(DIR.resolve("accounts.txt"))) {
			String[] a = line.trim().split(";");
			if (a.length == 5) accounts.put(a[0], a);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", CommunityServer::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public static void stop() {
		server.stop(0);
	}

	/** Runs on the server's one thread; parameters come from the query and the form body alike. */
	static void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String kv : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
		}
		String path = ex.getRequestURI().getPath(), out = null;
		switch (path) {
		case "/messages": out = messages(num(p, "sorting"), num(p, "language"), num(p, "lastId")); break;
		case "/post": out = post(str(p, "username"), str(p, "message"), num(p, "language"), str(p, "password")); break;
		case "/rate":
			for (Msg m : msgs) if (m.id == num(p, "id") && num(p, "rate") == 1) m.up++;
			out = "1";
			break;
		case "/top": out = top(num(p, "language"), num(p, "sorting")); break;
		case "/profile": out = profile(str(p, "username"), num(p, "language")); break;
		case "/login": out = check(str(p, "user"), str(p, "pass")); break;
		case "/like":
			out = check(str(p, "user"), str(p, "pass"));
			if (out.equals("1") && num(p, "isLike") == 1) likes.computeIfAbsent(str(p, "username"), k -> new HashSet<>()).add(str(p, "user"));
			else if (out.equals("1")) likes.getOrDefault(str(p, "username"), new HashSet<>()).remove(str(p, "user"));
			break;
		case "/saveProfile":
			out = check(str(p, "user"), str(p, "pass"));
			String[] f = new String[FIELDS.length];
			for (int i = 0; i < f.length; i++) f[i] = i < 6 ? str(p, FIELDS[i]) : "" + num(p, FIELDS[i]);
			if (out.equals("1")) profiles.put(str(p, "user"), f);
			break;
		case "/images": out = images(str(p, "q"), num(p, "num"), ex.getRequestHeaders().getFirst("Host")); break;
		}
		byte[] b = out == null ? null : out.getBytes(StandardCharsets.UTF_8);
		if (b == null && path.matches("/img/[a-z0-9-]+\\.png") && Files.exists(DIR.resolve(path.substring(5)))) {
			b = Files.readAllBytes(DIR.resolve(path.substring(5)));
			ex.getResponseHeaders().set("Content-Type", "image/png");
		} else ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
		if (b != null) ex.getResponseBody().write(b);
		ex.close();
	}

	/** 20 messages after the one with id lastId (0: from the start). */
	static String messages(int sorting, int language, int lastId) {
		List<Msg> l = new ArrayList<>();
		for (Msg m : msgs) if (m.language == language) l.add(m);
		Comparator<Msg> newest = (a, b) -> b.id - a.id;
		l.sort(sorting == 1 ? Comparator.<Msg>comparingInt(m -> -m.up).thenComparing(newest) : newest);
		int from = 0;
		for (int i = 0; i < l.size(); i++) if (l.get(i).id == lastId) from = i + 1;
		StringJoiner j = new StringJoiner(",", "[", "]");
		for (Msg m : l.subList(from, Math.min(l.size(), from + PAGE)))
			j.add("{\"id\":" + m.id + ",\"username\":" + q(m.username) + ",\"text\":" + q(m.text) + ",\"date\":" + q(m.date)
					+ ",\"up\":" + m.up + ",\"pro\":" + m.pro + ",\"full\":" + m.full + "}");
		return j.toString();
	}

	/** A name with an account, or any name with a password, must pass check; other names post as nicknames. */
	static String post(String username, String text, int language, String password) {
		String[] a = accounts.get(username);
		if (a != null || !password.isEmpty()) {
			String code = check(username, password);
			if (!code.equals("1")) return code;
		}
		Msg m = new Msg();
		m.id = msgs.size() + 1;
		m.username = username;
		m.text = text;
		m.language = language;
		m.date = utc.format(new Date());
		m.pro = a == null ? 0 : Integer.parseInt(a[3]);
		m.full = a == null ? 0 : Integer.parseInt(a[4]);
		msgs.add(m);
		return "1";
	}

	/** "2" no such account, "3" wrong password, "4" not activated, "1" fine. */
	static String check(String user, String pass) {
		String[] a = accounts.get(user);
		return a == null ? "2" : !a[1].equals(pass) ? "3" : !a[2].equals("1") ? "4" : "1";
	}

	/** sorting 1 messages, 2 thumbs up received (both in the language), 3 likes; at most 100. */
	static String top(int language, int sorting) {
		Map<String, Integer> count = new TreeMap<>();
		if (sorting == 3) for (Map.Entry<String, Set<String>> e : likes.entrySet()) count.put(e.getKey(), e.getValue().size());
		else for (Msg m : msgs) if (m.language == language) count.merge(m.username, sorting == 1 ? 1 : m.up, Integer::sum);
		List<Map.Entry<String, Integer>> l = new ArrayList<>(count.entrySet());
		l.sort((a, b) -> b.getValue() - a.getValue());
		StringJoiner j = new StringJoiner(",", "[", "]");
		for (Map.Entry<String, Integer> e : l.subList(0, Math.min(100, l.size())))
			j.add("{\"username\":" + q(e.getKey()) + ",\"count\":" + e.getValue() + "}");
		return j.toString();
	}

	static String profile(String username, int language) {
		int up = 0, n = 0;
		for (Msg m : msgs) if (m.username.equals(username) && m.language == language) { up += m.up; n++; }
		String[] f = profiles.getOrDefault(username, NO_PROFILE);
		StringBuilder b = new StringBuilder("[{");
		for (int i = 0; i < f.length; i++) b.append(q(FIELDS[i])).append(':').append(i < 6 ? q(f[i]) : f[i]).append(',');
		return b + "\"likes\":" + likes.getOrDefault(username, Set.of()).size() + "},{\"up\":" + up + ",\"msg\":" + n + "}]";
	}

	/** The pictures beside this file, most words of the query in their names first, repeated up to num. */
	static String images(String query, int num, String host) throws IOException {
		List<String> words = Arrays.asList(query.toLowerCase().split("[^a-z0-9]+"));
		List<String> files = new ArrayList<>();
		try (DirectoryStream<Path> d = Files.newDirectoryStream(DIR, "*.png")) {
			for (Path f : d) files.add(f.getFileName().toString());
		}
		Collections.sort(files);
		files.sort(Comparator.comparingInt(f -> {
			int hits = 0;
			for (String w : f.replace(".png", "").split("-")) if (words.contains(w)) hits--;
			return hits;
		}));
		StringJoiner j = new StringJoiner(",", "{\"responseData\":{\"results\":[", "]}}");
		for (int i = 0; i < num; i++) j.add("{\"url\":" + q("http://" + host + "/img/" + files.get(i % files.size())) + "}");
		return j.toString();
	}

	static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 ? String.format("\\u%04x", (int) c) : "" + c);
		return b.append('"').toString();
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String str(Map<String, String> p, String k) {
		return p.getOrDefault(k, "");
	}

	static int num(Map<String, String> p, String k) {
		return Integer.parseInt(p.getOrDefault(k, "0"));
	}
}
