// Stand-in for the servers the app calls (feed, subscription check, S3 store, Stream REST
// service): one loopback HTTP server that hands each request to its handler.
package com.torritra.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the servers the app calls, none of which can be had here: the publisher's feed and
 * print-subscription check (FeedHandler), the S3 object store of issue files (S3Handler) and the
 * Stream REST service (StreamHandler). Port and paths come from src/main/res/values/servers.xml, the
 * settings the app itself reads; it listens on the loopback address only. All data is made by code
 * at start and kept in memory.
 *
 * <p>It is written on a plain ServerSocket (one request a connection), not on com.sun.net.httpserver,
 * because that server rewrites the case of header names (ETag becomes Etag) and the AWS Android S3
 * client 2.2.22 matches header names case-sensitively, so it would not find the ETag it checks.
 */
public class StandInServer {
	/** The open ServerSocket is kept here, so start() is idempotent across class loaders too. */
	private static final String RUNNING_KEY = StandInServer.class.getName() + ".running";
	/** The app's resources, from the project folder (where Maven runs). */
	private static final String RES_DIR = "src/main/res";

	private final ServerSocket mSocket;

	/** One HTTP request and its answer. */
	static class Exchange {
		String method;
		String path;
		Map<String, String> query = new HashMap<String, String>();
		/** Request headers by lower-case name. */
		Map<String, String> headers = new HashMap<String, String>();
		byte[] body;
		/** Response headers, written with the names as given. */
		Map<String, String> responseHeaders = new LinkedHashMap<String, String>();
		int status;
		byte[] responseBody;

		void send(int status, String contentType, byte[] body) {
			this.status = status;
			responseHeaders.put("Content-Type", contentType);
			responseBody = body;
		}

		void sendText(int status, String contentType, String body) {
			send(status, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		}
	}

	interface Handler {
		void handle(Exchange exchange) throws IOException;
	}

	private StandInServer(ServerSocket socket) {
		mSocket = socket;
	}

	/**
	 * Starts the server where servers.xml points, or returns the one already running in this JVM.
	 */
	public static synchronized StandInServer start() {
		Object running = System.getProperties().get(RUNNING_KEY);
		if (running instanceof ServerSocket && !((ServerSocket) running).isClosed()) {
			return new StandInServer((ServerSocket) running);
		}
		System.setProperty("java.awt.headless", "true");
		Map<String, String> settings = readStrings(new File(RES_DIR, "values/servers.xml"));
		Map<String, String> strings = readStrings(new File(RES_DIR, "values/strings.xml"));
		URI feed = URI.create(settings.get("server_feed_url"));
		URI s3 = URI.create(settings.get("server_s3_endpoint"));
		URI stream = URI.create(settings.get("server_stream_api_url"));
		try {
			InetAddress host = InetAddress.getByName(feed.getHost());
			if (!host.isLoopbackAddress()) {
				throw new IllegalStateException("servers.xml does not point at the loopback address: " + host);
			}
			S3Handler s3Handler = new S3Handler(s3.getPath());
			FeedHandler feedHandler = new FeedHandler();
			Map<String, Handler> contexts = new LinkedHashMap<String, Handler>();
			contexts.put(feed.getPath(), feedHandler);
			contexts.put(URI.create(settings.get("server_subscription_url")).getPath(), feedHandler);
			contexts.put(s3.getPath(), s3Handler);
			contexts.put(stream.getPath(), new StreamHandler(stream.getPath(), "http://" + feed.getAuthority(), s3.toString(),
					s3Handler, strings.get("stream_brand"), strings.get("stream_brand_name")));
			ServerSocket socket = new ServerSocket();
			socket.setReuseAddress(true);
			bind(socket, new InetSocketAddress(host, feed.getPort()));
			serve(socket, contexts);
			System.getProperties().put(RUNNING_KEY, socket);
			return new StandInServer(socket);
		} catch (IOException e) {
			throw new IllegalStateException("stand-in server could not start: " + e, e);
		}
	}

	/**
	 * Binds the port, waiting up to two minutes while another JVM (another test run on this
	 * machine) holds it.
	 */
	private static void bind(ServerSocket socket, InetSocketAddress address) throws IOException {
		long deadline = System.currentTimeMillis() + 120000;
		while (true) {
			try {
				socket.bind(address, 50);
				return;
			} catch (java.net.BindException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				try {
					Thread.sleep(250);
				} catch (InterruptedException interrupted) {
					throw e;
				}
			}
		}
	}

