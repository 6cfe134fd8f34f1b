// Stand-in for the game's ghost server, not part of the game: keeps the fastest ghost sent for each
// track and hands it out. Start: java stubs/GhostServer.java PORT
// POST ?track=N takes a ghost, GET ?track=N answers the fastest one (404 when none).
// Body both ways: int time, UTF name, int count, then count x (char frame, byte lateral).
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GhostServer {
    static final Map<String, byte[]> fastest = new HashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", GhostServer::handle);
        server.start();
    }

    static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        String track = String.valueOf(exchange.getRequestURI().getQuery());
        byte[] answer = new byte[0];
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            if (exchange.getRequestMethod().equals("POST")) {
                byte[] ghost = in.readAllBytes();
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(ghost));
                int time = data.readInt();
                data.readUTF();
                data.readFully(new byte[3 * data.readInt()]);
                byte[] kept = fastest.get(track);
                if (kept == null || time < new DataInputStream(new ByteArrayInputStream(kept)).readInt())
                    fastest.put(track, ghost);
            } else if (fastest.containsKey(track)) {
                answer = fastest.get(track);
            } else {
                status = 404;
            }
        } catch (java.io.IOException e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
