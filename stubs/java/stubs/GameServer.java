package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the game's server: an HTTP server on 127.0.0.1 at the port of OTOME_BASE_URL (the
 * base URL the engine stand-in, stubs/c/otome.c, builds every URL from; default
 * http://127.0.0.1:18080), serving the folder stubs/site of the working directory.
 * <ul>
 * <li>GET serves the file at the path (the query is ignored); a path ending in "/" serves its
 * index.html or index.json; a missing file answers 404. In .json and .html files the token
 * ${BASE} is replaced by the base URL. A body a test sets for a path is served in its place.
 * <li>A folder "X.zip.d" is served as "X.zip": packed when the server starts, its contents (paths
 * relative to the folder) encrypted with the engine's zip password (standard zip encryption).
 * <li>Any POST (the purchase and subscribe status URLs, /api/purchase and /api/subscribe) is
 * recorded as "PATH purchase_data=VALUE" (the form field, decoded) and answered with the post
 * status (200 unless a test sets another) and an empty JSON envelope.
 * </ul>
 * Every request is recorded as "METHOD PATH[?QUERY]", with its headers kept per path.
 */
public class GameServer {
	public static final String DEFAULT_BASE_URL = "http://127.0.0.1:18080";
	/** The engine's zip password: the same value as ZIP_PASSWORD in stubs/c/otome.c. */
	public static final String ZIP_PASSWORD = "otome-zip";
	private static final String SITE_DIR = "stubs/site";
	private static final String ZIP_FOLDER_SUFFIX = ".zip.d";
	private static final String POST_ANSWER = "{\"maintenance\":false,\"error\":null,\"content\":{}}";

	private final String mBaseUrl;
	private final File mSiteDir;
	private final File mZipDir;
	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final List<String> mRequests = new ArrayList<>();
	private final List<String> mPosts = new ArrayList<>();
	private final Map<String, Map<String, String>> mHeaders = new HashMap<>();
	private final Map<String, String> mAnswers = new HashMap<>();
	private int mPostStatus = 200;

	/** OTOME_BASE_URL, or the default when it is unset. */
	public static String baseUrl() {
		String base = System.getenv("OTOME_BASE_URL");
		return base != null && !base.isEmpty() ? base : DEFAULT_BASE_URL;
	}

	public static GameServer start() throws IOException {
		GameServer server = new GameServer(baseUrl(), new File(SITE_DIR).getAbsoluteFile());
		server.mServer.start();
		return server;
	}

	private GameServer(String baseUrl, File siteDir) throws IOException {
		mBaseUrl = baseUrl;
		mSiteDir = siteDir;
		if (!siteDir.isDirectory()) {
			throw new IOException("no site folder " + siteDir);
		}
		mZipDir = Files.createTempDirectory("otome-site").toFile();
		packZips(mSiteDir);

		int port = URI.create(baseUrl).getPort();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port < 0 ? 80 : port), 0);
		mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "game-server");
				thread.setDaemon(true);
				return thread;
			}
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} finally {
					exchange.close();
				}
			}
		});
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
		delete(mZipDir);
	}

	/** Each POST as "PATH purchase_data=VALUE", oldest first. */
	public synchronized List<String> posts() {
		return new ArrayList<>(mPosts);
	}

	/** The status POSTs are answered with from now on. */
	public synchronized void setPostStatus(int status) {
		mPostStatus = status;
	}

	/** From now on a GET of path is answered 200 with this JSON body, in place of the site's file. */
	public synchronized void setAnswer(String path, String body) {
		mAnswers.put(path, body);
	}

	/** Each request as "METHOD PATH[?QUERY]", oldest first. */
	public synchronized List<String> requests() {
		return new ArrayList<>(mRequests);
	}

	/** The headers (names in any case) of the last request to path, or null if none came. */
	public synchronized Map<String, String> lastHeaders(String path) {
		return mHeaders.get(path);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = readAll(exchange.getRequestBody());
		int postStatus;
		String answer;
		synchronized (this) {
			mRequests.add(method + " " + path + (query != null ? "?" + query : ""));
			Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
				headers.put(header.getKey(), header.getValue().get(0));
			}
			mHeaders.put(path, headers);
			if ("POST".equals(method)) {
				mPosts.add(path + " purchase_data=" + formField(new String(body, StandardCharsets.UTF_8), "purchase_data"));
			}
			postStatus = mPostStatus;
			answer = mAnswers.get(path);
		}

		if ("POST".equals(method)) {
			send(exchange, postStatus, "application/json; charset=utf-8", POST_ANSWER.getBytes(StandardCharsets.UTF_8));
		} else if (!"GET".equals(method)) {
			send(exchange, 405, "text/plain; charset=utf-8", "Method Not Allowed".getBytes(StandardCharsets.UTF_8));
		} else if (answer != null) {
			send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
		} else {
			File file = find(path);
			if (file == null) {
				send(exchange, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
			} else {
				String name = file.getName();
				byte[] content = Files.readAllBytes(file.toPath());
				if (name.endsWith(".json") || name.endsWith(".html")) {
					// served as one line with no trailing newline, as the game's server sends JSON
					content = new String(content, StandardCharsets.UTF_8).replace("${BASE}", mBaseUrl).trim()
							.getBytes(StandardCharsets.UTF_8);
				}
				send(exchange, 200, contentType(name), content);
			}
		}
	}

	private File find(String path) {
		String relative = path.startsWith("/") ? path.substring(1) : path;
		List<String> candidates = new ArrayList<>();
		if (relative.isEmpty() || relative.endsWith("/")) {
			candidates.add(relative + "index.html");
			candidates.add(relative + "index.json");
		} else {
			candidates.add(relative);
		}
		for (String candidate : candidates) {
			for (File root : new File[] {mZipDir, mSiteDir}) {
				File file = new File(root, candidate);
				if (file.isFile()) {
					return file;
				}
			}
		}
		return null;
	}

	private static String contentType(String name) {
		if (name.endsWith(".json")) {
			return "application/json; charset=utf-8";
		} else if (name.endsWith(".html")) {
			return "text/html; charset=utf-8";
		} else if (name.endsWith(".txt")) {
			return "text/plain; charset=utf-8";
		} else if (name.endsWith(".zip")) {
			return "application/zip";
		}
		return "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		Headers headers = exchange.getResponseHeaders();
		headers.set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static String formField(String form, String name) throws IOException {
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0 && name.equals(URLDecoder.decode(pair.substring(0, equals), "UTF-8"))) {
				return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	/** Packs every "X.zip.d" folder under dir into mZipDir/<same relative path>/X.zip. */
	private void packZips(File dir) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (!child.isDirectory()) {
				continue;
			}
			if (child.getName().endsWith(ZIP_FOLDER_SUFFIX)) {
				String relative = mSiteDir.toURI().relativize(child.toURI()).getPath();
				relative = relative.substring(0, relative.length() - 1 - ".d".length());
				File zip = new File(mZipDir, relative);
				zip.getParentFile().mkdirs();
				pack(child, zip);
			} else {
				packZips(child);
			}
		}
	}

	private static void pack(File folder, File zip) throws IOException {
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
		parameters.setPassword(ZIP_PASSWORD);
		parameters.setIncludeRootFolder(false);
		try {
			new ZipFile(zip).addFolder(folder, parameters);
		} catch (ZipException e) {
			throw new IOException("cannot pack " + folder, e);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