	/** Stops the server and forgets it, so a later start() makes fresh data. */
	public void stop() {
		synchronized (StandInServer.class) {
			System.getProperties().remove(RUNNING_KEY);
			try {
				mSocket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** Base URL of the running server, e.g. http://127.0.0.1:8765 */
	public String getBaseUrl() {
		return "http://" + mSocket.getInetAddress().getHostAddress() + ":" + mSocket.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = start();
		System.out.println("Stand-in server listening on " + server.getBaseUrl() + " (Ctrl-C stops it)");
		Thread.currentThread().join();
	}

	private static void serve(ServerSocket socket, Map<String, Handler> contexts) {
		ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "stand-in-server");
			thread.setDaemon(true);
			return thread;
		});
		workers.execute(() -> {
			while (!socket.isClosed()) {
				try {
					Socket connection = socket.accept();
					workers.execute(() -> answer(connection, contexts));
				} catch (IOException e) {
					// closed by stop()
				}
			}
			workers.shutdown();
		});
	}

	private static void answer(Socket connection, Map<String, Handler> contexts) {
		try (Socket c = connection) {
			c.setSoTimeout(30000);
			Exchange exchange = new Exchange();
			try {
				if (!read(new BufferedInputStream(c.getInputStream()), exchange)) {
					return;
				}
				String best = null;
				for (String prefix : contexts.keySet()) {
					boolean matches = exchange.path.equals(prefix) || exchange.path.startsWith(prefix + "/");
					if (matches && (best == null || prefix.length() > best.length())) {
						best = prefix;
					}
				}
				if (best == null) {
					exchange.sendText(404, "text/plain", "no such path: " + exchange.path);
				} else {
					contexts.get(best).handle(exchange);
				}
			} catch (RuntimeException e) {
				exchange.responseHeaders.clear();
				exchange.sendText(exchange.body == null ? 400 : 500, "text/plain", "stand-in server: " + e);
			}
			write(exchange, c.getOutputStream());
		} catch (IOException e) {
			// the client went away
		}
	}

	/** Reads one request into the exchange; false when the connection brought none. */
	private static boolean read(InputStream in, Exchange exchange) throws IOException {
		String requestLine = line(in);
		if (requestLine == null || requestLine.isEmpty()) {
			return false;
		}
		String[] parts = requestLine.split(" ");
		exchange.method = parts[0].toUpperCase(Locale.US);
		URI uri = URI.create(parts.length > 1 ? parts[1] : "/");
		exchange.path = uri.getPath();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				exchange.query.putIfAbsent(name, value);
			}
		}
		for (String header; (header = line(in)) != null && !header.isEmpty();) {
			int colon = header.indexOf(':');
			if (colon > 0) {
				exchange.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.US), header.substring(colon + 1).trim());
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (exchange.headers.containsKey("content-length")) {
			// A chunked request body has no Content-Length and is read as empty; an HTTP/1.1
			// server would decode it.
			body.write(in.readNBytes(Integer.parseInt(exchange.headers.get("content-length"))));
		}
		exchange.body = body.toByteArray();
		return true;
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n';) {
			if (b < 0) {
				return bytes.size() == 0 ? null : bytes.toString(StandardCharsets.ISO_8859_1);
			}
			if (b != '\r') {
				bytes.write(b);
			}
		}
		return bytes.toString(StandardCharsets.ISO_8859_1);
	}

	private static void write(Exchange exchange, OutputStream out) throws IOException {
		byte[] body = exchange.responseBody == null ? new byte[0] : exchange.responseBody;
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(exchange.status).append(' ')
				.append(exchange.status < 300 ? "OK" : exchange.status == 404 ? "Not Found" : "Error").append("\r\n");
		exchange.responseHeaders.putIfAbsent("Content-Length", String.valueOf(body.length));
		exchange.responseHeaders.put("Connection", "close");
		for (Map.Entry<String, String> header : exchange.responseHeaders.entrySet()) {
			head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		// The body is written for HEAD requests too, which an HTTP server leaves out.
		out.write(body);
		out.flush();
	}

	/** The string resources of an Android values file, by name. */
	private static Map<String, String> readStrings(File file) {
		Map<String, String> strings = new HashMap<String, String>();
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
					.getElementsByTagName("string");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);
				strings.put(element.getAttribute("name"), element.getTextContent().trim());
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + file + ": " + e, e);
		}
		return strings;
	}
}
