/*
 * Stand-in for the app's servers, which cannot be reached here: feeds.example (the news feed, http),
 * calendar-service.example (matches, incidents, league table), app-backend.example (community,
 * tweets, videos, push registration), sport-forums.appspot.com (polls, poll comments) and
 * forums-server.example (login, pseudos, error reports). JDK only: the data is held in memory,
 * seeded from seed.txt, and every answer is computed from it and from the requests.
 * Started by start.sh as `java Server.java SEED_FILE KEYSTORE`: HTTPS on 127.0.0.1:443 (all paths),
 * HTTP on 127.0.0.1:80 (all paths, the feed's). The news images and video thumbnails that the data
 * names are all served as one placeholder, placeholder.png beside seed.txt. Each recorded action is
 * logged on one line to stdout.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Server {

	/** An account: the sign-in token stands for it; its pseudo is null until one is chosen. */
	static class User {
		String token, pseudo;
		int abuses;
		User(String token, String pseudo) { this.token = token; this.pseudo = pseudo; }
	}

	/** A community message, a poll (text is its title) or a poll comment (poll is its poll). */
	static class Post {
		int id;
		User user;
		String name, text, link;
		Instant date, lastComment;
		Post poll;
		int nbComments;
		int[] votes = new int[3]; // by score + 1: dislike, dontcare, like
		Map<User, Integer> voters = new HashMap<>();
	}

	record Club(int id, String name, int pts, int j, int g, int n, int p, int bm, int be) {}
	record Match(int ref, String journee, Instant date, String home, String away, String gh, String ga, String tv, String comp) {}
	record Incident(int ref, int minute, String type, String player, String out, String team, String info) {}
	record News(String lang, String site, Instant date, String title, String content, String link, String image) {}
	record Tweet(int id, String user, String text, Instant date) {}
	record Video(int id, String category, Instant date, String title, String description) {}

	static final Pattern FEED = Pattern.compile("/selfoss/rss/psg-(\\w+)-(\\d+)\\.xml");
	static final Instant START = Instant.now();
	static int nextId = 1;
	static final Map<String, User> users = new HashMap<>(), sessions = new HashMap<>();
	static final Map<String, String> registrations = new HashMap<>();
	static final List<String> errors = new ArrayList<>();
	static final List<Club> clubs = new ArrayList<>();
	static final List<Match> matches = new ArrayList<>();
	static final List<Incident> incidents = new ArrayList<>();
	static final List<News> news = new ArrayList<>();
	static final List<Tweet> tweets = new ArrayList<>();
	static final List<Video> videos = new ArrayList<>();
	static final List<Post> community = new ArrayList<>(), polls = new ArrayList<>(), comments = new ArrayList<>();
	static byte[] placeholder;

	public static void main(String[] args) throws Exception {
		load(args[0]);
		placeholder = Files.readAllBytes(Paths.get(args[0]).resolveSibling("placeholder.png"));
		char[] password = "changeit".toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(new File(args[1]), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		for (HttpServer server : List.of(https, http)) {
			server.createContext("/", Server::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		log("started: " + clubs.size() + " clubs, " + matches.size() + " matches, " + incidents.size() + " incidents, "
				+ news.size() + " news, " + tweets.size() + " tweets, " + videos.size() + " videos, " + community.size()
				+ " messages, " + polls.size() + " polls, " + comments.size() + " comments, " + users.size() + " users");
	}

	// ---------------------------------------------------------------------------------------------
	// Seed
	// ---------------------------------------------------------------------------------------------

	static void load(String file) throws Exception {
		Post poll = null;
		for (String line : Files.readAllLines(Paths.get(file), UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
				case "club" -> clubs.add(new Club(num(f[1]), f[2], num(f[3]), num(f[4]), num(f[5]), num(f[6]), num(f[7]), num(f[8]), num(f[9])));
				case "user" -> users.put(f[1], new User(f[1], f[2].isEmpty() ? null : f[2]));
				case "match" -> matches.add(new Match(num(f[1]), f[4], LocalDate.now(ZoneOffset.UTC).plusDays(num(f[2]))
						.atTime(LocalTime.parse(f[3])).toInstant(ZoneOffset.UTC), f[5], f[6], f[7], f[8], f[9], f[10]));
				case "incident" -> incidents.add(new Incident(num(f[1]), num(f[2]), f[3], f[4], f[5], f[6], f[7]));
				case "news" -> {
					for (int k = 1; k <= num(f[3]); k++)
						news.add(new News(f[1], f[2], ago(num(f[4]) + (k - 1) * num(f[5])), f[6].replace("#", "" + k),
								f[7].replace("#", "" + k), "http://feeds.example/articles/" + nextId++ + ".html", f[8].replace("#", "" + k)));
				}
				case "tweet" -> {
					for (int k = 1; k <= num(f[2]); k++)
						tweets.add(new Tweet(nextId++, f[1], f[5].replace("#", "" + k), ago(num(f[3]) + (k - 1) * num(f[4]))));
				}
				case "video" -> {
					for (int k = 1; k <= num(f[2]); k++)
						videos.add(new Video(nextId++, f[1], ago(num(f[3]) + (k - 1) * num(f[4])), f[5].replace("#", "" + k), f[6].replace("#", "" + k)));
				}
				case "community" -> community.add(post(users.get(f[1]), f[3], f[4], ago(num(f[2]))));
				case "poll" -> {
					poll = post(users.get(f[1]), f[3], "", ago(num(f[2])));
					poll.votes = new int[] {num(f[5]), num(f[6]), num(f[4])};
					polls.add(poll);
				}
				case "comment" -> comment(poll, post(users.get(f[1]), f[3], f[4], ago(num(f[2]))));
				default -> throw new IllegalArgumentException("bad seed line: " + line);
			}
		}
	}

	static Instant ago(int hours) {
		return START.minusSeconds(hours * 3600L);
	}

	static Post post(User user, String text, String link, Instant date) {
		Post p = new Post();
		p.id = nextId++;
		p.user = user;
		p.name = user.pseudo;
		p.text = text;
		p.link = link;
		p.date = date;
		return p;
	}

	static void comment(Post poll, Post c) {
		c.poll = poll;
		comments.add(c);
		poll.nbComments++;
		if (poll.lastComment == null || c.date.isAfter(poll.lastComment))
			poll.lastComment = c.date;
	}

	// ---------------------------------------------------------------------------------------------
	// Requests
	// ---------------------------------------------------------------------------------------------

	static void handle(HttpExchange ex) {
		int[] status = {200};
		String body;
		boolean image = false;
		try {
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			if (ex.getRequestMethod().equals("POST"))
				q.putAll(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
			// the login URL has a double slash (//_ah/login), which URI.getPath() would read as a host
			String path = ex.getRequestURI().toString().replaceFirst("[?#].*", "").replaceFirst("^/+", "/");
			synchronized (Server.class) {
				image = image(path);
				body = image ? "" : answer(ex, path, q, status);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status[0] = 500;
			body = "failed";
		}
		try (OutputStream os = ex.getResponseBody()) {
			byte[] bytes = image ? placeholder : body.getBytes(UTF_8);
			ex.getResponseHeaders().set("Content-Type", image ? "image/png"
					: (body.startsWith("<?xml") ? "text/xml" : "text/plain") + "; charset=UTF-8");
			ex.sendResponseHeaders(status[0], bytes.length == 0 ? -1 : bytes.length);
			os.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String answer(HttpExchange ex, String path, Map<String, String> q, int[] status) {
		String lang = q.getOrDefault("language", "");
		int min = Math.max(0, num(q.get("min")));
		switch (path) {
			// calendar-service.example
			case "/secure/rencontres": return rencontres(num(q.get("clubId")));
			case "/secure/incidents": return incidents(num(q.get("matchRef")));
			case "/secure/classement": return classement(num(q.get("clubId")));
			// app-backend.example
			case "/secure/getCommunity": return posts("communities", "community", community, min, 50);
			case "/secure/addCommunity": return write(ex, u -> {
				if (q.getOrDefault("message", "").isBlank())
					return "failed";
				Post p = post(u, q.get("message"), q.getOrDefault("link", ""), Instant.now());
				community.add(p);
				log("community message " + p.id + " by " + u.pseudo + ": " + line(p.text));
				return "ok";
			});
			case "/secure/addAbuse": return write(ex, u -> abuse(u, community, q.get("messageId"), "community message"));
			case "/secure/getTweets": return tweets(min);
			case "/secure/getVideos": return videos(q.getOrDefault("category", ""), min);
			case "/register": case "/unregister": {
				String regId = q.getOrDefault("regId", "");
				if (regId.isEmpty())
					return "failed";
				if (path.equals("/register"))
					registrations.put(regId, lang);
				else
					registrations.remove(regId);
				log(path.substring(1) + ": regId " + regId + " language " + lang + " (" + registrations.size() + " registered)");
				return "ok";
			}
			// sport-forums.appspot.com
			case "/secure/getPolls": return posts("polls", "poll", polls, min, 50);
			case "/secure/addPoll": return write(ex, u -> {
				if (q.getOrDefault("title", "").isBlank())
					return "failed";
				Post p = post(u, q.get("title"), "", Instant.now());
				polls.add(p);
				log("poll " + p.id + " by " + u.pseudo + ": " + line(p.text));
				return "ok";
			});
			case "/secure/addVote": return write(ex, u -> {
				Post p = find(polls, q.get("pollId"));
				int score = num(q.get("score"));
				if (p == null || score < -1 || score > 1 || !q.getOrDefault("score", "").matches("-?\\d+"))
					return "failed";
				Integer old = p.voters.put(u, score);
				if (old != null)
					p.votes[old + 1]--;
				p.votes[score + 1]++;
				log("vote: " + u.pseudo + " scored " + score + " on poll " + p.id + (old != null ? " (was " + old + ")" : "")
						+ ": like " + p.votes[2] + ", dontcare " + p.votes[1] + ", dislike " + p.votes[0]);
				return "ok";
			});
			case "/secure/addAbusePoll": return write(ex, u -> abuse(u, polls, q.get("pollId"), "poll"));
			case "/secure/getPollComments": {
				Post poll = find(polls, q.get("pollId"));
				return posts("comments", "comment", poll == null ? List.of() : comments.stream().filter(c -> c.poll == poll).toList(), min, 50);
			}
			case "/secure/addPollComment": return write(ex, u -> {
				Post poll = find(polls, q.get("pollId"));
				if (poll == null || q.getOrDefault("message", "").isBlank())
					return "failed";
				Post c = post(u, q.get("message"), q.getOrDefault("link", ""), Instant.now());
				comment(poll, c);
				log("poll comment " + c.id + " on poll " + poll.id + " by " + u.pseudo + " (" + poll.nbComments + " comments): " + line(c.text));
				return "ok";
			});
			case "/secure/addAbusePollComment": return write(ex, u -> abuse(u, comments, q.get("commentId"), "poll comment"));
			// forums-server.example
			case "/_ah/login": {
				String token = q.getOrDefault("auth", "");
				if (token.isEmpty()) {
					status[0] = 403;
					return "invalid token";
				}
				User u = users.computeIfAbsent(token, t -> new User(t, null));
				String cookie = UUID.randomUUID().toString().replace("-", "");
				sessions.put(cookie, u);
				ex.getResponseHeaders().add("Set-Cookie", "SACSID=" + cookie + "; Path=/");
				ex.getResponseHeaders().add("Location", q.getOrDefault("continue", "/"));
				status[0] = 302;
				log("login: token " + token + (u.pseudo == null ? " (no pseudo yet)" : " (pseudo " + u.pseudo + ")"));
				return "";
			}
			case "/secure/addUser": {
				User u = user(ex);
				String pseudo = q.getOrDefault("pseudo", "").trim();
				if (u == null)
					return "not logged in";
				if (pseudo.isEmpty())
					return u.pseudo == null ? "no account" : "ok";
				for (User other : users.values())
					if (other != u && pseudo.equals(other.pseudo))
						return "pseudo already exist";
				u.pseudo = pseudo;
				log("pseudo: token " + u.token + " is " + pseudo);
				return "ok";
			}
			case "/secure/addError": {
				errors.add(q.getOrDefault("message", ""));
				log("error report " + errors.size() + ": " + line(q.getOrDefault("message", "")));
				return "ok";
			}
		}
		// feeds.example
		Matcher m = FEED.matcher(path);
		if (m.matches())
			return feed(m.group(1), num(m.group(2)));
		status[0] = 404;
		return "not found";
	}

	/** Whether the path is that of a news image or a video thumbnail that the data names. */
	static boolean image(String path) {
		String link = "http://feeds.example" + path;
		return news.stream().anyMatch(n -> n.image().equals(link)) || videos.stream().anyMatch(v -> thumbnail(v).equals(link));
	}

	static String thumbnail(Video v) {
		return "http://feeds.example/videos/" + v.id() + ".jpg";
	}

	/** Runs a post for the signed-in user; else the first-line answer that refuses it. */
	static String write(HttpExchange ex, Function<User, String> action) {
		User u = user(ex);
		if (u == null)
			return "not logged in";
		if (u.pseudo == null)
			return "user unknown";
		if (u.abuses >= 3)
			return "banish";
		return action.apply(u);
	}

	static User user(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String cookie : header.split(";"))
				if (cookie.trim().startsWith("SACSID="))
					return sessions.get(cookie.trim().substring(7));
		return null;
	}

	static String abuse(User by, List<Post> list, String id, String what) {
		Post p = find(list, id);
		if (p == null)
			return "failed";
		p.user.abuses++;
		log("abuse: " + by.pseudo + " reported " + what + " " + p.id + " of " + p.name + " (abuse reports on his posts: " + p.user.abuses
				+ (p.user.abuses >= 3 ? ", banished)" : ")"));
		return "ok";
	}

	static Post find(List<Post> list, String id) {
		for (Post p : list)
			if (String.valueOf(p.id).equals(id))
				return p;
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// Answers
	// ---------------------------------------------------------------------------------------------

	static String rencontres(int clubId) {
		String name = clubs.stream().filter(c -> c.id() == clubId).map(Club::name).findFirst().orElse(null);
		StringBuilder sb = new StringBuilder();
		matches.stream().filter(m -> m.home().equals(name) || m.away().equals(name)).sorted(Comparator.comparing(Match::date))
				.forEach(m -> item(sb, "match", "ref", m.ref(), "journee", m.journee(), "date", date(m.date()), "clubDomicile", m.home(),
						"clubExterieur", m.away(), "nbButClubDomicile", m.gh(), "nbButClubExterieur", m.ga(), "dateMatchReporte", null,
						"tv", m.tv(), "competition", m.comp()));
		return doc("rencontres", sb);
	}

	static String incidents(int ref) {
		StringBuilder sb = new StringBuilder();
		incidents.stream().filter(i -> i.ref() == ref).sorted(Comparator.comparingInt(Incident::minute))
				.forEach(i -> item(sb, "incident", "type", i.type(), "info", i.info(), "player", i.player(), "playerOut", i.out(),
						"minute", i.minute(), "team", i.team()));
		return doc("incidents", sb);
	}

	static String classement(int clubId) {
		StringBuilder sb = new StringBuilder();
		if (clubs.stream().anyMatch(c -> c.id() == clubId)) {
			List<Club> table = new ArrayList<>(clubs);
			table.sort(Comparator.comparingInt(Club::pts).thenComparingInt(c -> c.bm() - c.be()).thenComparingInt(Club::bm).reversed());
			for (int r = 0; r < table.size(); r++) {
				Club c = table.get(r);
				item(sb, "rank", "idClub", c.id(), "nom", c.name(), "rang", r + 1, "pts", c.pts(), "j", c.j(), "g", c.g(), "n", c.n(),
						"p", c.p(), "bm", c.bm(), "be", c.be(), "diff", c.bm() - c.be());
			}
		}
		return doc("classement", sb);
	}

	static String posts(String root, String name, List<Post> list, int min, int size) {
		StringBuilder sb = new StringBuilder();
		for (Post p : page(list, Comparator.comparing((Post p) -> p.date).thenComparingInt(p -> p.id).reversed(), min, size)) {
			if (name.equals("poll"))
				item(sb, name, "id", p.id, "user", p.name, "title", p.text, "date", date(p.date), "lastComment", date(p.lastComment),
						"iLikeNum", p.votes[2], "iDislikeNum", p.votes[0], "iDontcareNum", p.votes[1], "nbComments", p.nbComments);
			else if (name.equals("comment"))
				item(sb, name, "id", p.id, "idPoll", p.poll.id, "user", p.name, "message", p.text, "link", p.link, "date", date(p.date));
			else
				item(sb, name, "id", p.id, "user", p.name, "message", p.text, "date", date(p.date), "link", p.link);
		}
		return doc(root, sb);
	}

	static String tweets(int min) {
		StringBuilder sb = new StringBuilder();
		for (Tweet t : page(tweets, Comparator.comparing(Tweet::date).reversed(), min, 20))
			item(sb, "tweet", "id", t.id(), "user", t.user(), "text", t.text(), "date", date(t.date()));
		return doc("tweets", sb);
	}

	static String videos(String category, int min) {
		StringBuilder sb = new StringBuilder();
		List<Video> list = videos.stream().filter(v -> category.isEmpty() || v.category().equals(category)).toList();
		for (Video v : page(list, Comparator.comparing(Video::date).reversed(), min, 6)) {
			String link = "http://feeds.example/videos/" + v.id();
			item(sb, "video", "id", v.id(), "title", v.title(), "description", v.description(), "date", date(v.date()),
					"thumbnail", thumbnail(v), "category", v.category(), "link1", link + "-240.mp4", "link2", link + "-360.mp4",
					"link3", link + "-720.mp4", "link4", null, "link5", null, "link6", null);
		}
		return doc("videos", sb);
	}

	/** Feed page number `page` (1 the newest) of the news in `lang`, 10 entries a page. */
	static String feed(String lang, int page) {
		SimpleDateFormat published = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'z");
		published.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder sb = new StringBuilder("<title>psg-" + esc(lang) + "</title>");
		List<News> list = news.stream().filter(n -> n.lang().equals(lang)).toList();
		for (News n : page(list, Comparator.comparing(News::date).reversed(), (page - 1) * 10, page < 1 ? 0 : 10)) {
			sb.append("<entry>");
			field(sb, "title", n.title());
			sb.append("<link href=\"").append(esc(n.link())).append("\"/>");
			field(sb, "published", published.format(Date.from(n.date())));
			sb.append("<author><name>").append(esc(n.site())).append("</name></author>");
			field(sb, "content", n.content());
			if (!n.image().isEmpty())
				sb.append("<enclosure url=\"").append(esc(n.image())).append("\" type=\"image/png\"/>");
			sb.append("</entry>");
		}
		return doc("feed", sb);
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers
	// ---------------------------------------------------------------------------------------------

	static <T> List<T> page(List<T> list, Comparator<T> newestFirst, int min, int size) {
		List<T> sorted = new ArrayList<>(list);
		sorted.sort(newestFirst);
		int from = Math.min(Math.max(min, 0), sorted.size());
		return sorted.subList(from, Math.min(from + size, sorted.size()));
	}

	static void item(StringBuilder sb, String name, Object... fields) {
		sb.append('<').append(name).append('>');
		for (int i = 0; i < fields.length; i += 2)
			field(sb, (String) fields[i], fields[i + 1]);
		sb.append("</").append(name).append(">\n");
	}

	static void field(StringBuilder sb, String name, Object value) {
		if (value == null || value.toString().isEmpty())
			sb.append('<').append(name).append("/>");
		else
			sb.append('<').append(name).append('>').append(esc(value.toString())).append("</").append(name).append('>');
	}

	static String doc(String root, StringBuilder items) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">\n" + items + "</" + root + ">\n";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A date as `new Date(String)` reads it, e.g. Sat, 12 Aug 2023 21:00:00 GMT. */
	static String date(Instant instant) {
		return instant == null ? null : DateTimeFormatter.RFC_1123_DATE_TIME.format(instant.atZone(ZoneOffset.UTC));
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static Map<String, String> form(String s) {
		Map<String, String> map = new HashMap<>();
		if (s != null)
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (!pair.isEmpty())
					map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		return map;
	}

	static String line(String s) {
		return s.replaceAll("\\s*\\R\\s*", " | ");
	}

	static void log(String s) {
		System.out.println(Instant.now() + " " + s);
	}
}
