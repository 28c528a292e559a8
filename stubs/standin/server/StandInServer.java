/*
 * Stand-in for the app's backend, written for this project. The app's own backend can't be had,
 * so this small in-memory HTTP server answers the app's calls the way the app's backend classes
 * (backend/api/*) read the answers. Point the app at it with the system property
 * "evvolin.backend.url" (e.g. http://127.0.0.1:<port>); every coded host, port and path then
 * reaches this one server.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * A plain HTTP/1.1 server on a socket (one request per connection), so that response header
 * names go out exactly as written: the app compares "Error-Code" case-sensitively.
 */
public class StandInServer {
    /** One group of routes; returns false when the call is not one of its routes. */
    interface Routes {
        boolean route(Call c) throws Exception;
    }

    private final ServerSocket mSocket;
    private final ExecutorService mExecutor;
    private volatile boolean mRunning = true;
    final Store store = new Store();
    private final List<Routes> mRoutes;

    private StandInServer(int port) throws IOException {
        mSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        mRoutes = Arrays.asList(new AccountRoutes(store), new BabyRoutes(store), new ActivityRoutes(store),
                new DiaryRoutes(store), new BoardRoutes(store), new ServiceRoutes(store));
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.mExecutor.execute(server::acceptLoop);
        return server;
    }

    public int port() {
        return mSocket.getLocalPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        mRunning = false;
        try {
            mSocket.close();
        } catch (IOException ignored) {
        }
        mExecutor.shutdownNow();
    }

