/*
 * The local backend: a stand-in, on this machine, for the app's REST/OData backend, its config and translation
 * host and its sign-in token endpoint, which cannot be reached here. It serves HTTPS (the app only talks HTTPS to
 * whitelisted host names; a hosts file given as jdk.net.hosts.file points those names at this machine) on the
 * address of the system property rsm.backend.ip (default 127.0.0.1), port rsm.backend.port (default 443).
 * It holds the data of stubs/localbackend/data/*.json (one JSON object per area), answers each endpoint from
 * what it holds, applies the queries and stores what the app sends. Each area's endpoints are in a *Handlers
 * class of this package.
 */
package localbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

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
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class LocalBackend {

    /** One request as it reached the backend. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String rawQuery;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final String body;
        /** The groups of the route's path pattern. */
        public Matcher match;

        Request(String method, String host, String path, String rawQuery, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.rawQuery = rawQuery;
            this.body = body;
            if (rawQuery != null) {
                for (String part : rawQuery.split("&")) {
                    int eq = part.indexOf('=');
                    String name = decode(eq < 0 ? part : part.substring(0, eq));
                    query.put(name, eq < 0 ? "" : decode(part.substring(eq + 1)));
                }
            }
        }

        public String header(String name) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey().equalsIgnoreCase(name)) {
                    return header.getValue();
                }
            }
            return null;
        }

        /** The form fields of an application/x-www-form-urlencoded body. */
        public Map<String, String> form() {
            return new Request(method, host, path, body, "").query;
        }

        private static String decode(String text) {
            try {
                return URLDecoder.decode(text, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                return text;
            }
        }
    }

    /** What the backend answers. */
    public static final class Response {
        public final int status;
        public final String body;
        public final String contentType;
        /** Extra response headers. */
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Response(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public static Response json(int status, Object body) {
            return new Response(status, String.valueOf(body), "application/json; charset=utf-8");
        }

        public static Response ok(Object body) {
            return json(200, body);
        }

        /** An error in the shape the app's error listeners read. */
        public static Response error(int status, String message) {
            return json(status, "{\"error\":{\"message\":" + JSONObject.quote(message) + "},\"message\":" + JSONObject.quote(message) + "}");
        }
    }

    /** One endpoint. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    private static LocalBackend running;

    private final File dataDir;
    private final Map<String, JSONObject> data = new LinkedHashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer server;

    private LocalBackend(File dir) throws Exception {
        this.dataDir = new File(dir, "data");
        load();
        StartHandlers.register(this);
        MasterDataHandlers.register(this);
        TradingHoursHandlers.register(this);
        CompetitorHandlers.register(this);
        FuelPricingHandlers.register(this);
        FeedbackSettingsHandlers.register(this);
        StockEventHandlers.register(this);
        MessagesOffersHandlers.register(this);
    }

    /** Starts the backend once per process (or gives the running one). */
    public static synchronized LocalBackend start() throws Exception {
        if (running == null) {
            File dir = new File(System.getProperty("rsm.backend.dir", "stubs/localbackend"));
            LocalBackend backend = new LocalBackend(dir);
            backend.listen(dir);
            running = backend;
        }
        return running;
    }

    private void listen(File dir) throws Exception {
        // Robolectric may load this class again in another sandbox of the same process: the server (a JDK
        // object) is kept process-wide, and the newest instance takes over its requests.
        Object shared = System.getProperties().get(LocalBackend.class.getName());
        if (shared instanceof HttpsServer) {
            server = (HttpsServer) shared;
            server.removeContext("/");
            server.createContext("/", this::serve);
            return;
        }
        char[] password = "localbackend".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "backend.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress address = InetAddress.getByAddress(parseIp(System.getProperty("rsm.backend.ip", "127.0.0.1")));
        server = HttpsServer.create(new InetSocketAddress(address, Integer.getInteger("rsm.backend.port", 443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "local-backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serve);
        server.start();
        System.getProperties().put(LocalBackend.class.getName(), server);
    }

    private static byte[] parseIp(String ip) {
        String[] parts = ip.split("\\.");
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i]);
        }
        return bytes;
    }

    /** Loads (again) every data file: the backend's state goes back to the seed. */
    public synchronized void load() throws IOException {
        data.clear();
        File[] files = dataDir.listFiles((d, name) -> name.endsWith(".json"));
        if (files != null) {
            for (File file : files) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                try {
                    data.put(file.getName().substring(0, file.getName().length() - 5), new JSONObject(text));
                } catch (Exception e) {
                    throw new IOException("Bad data file " + file, e);
                }
            }
        }
        received.clear();
    }

    /** The live data of one area (the object of data/<area>.json); handlers read and change it. */
    public synchronized JSONObject data(String area) {
        JSONObject object = data.get(area);
        if (object == null) {
            object = new JSONObject();
            data.put(area, object);
        }
        return object;
    }

    /** Adds an endpoint: method ("GET", "POST", ... or "*") and a regular expression for the whole path. */
    public void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    /** The requests received so far, oldest first. */
    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The last request received whose path matches. */
    public Request lastRequest(String pathRegex) {
        List<Request> all = received();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).path.matches(pathRegex)) {
                return all.get(i);
            }
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            Request request = new Request(exchange.getRequestMethod(), host == null ? "" : host.replaceAll(":\\d+$", ""),
                    exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                    new String(body.toByteArray(), StandardCharsets.UTF_8));
            exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name, values.get(0)));
            received.add(request);
            response = dispatch(request);
        } catch (Exception e) {
            response = Response.error(500, String.valueOf(e));
        }
        byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        response.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Response dispatch(Request request) throws Exception {
        for (Route route : routes) {
            if (!route.method.equals("*") && !route.method.equalsIgnoreCase(request.method)) {
                continue;
            }
            Matcher matcher = route.path.matcher(request.path);
            if (matcher.matches()) {
                request.match = matcher;
                synchronized (this) {
                    return route.handler.handle(request);
                }
            }
        }
        return Response.error(404, "No endpoint " + request.method + " " + request.path);
    }
}
