/*
 * Stand-in for the outside services the app manager reaches (see the README): the store's web
 * page, the app-details API and the URL shortener, served from a data folder on this machine.
 *
 *   java stubs/server/LocalServices.java <data folder> <port>
 *
 * The data folder holds one folder per package: details.json, icon.png, screenshot*.png and
 * <package>.apk. Routes:
 *   /store/details?id=<pkg>   a store page with the app's icon and category
 *   /icon/<pkg>=w<N>          the app's icon
 *   /file/<pkg>/<name>        a file of the package's folder (the screenshots)
 *   /details?package=<pkg>    the package's details.json, its icon, screenshots and size filled in
 *   /search?q=<words>         the records whose name holds a word of the query
 *   /shorten?longUrl=<url>    keeps the url as short/<n> and answers <base>/s/<n>
 *   /s/<n>                    redirects to the url kept as short/<n>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalServices {

	private static File sData;
	private static String sBase;

	public static void main(String[] args) throws Exception {
		sData = new File(args[0]);
		int port = Integer.parseInt(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		sBase = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", LocalServices::handle);
		server.start();
		System.out.println("serving " + sData + " at " + sBase);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			if (path.equals("/store/details")) {
				storePage(exchange, param(query, "id"));
			} else if (path.startsWith("/icon/")) {
				// The width after =w is dropped and icon.png goes out at its own size, whereas the
				// store's image host scales a picture to the width asked for.
				String pkg = path.substring("/icon/".length()).replaceFirst("=w\\d+$", "");
				sendFile(exchange, new File(new File(sData, pkg), "icon.png"), "image/png");
			} else if (path.startsWith("/file/")) {
				File file = new File(sData, path.substring("/file/".length()));
				boolean inside = file.getCanonicalPath().startsWith(sData.getCanonicalPath() + File.separator);
				sendFile(exchange, inside ? file : new File(""), "image/png");
			} else if (path.equals("/details")) {
				String json = details(param(query, "package"));
				send(exchange, json == null ? 404 : 200, json == null ? "" : json, "application/json");
			} else if (path.equals("/search")) {
				send(exchange, 200, search(param(query, "q")), "application/json");
			} else if (path.equals("/shorten")) {
				send(exchange, 200, shorten(param(query, "longUrl")), "text/plain");
			} else if (path.startsWith("/s/")) {
				File kept = new File(new File(sData, "short"), path.substring(3));
				if (!kept.isFile()) {
					send(exchange, 404, "", "text/plain");
				} else {
					exchange.getResponseHeaders().set("Location", read(kept).trim());
					exchange.sendResponseHeaders(302, -1);
				}
			} else {
				send(exchange, 404, "", "text/plain");
			}
		} finally {
			exchange.close();
		}
	}

	private static void storePage(HttpExchange exchange, String pkg) throws IOException {
		File folder = new File(sData, pkg == null ? "" : pkg);
		File details = new File(folder, "details.json");
		if (pkg == null || !details.isFile()) {
			send(exchange, 404, "", "text/html");
			return;
		}
		String category = field(read(details), "category");
		String page = "<html><body><div class=\"doc-banner-icon\"><img src=\"" + sBase + "/icon/" + pkg
				+ "=w124\"></div><a href=\"/store/apps/category/x?feature=category-nav\">"
				+ (category == null ? "" : category) + "</a></body></html>";
		send(exchange, 200, page, "text/html");
	}

	private static String details(String pkg) throws IOException {
		if (pkg == null) return null;
		File folder = new File(sData, pkg);
		File details = new File(folder, "details.json");
		if (!details.isFile()) return null;
		String json = read(details).trim();
		json = json.substring(0, json.lastIndexOf('}'));
		StringBuilder extra = new StringBuilder();
		if (new File(folder, "icon.png").isFile()) {
			extra.append(", \"icon\": \"").append(sBase).append("/icon/").append(pkg).append("=w124\"");
		}
		List<String> shots = new ArrayList<String>();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().startsWith("screenshot") && file.getName().endsWith(".png")) {
					shots.add("\"" + sBase + "/file/" + pkg + "/" + file.getName() + "\"");
				}
			}
		}
		extra.append(", \"screenshots\": ").append(shots);
		File apk = new File(folder, pkg + ".apk");
		if (apk.isFile()) extra.append(", \"size\": ").append(apk.length());
		return json + extra + "}";
	}

	private static String search(String query) throws IOException {
		List<String> results = new ArrayList<String>();
		File[] folders = sData.listFiles();
		String[] words = query == null ? new String[0] : query.toLowerCase().split("\\s+");
		if (folders != null) {
			for (File folder : folders) {
				String json = details(folder.getName());
				String name = json == null ? null : field(json, "name");
				if (name == null) continue;
				for (String word : words) {
					if (!word.isEmpty() && name.toLowerCase().contains(word)) {
						results.add(json);
						break;
					}
				}
			}
		}
		return results.toString();
	}

	private static synchronized String shorten(String url) throws IOException {
		File folder = new File(sData, "short");
		folder.mkdirs();
		String[] kept = folder.list();
		int n = kept == null ? 1 : kept.length + 1;
		Files.write(new File(folder, String.valueOf(n)).toPath(), url.getBytes(StandardCharsets.UTF_8));
		return sBase + "/s/" + n;
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static String param(String query, String name) throws IOException {
		if (query == null) return null;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			}
		}
		return null;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, String body, String type) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	private static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
		if (!file.isFile()) {
			send(exchange, 404, "", type);
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