    /** Gives the account with this email the admin role (the app's diary admin screen needs it). */
    public void makeAdmin(String email) {
        synchronized (store) {
            Store.User user = store.userByEmail(email);
            if (user != null && !user.roles.contains(Store.ROLE_ADMIN)) user.roles.add(Store.ROLE_ADMIN);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in backend listening on " + server.url()
                + " (run the app with -Devvolin.backend.url=" + server.url() + ")");
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (mRunning) {
            try {
                Socket socket = mSocket.accept();
                mExecutor.execute(() -> serve(socket));
            } catch (IOException e) {
                if (mRunning) e.printStackTrace();
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = line(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
            }
            Call c = new Call(store, parts[0], parts.length > 1 ? parts[1] : "/", headers, body(in, headers));
            synchronized (store) {
                try {
                    boolean handled = false;
                    for (Routes routes : mRoutes) {
                        if (routes.route(c)) {
                            handled = true;
                            break;
                        }
                    }
                    if (!handled) c.status(404).fail("API_NOT_FOUND", "No route for " + c.method + " " + c.path);
                } catch (ApiError e) {
                    c.fail(e.code, e.getMessage(), e.extra);
                } catch (Exception e) {
                    c.status(500).fail("APP_FAULT", String.valueOf(e));
                }
            }
            c.send(s.getOutputStream());
        } catch (IOException ignored) {
            // The client went away.
        }
    }

    /** One header line without its CRLF; null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') out.write(b);
        }
        return b == -1 && out.size() == 0 ? null : out.toString("ISO-8859-1");
    }

    /** The request body, by Content-Length or chunked. */
    private static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int size = chunkSize(in); size > 0; size = chunkSize(in)) {
                out.write(in.readNBytes(size));
                line(in);
            }
            for (String trailer = line(in); trailer != null && !trailer.isEmpty(); trailer = line(in)) {
                // Trailers are not used.
            }
            return out.toByteArray();
        }
        String length = headers.get("Content-Length");
        // With neither chunked encoding nor Content-Length, the body is taken as empty. A standard
        // HTTP/1.1 server treats such a request body the same way.
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length.trim()));
    }

    private static int chunkSize(InputStream in) throws IOException {
        String size = line(in);
        return size == null ? 0 : Integer.parseInt(size.split(";")[0].trim(), 16);
    }

    /** An API error: answered with HTTP 200 and {"result": false, "error": {...}}. */
    static class ApiError extends RuntimeException {
        final String code;
        final String extra;

        ApiError(String code, String message) {
            this(code, message, null);
        }

        ApiError(String code, String message, String extra) {
            super(message);
            this.code = code;
            this.extra = extra;
        }
    }

    /** One request and its reply. */
    static class Call {
        final Store store;
        final String method;
        final String path;
        final String[] seg;
        final Map<String, String> query = new HashMap<>();
        final byte[] raw;
        private final Map<String, String> mHeaders;
        /** Reply headers, sent with their names exactly as written. */
        final Map<String, String> replyHeaders = new LinkedHashMap<>();
        private JsonObject mBody;
        private int mStatus = 200;
        private byte[] mOut;
        private String mContentType = "application/json; charset=utf-8";

        Call(Store store, String method, String target, Map<String, String> headers, byte[] raw) {
            this.store = store;
            this.raw = raw;
            this.method = method.toUpperCase();
            mHeaders = headers;
            int qm = target.indexOf('?');
            path = qm < 0 ? target : target.substring(0, qm);
            seg = path.substring(1).split("/", -1);
            String q = qm < 0 ? null : target.substring(qm + 1);
            if (q != null) {
                for (String pair : q.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(decode(k), decode(v));
                }
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        /** True for this method and a path whose segments match; "*" matches any one segment. */
        boolean is(String m, String pattern) {
            if (!method.equals(m)) return false;
            String[] p = pattern.substring(1).split("/", -1);
            if (p.length != seg.length) return false;
            for (int i = 0; i < p.length; i++) {
                if (!p[i].equals("*") && !p[i].equals(seg[i])) return false;
            }
            return true;
        }

        String seg(int i) {
            return seg[i];
        }

        /** The request body parsed as JSON whatever the content type; {} when there is none. */
        JsonObject body() {
            if (mBody == null) {
                JsonObject o = null;
                try {
                    JsonElement e = J.parse(new String(raw, StandardCharsets.UTF_8));
                    if (e != null && e.isJsonObject()) o = e.getAsJsonObject();
                } catch (Exception ignored) {
                }
                mBody = o != null ? o : new JsonObject();
            }
            return mBody;
        }

        boolean hasBody() {
            return raw.length > 0 && body().size() > 0;
        }

        String header(String name) {
            return mHeaders.get(name);
        }

        /** The token of the request's Cookie header, or null. */
        String token() {
            String cookie = header("Cookie");
            if (cookie == null) return null;
            for (String part : cookie.split(";")) {
                part = part.trim();
                if (part.startsWith("token=")) return part.substring(6);
            }
            return null;
        }

        /** The account the token names; INVALID_TOKEN when there is none. */
        Store.User user() {
            Store.User user = store.userByToken(token());
            if (user == null) throw new ApiError("INVALID_TOKEN", "Missing or unknown token");
            return user;
        }

        Call status(int status) {
            mStatus = status;
            return this;
        }

        void ok(JsonElement data) {
            ok(data, Store.now());
        }

        void ok(JsonElement data, double timestamp) {
            JsonObject o = new JsonObject();
            o.addProperty("result", true);
            if (data != null) o.add("data", data);
            o.addProperty("timestamp", timestamp);
            json(o);
        }

        void fail(String code, String message) {
            fail(code, message, null);
        }

        void fail(String code, String message, String extra) {
            JsonObject err = new JsonObject();
            err.addProperty("code", code);
            err.addProperty("message", message);
            if (extra != null) err.addProperty("extra_code", extra);
            JsonObject o = new JsonObject();
            o.addProperty("result", false);
            o.add("error", err);
            json(o);
        }

        void json(JsonElement o) {
            mOut = J.G.toJson(o).getBytes(StandardCharsets.UTF_8);
            mContentType = "application/json; charset=utf-8";
        }

        void bytes(String contentType, byte[] out) {
            mContentType = contentType;
            mOut = out;
        }

        /** The one Set-Cookie header the app reads: token=<v>; Path=/ */
        void setToken(String token) {
            replyHeaders.put("Set-Cookie", "token=" + token + "; Path=/");
        }

        void send(OutputStream os) throws IOException {
            byte[] out = mOut != null ? mOut : new byte[0];
            String accept = header("Accept-Encoding");
            if (accept != null && accept.contains("gzip") && out.length > 1024) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                    gz.write(out);
                }
                out = zipped.toByteArray();
                replyHeaders.put("Content-Encoding", "gzip");
            }
            // Every status other than 200 gets the reason phrase "Error" here, where a standard
            // HTTP/1.1 server sends the phrase for that code, such as "Not Found" or "Internal
            // Server Error". Clients that read only the numeric status see no difference.
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(mStatus).append(mStatus == 200 ? " OK" : " Error")
                    .append("\r\nContent-Type: ").append(mContentType)
                    .append("\r\nContent-Length: ").append(out.length)
                    .append("\r\nConnection: close\r\n");
            for (Map.Entry<String, String> h : replyHeaders.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            os.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            os.write(out);
            os.flush();
        }
    }
}
