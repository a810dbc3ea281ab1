/*
 * StubServer: a small stand-in for the outside services the viewer talks to, which are not part
 * of this project: the configuration service, the fulfillment service (origin and edge), the
 * exploded content service and a plain sign-in and entitlement service. JDK only. It serves the
 * sample folios of a folder (stubs/folios): each folio is a directory in the viewer's Folio.xml
 * format plus a folio.properties; folios.properties lists them and holds the download quota, and
 * users.properties holds the only credentials that sign in. Section archives are zipped from the
 * folio directories on each request. Run it with `java stubs/server/stubs/StubServer.java
 * [port] [folioDir]` (default 8765, stubs/folios); it listens on 127.0.0.1 only.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class StubServer {

	/** The section that holds the folio's top-level Folio.xml. */
	public static final String INDEX_SECTION = "index";
	/** A fixed entry time, so an archive has the same size in the folio list and when fetched. */
	private static final long ZIP_TIME = 315532800000L;

	private final HttpServer _server;
	private final File _dir;
	/** Signed-in tokens and their users. */
	private final Map<String, String> _tokens = new ConcurrentHashMap<String, String>();
	/** Download-complete nonces handed out with an entitlement, and their folios. */
	private final Map<String, String> _nonces = new ConcurrentHashMap<String, String>();

	private StubServer(File folioDir, int port) throws IOException {
		_dir = folioDir;
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.setExecutor(Executors.newCachedThreadPool());
		_server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		_server.start();
	}

	/**
	 * @param port the port, or 0 for a free one
	 */
	public static StubServer start(File folioDir, int port) throws IOException {
		return new StubServer(folioDir, port);
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	public void stop() {
		_server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File dir = new File(args.length > 1 ? args[1] : "stubs/folios");
		StubServer server = start(dir, port);
		System.out.println("StubServer serving " + dir.getAbsolutePath() + " on http://127.0.0.1:" + server.getPort());
	}

	// Routing

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
		String[] p = path.substring(1).split("/");
		String method = exchange.getRequestMethod();
		if (path.equals("/config")) {
			String base = "http://" + hostOf(exchange);
			Map<String, Object> endpoints = map("edge", base + "/edge", "origin", base + "/origin",
					"entitlement", base + "/entitlement", "exploded_content", base + "/exploded",
					"external_signin", base + "/signin");
			sendJson(exchange, map("endpoints", endpoints));
		} else if (path.equals("/origin/folios")) {
			List<Object> list = new ArrayList<Object>();
			for (String id : settings().getProperty("folios", "").split(",")) {
				if (!id.trim().isEmpty()) {
					list.add(folio(id.trim()).listing());
				}
			}
			sendJson(exchange, map("folios", list));
		} else if (path.equals("/origin/quota")) {
			sendJson(exchange, map("allowed", Boolean.parseBoolean(settings().getProperty("quota.allowed", "false"))));
		} else if (path.equals("/origin/entitlement")) {
			SampleFolio folio = folio(query.get("folioId"));
			if (!isEntitled(folio, exchange.getRequestHeaders().getFirst("Authorization"))) {
				sendJson(exchange, map("entitled", false));
				return;
			}
			String nonce = UUID.randomUUID().toString();
			_nonces.put(nonce, folio.id);
			sendJson(exchange, map("entitled", true, "nonce", nonce, "folio", folio.entitlement()));
		} else if (p.length == 4 && p[0].equals("origin") && p[1].equals("folios") && p[3].equals("manifest")) {
			sendJson(exchange, folio(p[2]).manifest());
		} else if (p.length == 4 && p[0].equals("origin") && p[1].equals("folios") && p[3].equals("metadata")) {
			sendJson(exchange, folio(p[2]).metadata());
		} else if (p.length == 4 && p[0].equals("origin") && p[1].equals("folios") && p[3].equals("complete")
				&& method.equals("POST")) {
			SampleFolio folio = folio(p[2]);
			String nonce = query.get("nonce");
			boolean accepted = nonce != null && folio.id.equals(_nonces.remove(nonce))
					&& Boolean.parseBoolean(folio.props.getProperty("downloadComplete.accepted", "true"));
			sendJson(exchange, map("accepted", accepted));
		} else if (p.length == 5 && p[0].equals("edge") && p[1].equals("folios") && p[3].equals("sections")) {
			SampleFolio folio = folio(p[2]);
			if (!folio.sections.containsKey(p[4])) {
				send(exchange, 404, "text/plain", new byte[0]);
				return;
			}
			send(exchange, 200, "application/zip", folio.zip(p[4]));
		} else if (p.length == 4 && p[0].equals("edge") && p[1].equals("folios") && p[3].equals("preview")) {
			String orientation = "landscape".equals(query.get("orientation")) ? "landscape" : "portrait";
			File image = new File(folio(p[2]).dir, "preview_" + orientation + ".png");
			int width = query.containsKey("width") ? Integer.parseInt(query.get("width")) : 0;
			send(exchange, 200, "image/png", scale(image, width));
		} else if (p.length == 4 && p[0].equals("exploded") && p[1].equals("articles") && p[3].equals("Folio.xml")) {
			for (String id : settings().getProperty("folios", "").split(",")) {
				SampleFolio folio = folio(id.trim());
				File manifest = new File(new File(folio.dir, p[2]), "Folio.xml");
				if (folio.articles.containsKey(p[2]) && manifest.isFile()) {
					exchange.getResponseHeaders().set("X-Instant-Viewable", folio.props.getProperty("instantViewable", "false"));
					send(exchange, 200, "application/xml", Files.readAllBytes(manifest.toPath()));
					return;
				}
			}
			send(exchange, 404, "text/plain", new byte[0]);
		} else if (p.length > 3 && p[0].equals("exploded") && p[1].equals("folios")) {
			SampleFolio folio = folio(p[2]);
			File file = new File(folio.dir, path.substring(("/exploded/folios/" + p[2] + "/").length()));
			if (!file.getCanonicalPath().startsWith(folio.dir.getCanonicalPath() + File.separator) || !file.isFile()) {
				send(exchange, 404, "text/plain", new byte[0]);
				return;
			}
			send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		} else if (path.startsWith("/signin/")) {
			// The sign-in screen's account links: the stand-in keeps its accounts in users.properties.
			send(exchange, 200, "text/html", "<p>Accounts of this service are kept in users.properties.</p>".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/entitlement/signin") && method.equals("POST")) {
			Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			String user = form.get("user");
			String password = users().getProperty(user + ".password");
			if (user == null || password == null || !password.equals(form.get("password"))) {
				send(exchange, 401, "text/plain", new byte[0]);
				return;
			}
			String token = UUID.randomUUID().toString();
			_tokens.put(token, user);
			sendJson(exchange, map("token", token, "userName", user));
		} else if (path.equals("/entitlement/entitlements")) {
			// Without a token nobody is signed in, who holds no entitlements; an unknown token is refused.
			String token = exchange.getRequestHeaders().getFirst("Authorization");
			String user = userOf(token);
			if (token != null && user == null) {
				send(exchange, 401, "text/plain", new byte[0]);
				return;
			}
			List<Object> entitlements = new ArrayList<Object>();
			for (String product : (user == null ? "" : users().getProperty(user + ".products", "")).split(",")) {
				if (!product.trim().isEmpty()) {
					entitlements.add(map("productId", product.trim(), "type", "purchase",
							"subscriberId", user, "subscriberType", "user"));
				}
			}
			sendJson(exchange, map("entitlements", entitlements));
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	/**
	 * A free folio is open to everyone; another one only to a signed-in user who owns its product.
	 */
	private boolean isEntitled(SampleFolio folio, String token) throws IOException {
		if (Boolean.parseBoolean(folio.props.getProperty("isFree", "false"))) {
			return true;
		}
		String user = userOf(token);
		if (user == null) {
			return false;
		}
		for (String product : users().getProperty(user + ".products", "").split(",")) {
			if (product.trim().equals(folio.props.getProperty("productId"))) {
				return true;
			}
		}
		return false;
	}

	private String userOf(String token) {
		return token == null ? null : _tokens.get(token);
	}

	// Data

	private Properties settings() throws IOException {
		return load(new File(_dir, "folios.properties"));
	}

	private Properties users() throws IOException {
		return load(new File(_dir, "users.properties"));
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
		}
		return properties;
	}

	/**
	 * Read again on each request, so a changed folio directory is served as it is now.
	 */
	private SampleFolio folio(String id) throws Exception {
		File dir = new File(_dir, id == null ? "" : id);
		if (id == null || id.contains("/") || id.contains("..") || !new File(dir, "Folio.xml").isFile()) {
			throw new IOException("No folio " + id);
		}
		return new SampleFolio(dir);
	}

	/**
	 * One sample folio: its top-level Folio.xml, its folio.properties, and its sections. The
	 * "index" section holds the top-level Folio.xml; each article directory goes into the section its
	 * article names (by default one of its own). A section's version is the highest version of what
	 * it holds.
	 */
	private static class SampleFolio {
		final String id;
		final File dir;
		final Properties props;
		final Element root;
		final Map<String, Element> articles = new LinkedHashMap<String, Element>();
		final Map<String, List<String>> sections = new LinkedHashMap<String, List<String>>();
		final Map<String, Integer> sectionVersions = new LinkedHashMap<String, Integer>();

		SampleFolio(File dir) throws Exception {
			this.dir = dir;
			props = load(new File(dir, "folio.properties"));
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "Folio.xml"));
			root = document.getDocumentElement();
			id = root.getAttribute("id");
			addToSection(INDEX_SECTION, "Folio.xml", version(root));
			NodeList nodes = root.getElementsByTagName("article");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element article = (Element) nodes.item(i);
				String articleId = article.getAttribute("id");
				articles.put(articleId, article);
				addToSection(sectionOf(article), articleId, version(article));
			}
		}

		private void addToSection(String section, String path, int version) {
			if (!sections.containsKey(section)) {
				sections.put(section, new ArrayList<String>());
				sectionVersions.put(section, 0);
			}
			sections.get(section).add(path);
			sectionVersions.put(section, Math.max(sectionVersions.get(section), version));
		}

		static String sectionOf(Element article) {
			return article.getAttribute("section").isEmpty() ? article.getAttribute("id") : article.getAttribute("section");
		}

		static int version(Element element) {
			return element.getAttribute("version").isEmpty() ? 1 : Integer.parseInt(element.getAttribute("version"));
		}

		String attribute(String name, String fallback) {
			return root.getAttribute(name).isEmpty() ? fallback : root.getAttribute(name);
		}

		/**
		 * The same for every caller: it holds no entitlement, which the entitlement service gives
		 * the signed-in user.
		 */
		Map<String, Object> listing() throws IOException {
			Map<String, Object> json = metadata();
			json.putAll(versions());
			json.put("downloadSize", downloadSize());
			json.put("sections", sectionList());
			return json;
		}

		Map<String, Object> entitlement() {
			Map<String, Object> json = versions();
			json.put("entitlementType", Boolean.parseBoolean(props.getProperty("isFree", "false")) ? "free" : "purchase");
			return json;
		}

		Map<String, Object> versions() {
			return map("id", id, "currentServerVersion", version(root),
					"formatVersion", attribute("formatVersion", "1.7"),
					"targetViewerVersion", attribute("targetViewerVersion", "30.1.0"));
		}

		Map<String, Object> metadata() {
			return map("id", id, "productId", props.getProperty("productId"), "issueId", props.getProperty("issueId"),
					"magazineTitle", attribute("title", id), "folioNumber", attribute("number", ""),
					"description", attribute("description", ""), "price", props.getProperty("price"),
					"isFree", Boolean.parseBoolean(props.getProperty("isFree", "false")), "date", props.getProperty("date"),
					"supportedOrientations", supportedOrientations(attribute("orientations", "portrait landscape")),
					"rightBinding", Boolean.parseBoolean(attribute("rightBinding", "false")));
		}

		String supportedOrientations(String orientations) {
			boolean portrait = orientations.contains("portrait"), landscape = orientations.contains("landscape");
			return portrait && landscape ? "BOTH" : portrait ? "PORTRAIT_ONLY" : landscape ? "LANDSCAPE_ONLY" : "NONE";
		}

		Map<String, Object> manifest() throws IOException {
			List<Object> articleList = new ArrayList<Object>();
			for (Element article : articles.values()) {
				articleList.add(map("id", article.getAttribute("id"), "serverId", article.getAttribute("id"),
						"title", article.getAttribute("title"), "sectionId", sectionOf(article),
						"currentServerVersion", version(article)));
			}
			long uncompressed = 0;
			for (List<String> paths : sections.values()) {
				for (String path : paths) {
					uncompressed += size(new File(dir, path));
				}
			}
			// The articles in reading order, as Folio.xml lists them.
			return map("id", id, "formatVersion", attribute("formatVersion", "1.7"), "currentServerVersion", version(root),
					"rightBinding", Boolean.parseBoolean(attribute("rightBinding", "false")),
					"downloadSize", downloadSize(), "uncompressedSize", uncompressed,
					"sections", sectionList(), "articles", articleList);
		}

		List<Object> sectionList() throws IOException {
			List<Object> list = new ArrayList<Object>();
			for (String section : sections.keySet()) {
				list.add(map("id", section, "currentServerVersion", sectionVersions.get(section),
						"downloadSize", (long) zip(section).length));
			}
			return list;
		}

		long downloadSize() throws IOException {
			long size = 0;
			for (String section : sections.keySet()) {
				size += zip(section).length;
			}
			return size;
		}

		/**
		 * The section's files, with paths relative to the folio root.
		 */
		byte[] zip(String section) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				for (String path : sections.get(section)) {
					addToZip(zip, new File(dir, path), path);
				}
			}
			return bytes.toByteArray();
		}

		private static void addToZip(ZipOutputStream zip, File file, String name) throws IOException {
			if (file.isDirectory()) {
				String[] children = file.list();
				java.util.Arrays.sort(children);
				for (String child : children) {
					addToZip(zip, new File(file, child), name + "/" + child);
				}
			} else if (file.isFile()) {
				ZipEntry entry = new ZipEntry(name);
				entry.setTime(ZIP_TIME);
				zip.putNextEntry(entry);
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}

		private static long size(File file) {
			long size = file.isFile() ? file.length() : 0;
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					size += size(child);
				}
			}
			return size;
		}
	}

	/**
	 * The image at the given width, keeping its aspect ratio; 0 keeps its size.
	 */
	private static byte[] scale(File file, int width) throws IOException {
		BufferedImage image = ImageIO.read(file);
		if (width <= 0 || width == image.getWidth()) {
			return Files.readAllBytes(file.toPath());
		}
		int height = Math.max(1, image.getHeight() * width / image.getWidth());
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(scaled, "png", out);
		return out.toByteArray();
	}

	// HTTP and JSON

	private static String hostOf(HttpExchange exchange) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		return host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort();
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (form != null) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	private static void sendJson(HttpExchange exchange, Object value) throws IOException {
		StringBuilder json = new StringBuilder();
		writeJson(json, value);
		send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/**
	 * Keys and values in turn; null values are left out.
	 */
	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] != null) {
				map.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		}
		return map;
	}

	private static void writeJson(StringBuilder out, Object value) {
		if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				out.append(first ? "" : ",");
				first = false;
				writeJson(out, String.valueOf(entry.getKey()));
				out.append(':');
				writeJson(out, entry.getValue());
			}
			out.append('}');
		} else if (value instanceof Collection) {
			out.append('[');
			boolean first = true;
			for (Object item : (Collection<?>) value) {
				out.append(first ? "" : ",");
				first = false;
				writeJson(out, item);
			}
			out.append(']');
		} else if (value instanceof String) {
			out.append('"');
			for (char c : ((String) value).toCharArray()) {
				if (c == '"' || c == '\\') {
					out.append('\\').append(c);
				} else if (c < 0x20) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
			out.append('"');
		} else {
			out.append(value);
		}
	}
}
