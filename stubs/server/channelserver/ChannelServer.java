/*
 * Stand-in for Watch's channel server, which can't be had. It serves, on the address of Api's
 * SERVER setting, GET /category?id=N: a JSON array of the channels of category N from
 * channels.json beside this file (N = -1: every channel; an unknown N: an empty array), and every
 * other file beside this one by its path (logos, sample streams), 404 for a missing one.
 */
package channelserver;

import com.jalrerix.watch.utils.Api;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ChannelServer {

	private static final File ROOT = new File("stubs/server/channelserver");

	private static HttpServer server;

	/** Starts the server once; where another class loader of this JVM started it, it is kept. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		URL address = new URL(Api.SERVER);
		try {
			server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext("/", ChannelServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int code = 200;
		byte[] body;
		try {
			if (path.equals("/category")) {
				body = category(exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			} else {
				File file = new File(ROOT, path);
				if (path.contains("..") || !file.isFile()) {
					code = 404;
					body = ("no file " + path).getBytes(StandardCharsets.UTF_8);
				} else {
					body = Files.readAllBytes(file.toPath());
				}
			}
		} catch (JSONException | NumberFormatException e) {
			code = 400;
			body = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String category(String query) throws IOException, JSONException {
		if (query == null || !query.startsWith("id="))
			throw new NumberFormatException("no id in " + query);
		int id = Integer.parseInt(query.substring(3));
		JSONArray all = new JSONArray(new String(
				Files.readAllBytes(new File(ROOT, "channels.json").toPath()), StandardCharsets.UTF_8));
		JSONArray result = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject channel = all.getJSONObject(i);
			if (id == -1 || channel.getInt("category") == id) {
				channel.remove("category");
				result.put(channel);
			}
		}
		return result.toString();
	}
}
