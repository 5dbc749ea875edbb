package us.obdatia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN: a small replacement for the app's servers, which can't be had here (the lexicon
 * server, the lesson host, the update host, the pronunciation service and the word pictures).
 * The hosts file stubs/hosts points their names at 127.0.0.1, where this listens on port 80, and
 * on port 443 with TLS.
 * Its data lives in stubs/data; what the app posts is kept in memory while it runs.
 * Settings, read at each request: system property stub.version (the version on offer instead of
 * the one in android_app_info.xml) and stub.apk (the file served as the update package).
 */
public class StubServer {
	static final File DATA = new File("stubs/data");
	static final String APK = "target/update/EVAndroid800_480.apk";

	private final Map<String, String[]> accounts = new HashMap<>();
	private final Map<String, JSONObject> dictionary = new HashMap<>();
	private final Map<String, JSONObject> lessons = new LinkedHashMap<>();
	private final Map<String, JSONObject> userLessons = new LinkedHashMap<>();
	private final Map<String, JSONObject> progresses = new LinkedHashMap<>();
	private final Map<String, JSONObject> records = new LinkedHashMap<>();
	private final List<JSONObject> userWords = new ArrayList<>();

	/** Starts the server once per JVM; a second call finds the port taken and leaves it running. */
	public static synchronized void start() throws IOException, JSONException, GeneralSecurityException {
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException alreadyUp) {
			return;
		}
		StubServer stub = new StubServer();
		HttpHandler handler = exchange -> {
			try {
				stub.handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		};
		http.createContext("/", handler);
		http.start();
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls()));
		https.createContext("/", handler);
		https.start();
	}

	/** TLS with the key the build made (target/update/stub.jks), which the phone trusts. */
	private static SSLContext tls() throws GeneralSecurityException, IOException {
		char[] pass = "stubpass".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/update/stub.jks")) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		return tls;
	}

	StubServer() throws IOException, JSONException {
		for (String line : lines("accounts.txt")) {
			String[] a = line.split(" ");
			accounts.put(a[0], new String[] { a[1], a[2], a[3] });
		}
		for (String line : lines("dictionary.txt")) {
			JSONObject w = new JSONObject(line);
			dictionary.put(w.getString("key"), w);
		}
		load("lessons.txt", "lid", lessons);
		load("user_lessons.txt", "ulid", userLessons);
		load("progresses.txt", "pid", progresses);
		load("records.txt", "rid", records);
		for (String line : lines("user_words.txt"))
			userWords.add(new JSONObject(line));
	}

	private static List<String> lines(String name) throws IOException {
		List<String> result = new ArrayList<>();
		for (String line : Files.readAllLines(new File(DATA, name).toPath()))
			if (!line.isBlank())
				result.add(line);
		return result;
	}

	private void load(String name, String key, Map<String, JSONObject> into) throws IOException, JSONException {
		for (String line : lines(name)) {
			JSONObject o = new JSONObject(line);
			into.put(o.getString(key), o);
		}
	}

	private synchronized void handle(HttpExchange ex) throws IOException, JSONException {
		Map<String, String> p = form(ex.getRequestURI().getRawQuery());
		p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String path = ex.getRequestURI().getPath();
		if (path.equals("/LinkToMobile/LocalLogin") && !(ex instanceof HttpsExchange)) {
			// the password is taken over TLS only
			reply(ex, 403, "text/plain", "login over https only".getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/LinkToMobile/")) {
			reply(ex, 200, "text/plain; charset=UTF-8", mobile(path.substring(14), p).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/BaseData/Index") && dictionary.containsKey(p.get("word"))) {
			reply(ex, 200, "application/json; charset=UTF-8", detail(p.get("word")).toString().getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/BaseData/Image") && p.get("word") != null) {
			reply(ex, 200, "image/png", picture(p.get("word")));
		} else if (path.startsWith("/content/lessons/") && lessons.containsKey(lid(path))) {
			reply(ex, 200, "text/plain; charset=UTF-8", lessonPackage(lessons.get(lid(path))));
		} else if (path.equals("/content/apps/android_app_info.xml")) {
			String xml = Files.readString(new File(DATA, "android_app_info.xml").toPath());
			String version = System.getProperty("stub.version");
			if (version != null)
				xml = xml.replaceFirst("<num>[^<]*</num>", "<num>" + version + "</num>");
			reply(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/content/apps/EVAndroid800_480.apk")) {
			reply(ex, 200, "application/vnd.android.package-archive",
					Files.readAllBytes(new File(System.getProperty("stub.apk", APK)).toPath()));
		} else if (path.equals("/dictvoice") && p.get("audio") != null) {
			reply(ex, 200, "audio/wav", speak(p.get("audio")));
		} else {
			reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The app's calls under /LinkToMobile/. */
	private String mobile(String call, Map<String, String> p) throws JSONException {
		switch (call) {
		case "LocalLogin": {
			String[] a = accounts.get(p.get("email"));
			if (a == null || !a[0].equals(p.get("pwd")))
				return "";
			return new JSONObject().put("uid", a[1]).put("nickname", a[2]).toString();
		}
		case "SyncLesson": {
			JSONArray result = new JSONArray();
			for (JSONObject l : lessons.values())
				result.put(new JSONObject().put("lid", l.get("lid")).put("lname", l.get("lname"))
						.put("ltotal", l.getJSONArray("words").length()).put("ldes", l.get("ldes")));
			return result.toString();
		}
		case "SyncUserLesson": {
			if (!"true".equals(p.get("back"))) {
				JSONArray posted = new JSONArray(p.get("ul"));
				for (int i = 0; i < posted.length(); i++)
					userLessons.put(posted.getJSONObject(i).getString("ulid"), posted.getJSONObject(i));
				return "";
			}
			JSONArray result = new JSONArray();
			for (JSONObject ul : userLessons.values())
				if (ul.getString("uid").equals(p.get("uid")))
					result.put(new JSONObject().put("ulid", ul.get("ulid")).put("lid", ul.get("lid")).put("ctime", ul.get("ctime")));
			return result.toString();
		}
		case "SyncProgress":
			return keep(p.get("ulid"), p.get("progresses"), "pid", progresses);
		case "SyncRecords":
			return keep(p.get("ulid"), p.get("records"), "rid", records);
		case "GetLastTimeOfProgress": {
			long last = 0;
			for (JSONObject o : progresses.values())
				if (o.getString("ulid").equals(p.get("ulid")))
					last = Math.max(last, o.getLong("out_time"));
			return String.valueOf(last);
		}
		case "SyncUserWords": {
			JSONArray posted = new JSONArray(p.get("words"));
			for (int i = 0; i < posted.length(); i++) {
				String word = posted.getJSONObject(i).getString("word");
				if (book(p.get("uid")).stream().noneMatch(w -> w.optString("word").equals(word)))
					userWords.add(new JSONObject().put("uid", p.get("uid")).put("uwid", UUID.randomUUID().toString()).put("word", word));
			}
			JSONArray result = new JSONArray();
			for (JSONObject w : book(p.get("uid")))
				result.put(new JSONObject().put("uwid", w.get("uwid")).put("word", w.get("word")));
			return result.toString();
		}
		case "NeedSyncUserWords":
			return String.valueOf(book(p.get("uid")).size() != Integer.parseInt(p.get("num")));
		default:
			return "";
		}
	}

	/** Stores what is posted for ulid under its key, then answers every row the server has for ulid. */
	private String keep(String ulid, String posted, String key, Map<String, JSONObject> into) throws JSONException {
		JSONArray rows = new JSONArray(posted == null ? "[]" : posted);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i).put("ulid", ulid);
			into.put(row.getString(key), row);
		}
		JSONArray result = new JSONArray();
		for (JSONObject o : into.values())
			if (o.getString("ulid").equals(ulid))
				result.put(o);
		return result.toString();
	}

	private List<JSONObject> book(String uid) {
		List<JSONObject> result = new ArrayList<>();
		for (JSONObject w : userWords)
			if (w.optString("uid").equals(uid))
				result.add(w);
		return result;
	}

	/** A word's entry, with where its sound and its picture are served. */
	private JSONObject detail(String word) throws JSONException {
		return new JSONObject(dictionary.get(word).toString())
				.put("aud", "http://dict.youdao.com/dictvoice?audio=" + word)
				.put("img_url", "http://lexiconhub.example/BaseData/Image?word=" + word);
	}

	/** The lesson id in /content/lessons/LID.txt. */
	private static String lid(String path) {
		return path.substring("/content/lessons/".length()).replace(".txt", "");
	}

	private byte[] lessonPackage(JSONObject lesson) throws JSONException {
		StringBuilder sb = new StringBuilder();
		JSONArray words = lesson.getJSONArray("words");
		for (int i = 0; i < words.length(); i++) {
			String word = words.getString(i);
			String lwid = UUID.nameUUIDFromBytes((lesson.getString("lid") + "/" + word).getBytes(StandardCharsets.UTF_8)).toString();
			sb.append(new JSONObject().put("lwid", lwid).put("word", word).put("detail", detail(word))).append('\n');
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] picture(String word) throws IOException {
		BufferedImage img = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xFFF3C4));
		g.fillRect(0, 0, 200, 120);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
		g.drawString(word, 100 - g.getFontMetrics().stringWidth(word) / 2, 70);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Spoken audio of the text, as WAV from espeak-ng. */
	private static byte[] speak(String text) throws IOException {
		File wav = File.createTempFile("voice", ".wav");
		try {
			Process p = new ProcessBuilder("espeak-ng", "-w", wav.getPath(), "--", text).inheritIO().start();
			if (p.waitFor() != 0)
				throw new IOException("espeak-ng failed for " + text);
			return Files.readAllBytes(wav.toPath());
		} catch (InterruptedException e) {
			throw new IOException(e);
		} finally {
			wav.delete();
		}
	}

	private static Map<String, String> form(String s) {
		Map<String, String> map = new HashMap<>();
		if (s != null && !s.isEmpty())
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
		ex.close();
	}
}
