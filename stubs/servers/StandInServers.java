/*
 * Stand-in for the game's servers, not the real ones: the main server's pages over HTTP (port 80)
 * and the game server over TCP (port 13337), both on 127.0.0.1, on the JDK alone. All it sends
 * comes from what the clients sent and from its maps, one map a line in the form that
 * Game.ParseMap reads (stubs/maps.txt, or lines that a test gives it).
 * By hand, from the project's folder: java stubs/servers/StandInServers.java [maps file]
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StandInServers {
	private final List<String> maps;
	/** By player id: the name in its last HELLO, and the matches it ended. */
	private final Map<String, String> names = new HashMap<>();
	private final Map<String, Integer> matchesEnded = new HashMap<>();
	private final List<Player> waiting = new ArrayList<>();
	private final HttpServer http;
	private final ServerSocket game;

	public StandInServers(List<String> maps) throws IOException {
		this.maps = maps;
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		http.createContext("/", this::page);
		http.start();
		game = new ServerSocket(13337, 50, loopback);
		Thread t = new Thread(this::accept, "game server");
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws IOException {
		List<String> maps = Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "stubs/maps.txt"))
				.stream().filter(l -> !l.isBlank()).collect(Collectors.toList());
		new StandInServers(maps);
		System.out.println("Stand-in servers on 127.0.0.1: HTTP port 80, game port 13337");
	}

	public void stop() throws IOException {
		http.stop(0);
		game.close();
	}

	private void page(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		String id = query != null && query.startsWith("id=") ? query.substring(3) : "";
		String body;
		int status = 200;
		synchronized (this) {
			if (path.equals("/isonline.html")) {
				body = "online";
			} else if (path.equals("/blobber/maps.php")) {
				body = maps.stream().map(m -> m.split("\\s+")[0].replace('_', ' '))
						.collect(Collectors.joining(","));
			} else if (path.equals("/blobber/playerstatus.php")) {
				body = "<html><body>" + (names.containsKey(id)
						? "<h1>" + names.get(id) + "</h1><p>Matches ended: "
								+ matchesEnded.getOrDefault(id, 0) + "</p>"
						: "<p>Player " + id + " is not known yet.</p>") + "</body></html>";
			} else if (path.equals("/softwarelist.php")) {
				body = "<html><body><h1>Other softwares</h1><ul><li>Blobber</li></ul></body></html>";
			} else {
				status = 404;
				body = "Not found";
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private void accept() {
		try {
			while (true) {
				Thread t = new Thread(new Player(game.accept()), "game client");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	private static class Match {
		final Player[] players;
		/** Tilts ("x y") by step, until both players have sent theirs. */
		final Map<String, String[]> tilts = new HashMap<>();
		boolean over;

		Match(Player p0, Player p1) {
			players = new Player[] { p0, p1 };
		}
	}

	private class Player implements Runnable {
		final Socket socket;
		final PrintWriter out;
		String id, name, opponent, map;
		boolean wishes;
		Match match;
		int number;

		Player(Socket socket) throws IOException {
			this.socket = socket;
			out = new PrintWriter(socket.getOutputStream(), false, StandardCharsets.UTF_8);
		}

		/** Called under the server's lock only. */
		void send(String line) {
			out.print(line + "\n");
			out.flush();
		}

		@Override
		public void run() {
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null && !line.startsWith("CANCEL");)
					receive(this, line.trim().split("\\s+"));
			} catch (IOException e) {
				// a closed connection drops the client like CANCEL
			}
			drop(this);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private synchronized void receive(Player p, String[] f) {
		if (f[0].equals("HELLO") && f.length >= 3) {
			p.id = f[1];
			p.name = f[2];
			names.put(p.id, p.name.replace('_', ' '));
			pair(p);
		} else if (f[0].equals("WANNAPLAY") && f.length >= 3) {
			p.opponent = f[1].equals("?") ? null : f[1];
			p.map = f[2].equals("?") ? null : f[2];
			p.wishes = true;
			pair(p);
		} else if (f[0].equals("R") && f.length >= 4 && p.match != null && !p.match.over) {
			String[] t = p.match.tilts.computeIfAbsent(f[1], k -> new String[2]);
			t[p.number] = f[2] + " " + f[3];
			if (t[0] != null && t[1] != null) {
				p.match.tilts.remove(f[1]);
				for (Player q : p.match.players)
					q.send("S " + f[1] + " " + f[1] + " " + t[0] + " " + t[1]);
			}
		} else if (f[0].equals("ENDGAME") && p.match != null && !p.match.over) {
			p.match.over = true;
			for (String id : new HashSet<>(List.of(p.match.players[0].id, p.match.players[1].id)))
				matchesEnded.merge(id, 1, Integer::sum);
		}
	}

	private static boolean fits(Player a, Player b) {
		return (a.opponent == null || a.opponent.equals(b.name))
				&& (b.opponent == null || b.opponent.equals(a.name))
				&& (a.map == null || b.map == null || a.map.equals(b.map));
	}

	/** Pairs a client that has sent both HELLO and WANNAPLAY with the first waiting one it fits. */
	private void pair(Player p) {
		if (p.id == null || !p.wishes || p.match != null || waiting.contains(p))
			return;
		for (Player q : waiting) {
			if (fits(q, p)) {
				waiting.remove(q);
				String wanted = q.map != null ? q.map : p.map;
				String line = maps.stream().filter(m -> m.split("\\s+")[0].equals(wanted))
						.findFirst().orElse(maps.get(0));
				Match m = new Match(q, p);
				for (int i = 0; i < 2; i++) {
					Player me = m.players[i];
					me.match = m;
					me.number = i;
					me.send("GAME " + m.players[1 - i].name + " " + i + " " + line);
					me.send("START");
				}
				return;
			}
		}
		waiting.add(p);
	}

	private synchronized void drop(Player p) {
		waiting.remove(p);
		if (p.match != null)
			p.match.over = true;
	}
}
