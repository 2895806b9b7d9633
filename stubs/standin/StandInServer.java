// Stands in for the maker's API server, the map-tile servers and the offline-map host (HTTP on 127.0.0.1, data in data/).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
	private static final Pattern VOTES = Pattern.compile("/api/v4/(tours|pois|articles)/(\\d+)/votes\\.json");
	private static final Pattern UPLOAD = Pattern.compile("/api/v3/tours/(\\d+)/upload_photo\\.xml");
	private static final Pattern WEATHER = Pattern.compile("/api/weather/((today|tomorrow)-(de|it))-original\\.png");
	private static StandInServer instance;

	private final HttpServer server;
	private final File data = new File(System.getProperty("standin.data", "stubs/standin/data"));
	private final Map<String, Set<String>> votes = new ConcurrentHashMap<>();
	private final Map<String, String> users = new ConcurrentHashMap<>();
	private final Map<String, String> facebookUsers = new ConcurrentHashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** Each tour's uploaded photos, each kept with its comment (the "text" part, UTF-8). */
	private final Map<String, List<Map.Entry<byte[], String>>> uploads = new ConcurrentHashMap<>();
	private final Map<String, Set<Long>> backpacks = new ConcurrentHashMap<>();

	public static synchronized StandInServer start() {
		if (instance == null) {
			try {
				instance = new StandInServer(Integer.getInteger("standin.port", 18080));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return instance;
	}

	private StandInServer(int port) throws IOException {
		for (Map.Entry<Object, Object> e : props("users.properties").entrySet())
			users.put((String) e.getKey(), (String) e.getValue());
		// The server listens only on the loopback address, so only clients on the same machine can
		// reach it, unlike the public API, tile and map hosts it replaces.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	public String baseUrl() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (instance != null)
			instance.server.stop(0);
		instance = null;
	}

	/** The comments of a tour's uploaded photos, in upload order. */
	public List<String> uploadComments(String itemId) {
		return uploads.getOrDefault(itemId, List.of()).stream().map(Map.Entry::getValue).collect(Collectors.toList());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String p = ex.getRequestURI().getPath();
			boolean post = ex.getRequestMethod().equals("POST");
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			if (post && !String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/"))
				q.putAll(form(new String(ex.getRequestBody().readAllBytes(), ISO_8859_1)));
			Matcher m;
			// Any terrain tile path, whatever its zoom and coordinates, gets the same
			// data/tile.png, unlike a real tile server, which sends a different image for each
			// tile.
			if (p.equals("/api/v3/database_update.xml"))
				xml(ex, "<are_there_updates>" + (stamp(props("dravirex_db.properties").getProperty("db_update_date")) > stamp(q.get("updated_after"))) + "</are_there_updates>");
			else if (p.equals("/api/v3/dravirex-db.zip"))
				send(ex, 200, "application/zip", zip(new File(data, "dravirex.sqlite")));
			else if (p.equals("/api/v3/font-update.xml"))
				xml(ex, "<are_there_updates>" + (stamp(props("updates.properties").getProperty("font_update_date")) > stamp(q.get("updated_after"))) + "</are_there_updates>");
			else if (p.equals("/api/v3/dravirex-font.otf"))
				file(ex, new File(data, props("updates.properties").getProperty("font_file")));
			else if (p.equals("/api/v3/dravirex-marker.zip"))
				send(ex, 200, "application/zip", zip(new File(data, "marker").listFiles()));
			else if (p.equals("/api/v3/meteo.xml"))
				xml(ex, meteo());
			else if ((m = WEATHER.matcher(p)).matches())
				file(ex, new File(data, "weather/" + m.group(1) + ".png"));
			else if ((m = VOTES.matcher(p)).matches())
				vote(ex, votes.computeIfAbsent(m.group(1) + "/" + m.group(2), k -> ConcurrentHashMap.newKeySet()), post, q.get("device_id"));
			else if (p.equals("/api/v3/authentication/authenticate.xml"))
				login(ex, q.get("password") != null && q.get("password").equals(users.get(String.valueOf(q.get("login")))) ? q.get("login") : null, "Invalid login or password");
			else if (p.equals("/api/v3/user/register.xml"))
				register(ex, q.get("user[login]"), q.get("user[password]"), q.get("user[email]"));
			else if (p.equals("/api/v3/facebook/create_or_login.xml"))
				facebook(ex, q.get("uid"), q.get("email"));
			else if ((m = UPLOAD.matcher(p)).matches())
				upload(ex, m.group(1), multipart(ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Content-Type")));
			else if (p.equals("/api/v3/backpack/sync.xml"))
				backpack(ex, tokens.get(String.valueOf(q.get("auth_token"))), q);
			else if (p.equals("/api/v3/startscreen-update.json"))
				startscreen(ex, stamp(props("updates.properties").getProperty("startscreen_update_date")) > stamp(q.get("updated_after")));
			else if (p.startsWith("/startscreen/") || p.startsWith("/files/"))
				file(ex, new File(data, p.substring(1)));
			else if (p.matches("/tiles/terrain/\\d+/\\d+/\\d+\\.png"))
				file(ex, new File(data, "tile.png"));
			else if (p.equals("/maps/rennrad.mbtiles"))
				file(ex, new File(data, "rennrad.mbtiles"));
			else
				send(ex, 404, "text/plain", ("no route " + p).getBytes(UTF_8));
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	private void vote(HttpExchange ex, Set<String> devices, boolean post, String device) throws IOException {
		int code = !post ? 200 : blank(device) ? 400 : devices.add(device) ? 200 : 405;
		send(ex, code, "application/json", ("{\"votes\":{\"vote_count\":" + devices.size() + "}}").getBytes(UTF_8));
	}

	private void login(HttpExchange ex, String login, String error) throws IOException {
		if (login == null) {
			xml(ex, "<errors>" + el("error", error) + "</errors>");
			return;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, login);
		xml(ex, "<user><login>" + esc(login) + "</login><auth_token>" + token + "</auth_token></user>");
	}

	private void register(HttpExchange ex, String login, String password, String email) throws IOException {
		StringBuilder errors = new StringBuilder();
		if (blank(login))
			errors.append(el("error", "Login can't be blank"));
		if (blank(password))
			errors.append(el("error", "Password can't be blank"));
		if (blank(email))
			errors.append(el("error", "Email can't be blank"));
		if (errors.length() == 0 && users.putIfAbsent(login, password) != null)
			errors.append(el("error", "Login has already been taken"));
		if (errors.length() == 0)
			login(ex, login, null);
		else
			xml(ex, "<errors>" + errors + "</errors>");
	}

	private void facebook(HttpExchange ex, String uid, String email) throws IOException {
		if (blank(uid) || blank(email)) {
			login(ex, null, blank(uid) ? "Uid can't be blank" : "Email can't be blank");
			return;
		}
		login(ex, facebookUsers.computeIfAbsent(uid, k -> email), null);
	}

	private void upload(HttpExchange ex, String id, Map<String, byte[]> parts) throws IOException {
		byte[] token = parts.get("auth_token"), photo = parts.get("photo"), text = parts.get("text");
		if (token == null || !tokens.containsKey(new String(token, ISO_8859_1)))
			send(ex, 401, "application/xml", "<errors><error>Invalid auth_token</error></errors>".getBytes(UTF_8));
		else if (photo == null || photo.length == 0)
			send(ex, 422, "application/xml", "<errors><error>Photo can't be blank</error></errors>".getBytes(UTF_8));
		else {
			List<Map.Entry<byte[], String>> list = uploads.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>());
			list.add(new AbstractMap.SimpleEntry<>(photo, text == null ? "" : new String(text, UTF_8)));
			xml(ex, "<upload><tour_id>" + id + "</tour_id><photos>" + list.size() + "</photos></upload>");
		}
	}

	private void backpack(HttpExchange ex, String user, Map<String, String> form) throws IOException {
		if (user == null) {
			send(ex, 401, "application/xml", "<errors><error>Invalid auth_token</error></errors>".getBytes(UTF_8));
			return;
		}
		StringBuilder b = new StringBuilder();
		for (String key : new String[] {"backpack_tour_ids", "backpack_poi_ids"}) {
			Set<Long> ids = backpacks.computeIfAbsent(user + "/" + key, k -> new ConcurrentSkipListSet<>());
			for (String id : blank(form.get(key)) ? new String[0] : form.get(key).split(","))
				ids.add(Long.parseLong(id.trim()));
			b.append(el(key, ids.stream().map(String::valueOf).collect(Collectors.joining(","))));
		}
		xml(ex, "<backpack>" + b + "</backpack>");
	}

	private void startscreen(HttpExchange ex, boolean updated) throws IOException {
		String[] names = new File(data, "startscreen").list();
		Arrays.sort(names);
		StringBuilder urls = new StringBuilder();
		for (String n : names)
			urls.append(urls.length() > 0 ? "," : "").append('"').append(baseUrl()).append("/startscreen/").append(n).append('"');
		send(ex, 200, "application/json", ("{\"updated\":" + updated + ",\"startscreen_urls\":[" + urls + "]}").getBytes(UTF_8));
	}

	/**
	 * The weather is not live: each request reads fixed values from forecast.properties. Only the
	 * forecast dates change, counted on from today's date.
	 */
	private String meteo() throws IOException {
		Properties f = props("forecast.properties");
		StringBuilder x = new StringBuilder("<weather>");
		for (int d = 0; d < 2; d++) {
			String day = d == 0 ? "today" : "tomorrow", tag = d == 0 ? "current" : "forecast";
			x.append('<').append(day).append('>').append(el("symbol_code", f.getProperty(d + ".symbol"))).append('<').append(tag).append('>');
			for (String k : new String[] {"conditions", "weather", "temperatures"})
				x.append(texts(f, k, d + "." + k));
			x.append("</").append(tag).append("><mountain_weather>").append(texts(f, "weather", d + ".mountain"));
			for (String k : new String[] {"snowlimit", "zerolimit", "temp1000", "temp2000", "temp3000", "temp4000"})
				x.append(el(k, f.getProperty(d + "." + k)));
			x.append("</mountain_weather><four_days_forecast>");
			for (int i = d + 1; i <= d + 4 && f.getProperty(i + ".symbol") != null; i++)
				x.append("<forecast date=\"").append(LocalDate.now().plusDays(i)).append("\">").append(el("forecast_symbol_code", f.getProperty(i + ".symbol")))
						.append(el("temp_max", f.getProperty(i + ".max"))).append(el("temp_min", f.getProperty(i + ".min"))).append("</forecast>");
			x.append("</four_days_forecast></").append(day).append('>');
		}
		return x.append("</weather>").toString();
	}

	private static String texts(Properties f, String tag, String key) {
		return "<" + tag + ">" + el("de", f.getProperty(key + ".de")) + el("it", f.getProperty(key + ".it")) + "</" + tag + ">";
	}

	private static String el(String name, String value) {
		return "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static long stamp(String s) {
		if (blank(s))
			return 0;
		s = s.trim();
		return Long.parseLong(s.length() == 12 ? s + "00" : s);
	}

	private Properties props(String name) throws IOException {
		Properties p = new Properties();
		try (InputStreamReader r = new InputStreamReader(new FileInputStream(new File(data, name)), UTF_8)) {
			p.load(r);
		}
		return p;
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null)
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					m.put(URLDecoder.decode(pair.substring(0, i), ISO_8859_1), URLDecoder.decode(pair.substring(i + 1), ISO_8859_1));
			}
		return m;
	}

	private static Map<String, byte[]> multipart(byte[] body, String contentType) {
		Map<String, byte[]> parts = new HashMap<>();
		String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		for (String part : ("\r\n" + new String(body, ISO_8859_1)).split(Pattern.quote("\r\n--" + boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher n = Pattern.compile("; name=\"([^\"]*)\"").matcher(part);
			if (head > 0 && n.find() && n.start() < head)
				parts.put(n.group(1), part.substring(head + 4).getBytes(ISO_8859_1));
		}
		return parts;
	}

	private static byte[] zip(File... files) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			for (File f : files) {
				z.putNextEntry(new ZipEntry(f.getName()));
				Files.copy(f.toPath(), z);
				z.closeEntry();
			}
		}
		return b.toByteArray();
	}

	private static void file(HttpExchange ex, File f) throws IOException {
		if (!f.isFile()) {
			send(ex, 404, "text/plain", ("not found: " + f.getName()).getBytes(UTF_8));
			return;
		}
		long len = f.length(), from = 0, to = len - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		// The pattern accepts only a single "bytes=N-" or "bytes=N-M" range. Suffix ranges such as
		// "bytes=-500" and lists of ranges don't match, so they get the whole file with 200. HTTP
		// lets a server ignore a Range header this way, but this stub supports less of range
		// requests than HTTP defines.
		Matcher r = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(range));
		boolean partial = range != null && r.matches();
		if (partial) {
			from = Long.parseLong(r.group(1));
			to = r.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(r.group(2)));
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		String name = f.getName(), ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		ex.getResponseHeaders().set("Content-Type", Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "json", "application/json", "otf", "font/otf", "ttf", "font/ttf")
				.getOrDefault(ext, "application/octet-stream"));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.sendResponseHeaders(partial ? 206 : 200, to - from + 1 > 0 ? to - from + 1 : -1);
		try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
			in.skipNBytes(from);
			byte[] buf = new byte[65536];
			for (long left = to - from + 1; left > 0; ) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				out.write(buf, 0, n);
				left -= n;
			}
		}
	}

	private static void xml(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/xml; charset=utf-8", body.getBytes(UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
	}
}
