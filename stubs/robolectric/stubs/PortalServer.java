/*
 * Stand-in for the game's web portal and file host (a game server, not rebuilt): a plain HTTP
 * server on 127.0.0.1 that serves the files it is given and records every request. The
 * "game.portal.host" setting (GetHost) points the store's URLs at it.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PortalServer {

	private final HttpServer server;
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/** Every request's path and query, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	public PortalServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			byte[] body = files.get(exchange.getRequestURI().getPath());
			if (body == null) {
				body = "ok".getBytes("UTF-8");
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** host:port, the value for the game.portal.host setting. */
	public String host() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://" + host() + path;
	}

	public void put(String path, byte[] content) {
		files.put(path, content);
	}

	public void stop() {
		server.stop(0);
	}
}
