// Stand-in servers for the outside services the app calls (account/profile API, hotspot map
// endpoint, message API). They listen on 127.0.0.1 at the ports the shipped settings in
// res/values/strings_core.xml name, and compute every reply from the request and the data files
// in stubs/standin/data. Start: see README ("Stand-ins").
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServers {

    public static final int ACCOUNT_PORT = 18080;
    public static final int HOTSPOT_PORT = 18090;
    public static final int MESSAGE_PORT = 18091;
    public static final String DEFAULT_DATA_DIR = "stubs/standin/data";

    private static final Gson GSON = new Gson();
    private static final List<HttpServer> running = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : DEFAULT_DATA_DIR);
        start(dataDir);
        System.out.println("Stand-in servers on 127.0.0.1: accounts " + ACCOUNT_PORT
                + ", hotspots " + HOTSPOT_PORT + ", messages " + MESSAGE_PORT
                + " (data " + dataDir.getAbsolutePath() + ")");
    }

    /**
     * Starts the three servers unless they already run (a port in use counts as running, e.g.
     * started by an earlier test in this JVM).
     */
    public static synchronized void start(File dataDir) throws IOException {
        if (!running.isEmpty()) {
            return;
        }
        try {
            running.add(serve(ACCOUNT_PORT, new AccountServer(dataDir)));
            running.add(serve(HOTSPOT_PORT, new HotspotServer(dataDir)));
            running.add(serve(MESSAGE_PORT, new MessageServer(dataDir)));
        } catch (BindException alreadyRunning) {
            stop();
        }
    }

    public static synchronized void stop() {
        for (HttpServer server : running) {
            server.stop(0);
        }
        running.clear();
    }

    private static HttpServer serve(int port, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Reply reply;
            try {
                reply = handler.handle(exchange);
            } catch (RuntimeException e) {
                reply = Reply.error(500, "server_error", String.valueOf(e));
            }
            byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    interface Handler {
        Reply handle(HttpExchange exchange) throws IOException;
    }

    static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        static Reply json(Object value) {
            return new Reply(200, GSON.toJson(value));
        }

        static Reply error(int status, String error, String description) {
            JsonObject object = new JsonObject();
            object.addProperty("error", error);
            object.addProperty("error_description", description);
            return new Reply(status, GSON.toJson(object));
        }
    }

    static <T> T readData(File dataDir, String name, Class<T> type) throws IOException {
        try (Reader reader = new InputStreamReader(
                new java.io.FileInputStream(new File(dataDir, name)), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        }
    }

    static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Decodes a query string or a form body into a map (last value wins).
     */
    static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return values;
    }

    static Gson gson() {
        return GSON;
    }
}
