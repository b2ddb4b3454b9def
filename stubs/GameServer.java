/*
 * Stand-in for the game server, for trying the game and for its tests: a plain Java SE HTTP server
 * that keeps players and their best scores in memory while it runs.
 *
 * Start: java stubs/GameServer.java [PORT]   (PORT 8765 if not given)
 *
 * Every request is a GET with u (name), p (password), t (0 sign in, 1 register, 3 score upload),
 * m (mode) and, for uploads, score=MODE:SCORE[#MODE:SCORE...] and aa (0 sign in, 1 register first).
 * Answers: "OK" and, for uploads, MODE:BEST:POSITION:PLAYERS:TOP# per mode sent; or E and a code:
 * 1 wrong password, 2 no such player, 3 name taken, 4 name or password missing.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class GameServer {

	private final Map<String, String> passwords = new HashMap<>();

	/** name to best score per mode */
	private final Map<String, int[]> bests = new HashMap<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		GameServer game = new GameServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", game::handle);
		server.start();
		System.out.println("game server on port " + port);
	}

	private void handle(HttpExchange exchange) {
		try {
			byte[] body = answer(query(exchange.getRequestURI().getRawQuery())).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private static Map<String, String> query(String raw) throws Exception {
		Map<String, String> q = new HashMap<>();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	synchronized String answer(Map<String, String> q) {
		String name = q.getOrDefault("u", "");
		String password = q.getOrDefault("p", "");
		String type = q.getOrDefault("t", "");
		if (type.equals("1") || (type.equals("3") && "1".equals(q.get("aa")))) {
			if (name.isEmpty() || password.isEmpty()) {
				return "E4";
			}
			if (passwords.containsKey(name)) {
				return "E3";
			}
			passwords.put(name, password);
			bests.put(name, new int[3]);
		} else if (!passwords.containsKey(name)) {
			return "E2";
		} else if (!passwords.get(name).equals(password)) {
			return "E1";
		}
		StringBuilder sb = new StringBuilder("OK");
		if (type.equals("3")) {
			for (String entry : q.getOrDefault("score", "").split("#")) {
				int colon = entry.indexOf(':');
				if (colon < 0) {
					continue;
				}
				int mode = Integer.parseInt(entry.substring(0, colon));
				int score = Integer.parseInt(entry.substring(colon + 1));
				int[] mine = bests.get(name);
				mine[mode] = Math.max(mine[mode], score);
				int position = 1, players = 0, top = 0;
				for (int[] other : bests.values()) {
					if (other[mode] > 0) {
						players++;
						top = Math.max(top, other[mode]);
						if (other[mode] > mine[mode]) {
							position++;
						}
					}
				}
				sb.append(mode).append(':').append(mine[mode]).append(':').append(position).append(':').append(players)
						.append(':').append(top).append('#');
			}
		}
		return sb.toString();
	}
}
