/*
 * Stand-in for the company gateway the app talks to: its REST API (/api/v2, /api/v3) and sign-in page over HTTPS,
 * with the stable self-signed certificate for cmx.test in gateway.p12, serving GatewayStore; it also starts the
 * customer KMS stand-in (KmsServer). Run: java gateway.GatewayServer <port>; in tests: GatewayServer.start(0).
 */
package gateway;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import gateway.GatewayStore.Block;
import gateway.GatewayStore.Failure;

public class GatewayServer {

    static final String JSON_TYPE = "application/json;charset=UTF-8";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String REDIRECT_URI = "com.prinolix://localhost:16389";
    private static final String BLOCK_BOUNDARY = "--gateway-block";

    /** A handler: answers an object sent as JSON, or a Reply. */
    interface Route {
        Object handle(HttpExchange exchange, Matcher path, Map<String, String> query) throws Exception;
    }

    static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final List<Object[]> routes = new ArrayList<Object[]>();
    private final GatewayStore store;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "gateway");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpsServer server;
    private final KmsServer kms;
    private int serving;
    private int polling;
    private long lastServed;

    public static void main(String[] args) throws Exception {
        GatewayServer gateway = start(Integer.parseInt(args[0]));
        System.out.println("Gateway on https://cmx.test:" + gateway.getPort() + ", KMS on https://cmx.test:" + gateway.kms.getPort());
    }

    /** Starts the gateway on port (0 = any free port) and the KMS on a free port. */
    public static GatewayServer start(int port) throws Exception {
        return new GatewayServer(port);
    }

    private GatewayServer(int port) throws Exception {
        store = new GatewayStore();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(GatewayStore.DIR + "gateway.p12")) {
            keyStore.load(in, PASSWORD);
        }
        server = https(port, keyStore, null, executor);
        server.createContext("/", this::serve);
        addRoutes();
        server.start();
        kms = new KmsServer(keyStore, store, executor);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public GatewayStore getStore() {
        return store;
    }

    /** Answers the waiting long polls (empty), then stops. */
    public void stop() {
        store.stop();
        try {
            for (long end = System.currentTimeMillis() + 2000; isPolled() && System.currentTimeMillis() < end; )
                Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.stop(0);
        kms.stop();
        executor.shutdownNow();
    }

    private void route(String method, String path, boolean authorized, Route route) {
        routes.add(new Object[] {method, Pattern.compile(path), authorized, route});
    }

    @SuppressWarnings("unchecked")
    private void addRoutes() {
        route("GET", "/api/v3/oauth2/authorize", false, (ex, p, q) -> "https://" + host(ex) + "/oauth2/signin?email_address="
                + URLEncoder.encode(String.valueOf(q.get("email_address")), "UTF-8"));
        // Unlike an OAuth2 sign-in, which authenticates the user before issuing a code, this stub
        // redirects to the app straight away with a fresh code. It checks no credentials and
        // ignores the query parameters.
        route("GET", "/oauth2/signin", false, (ex, p, q) -> {
            ex.getResponseHeaders().set("Location", REDIRECT_URI + "?code=" + store.newCode());
            return new Reply(302, null, new byte[0]);
        });
        route("POST", "/api/v3/oauth2/token", false, (ex, p, q) -> store.token(body(ex, Map.class)));
        route("POST", "/api/v2/devices/", true, (ex, p, q) -> store.createDevice(body(ex, Map.class)));
        route("GET", "/api/v3/users/current", true, (ex, p, q) -> store.getUser());
        route("GET", "/api/v3/users/[^/]+/mobileworkspaces", true, (ex, p, q) -> store.mobileWorkspaces());
        route("GET", "/api/v2/users", true, (ex, p, q) -> store.searchUsers(q.get("query").replaceAll("^\\{search:|\\}$", "")));
        route("GET", "/api/v3/devices/current/config", true, (ex, p, q) -> store.deviceConfiguration(ex.getRequestHeaders().getFirst("Device"),
                "https://" + host(ex).replaceAll(":\\d+$", "") + ":" + kms.getPort()));
        route("GET", "/api/v2/policies/(sync|sharing)", true, (ex, p, q) -> store.policies(p.group(1)));
        route("GET", "/api/v2/assets", true, (ex, p, q) -> GatewayStore.map("entries",
                store.list("0", q.get("workspaceTypes"), q.get("deviceId"))));
        route("GET", "/api/v2/assets/([^/]+)/children", true, (ex, p, q) -> GatewayStore.map("entries",
                store.list(p.group(1), q.get("workspaceType"), q.get("deviceId"))));
        route("DELETE", "/api/v2/assets/uploads/([^/]+)", true, (ex, p, q) -> {
            store.cancelUpload(p.group(1));
            return GatewayStore.map();
        });
        route("DELETE", "/api/v2/assets/([^/]+)", true, (ex, p, q) -> {
            store.delete(p.group(1));
            return GatewayStore.map();
        });
        route("GET", "/api/v2/changes", true, (ex, p, q) -> store.changes(q.get("since")));
        route("GET", "/api/v3/assets/([^/]+)/revisions/([^/]+)/metadata", true, (ex, p, q) -> store.revisionMetadata(p.group(1), p.group(2)));
        route("GET", "/api/v3/assets/([^/]+)/revisions/([^/]+)/blocks/(\\d+)", true, (ex, p, q) -> blockReply(
                store.revision(p.group(1), p.group(2)).blocks, Integer.parseInt(p.group(3))));
        route("GET", "/api/v2/assets/([^/]+)/revisions/([^/]+)/preview", true, (ex, p, q) -> new Reply(200, "text/html;charset=UTF-8",
                store.preview(p.group(1), p.group(2)).getBytes("UTF-8")));
        route("POST", "/api/v3/assets", true, (ex, p, q) -> {
            Map<String, byte[]> parts = parts(ex);
            Map<String, Object> metadata = json(parts.get("metadata"), Map.class);
            List<Block> blocks = new ArrayList<Block>();
            if (parts.containsKey("blockData"))
                blocks.add(store.block(json(parts.get("blockMetadata"), Map.class), parts.get("blockData")));
            return store.commit(metadata, (String) ((Map<String, Object>) metadata.get("contentKey")).get("keyData"), blocks);
        });
        route("POST", "/api/v3/assets/uploads", true, (ex, p, q) -> store.initiateUpload(body(ex, Map.class)));
        route("PUT", "/api/v3/assets/uploads/([^/]+)/blocks/metadata", true, (ex, p, q) -> store.blockMetadata(p.group(1), body(ex, List.class)));
        route("PUT", "/api/v3/assets/uploads/([^/]+)/commit", true, (ex, p, q) -> store.commitUpload(p.group(1), body(ex, Map.class)));
        route("PUT", "/api/v3/assets/uploads/([^/]+)/(\\d+)", true, (ex, p, q) -> {
            Map<String, byte[]> parts = parts(ex);
            store.putBlock(p.group(1), json(parts.get("blockmetadata"), Map.class), parts.get(""));
            return GatewayStore.map();
        });
        route("GET", "/api/v2/notifications/options/longpoll", true, (ex, p, q) -> GatewayStore.map(
                "url", "https://" + host(ex) + "/api/v2/notifications/longpoll", "timeout", store.getPollTimeout()));
        route("GET", "/api/v2/notifications/longpoll", true, (ex, p, q) -> {
            Map<String, Object> notification = store.poll(q.get("since"));
            return notification != null ? notification : new Reply(200, null, new byte[0]);
        });
        route("GET", "/api/v3/cmk/nonce", true, (ex, p, q) -> GatewayStore.map("nonce", store.newNonce()));
        route("POST", "/api/v2/shares", true, (ex, p, q) -> store.share(body(ex, Map.class)));
    }

    /** The block's metadata and encrypted bytes in the multipart layout FileContentAppender reads (no trailing CRLF). */
    private static Reply blockReply(List<Block> blocks, int n) throws Exception {
        if (n >= blocks.size())
            throw new Failure(404, "BLOCK_NOT_FOUND", "no block " + n);
        Block block = blocks.get(n);
        byte[] head = (BLOCK_BOUNDARY + "\r\nContent-Type: application/json\r\n\r\n" + GatewayStore.JSON.writeValueAsString(block.meta)
                + "\r\n" + BLOCK_BOUNDARY + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
        byte[] tail = ("\r\n" + BLOCK_BOUNDARY + "--").getBytes("UTF-8");
        byte[] body = new byte[head.length + block.data.length + tail.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(block.data, 0, body, head.length, block.data.length);
        System.arraycopy(tail, 0, body, head.length + block.data.length, tail.length);
        return new Reply(200, "multipart/mixed; boundary=" + BLOCK_BOUNDARY.substring(2), body);
    }

    private void serve(HttpExchange exchange) {
        boolean poll = exchange.getRequestURI().getPath().endsWith("/longpoll");
        served(poll, 1);
        try {
            String path = exchange.getRequestURI().getPath();
            for (Object[] route : routes) {
                Matcher matcher = ((Pattern) route[1]).matcher(path);
                if (!route[0].equals(exchange.getRequestMethod()) || !matcher.matches())
                    continue;
                if ((Boolean) route[2]) {
                    String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
                    if (!store.isValidToken(authorization.replaceFirst("^Bearer ", ""))) {
                        exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
                        throw new Failure(401, "INVALID_TOKEN", "access token not issued or expired");
                    }
                    store.checkDevice(exchange.getRequestHeaders().getFirst("Device"));
                }
                reply(exchange, ((Route) route[3]).handle(exchange, matcher, query(exchange)));
                return;
            }
            throw new Failure(404, "NOT_FOUND", "no such endpoint: " + exchange.getRequestMethod() + " " + path);
        } catch (Throwable e) {
            replyFailure(exchange, e);
        } finally {
            served(poll, -1);
        }
    }

    private synchronized void served(boolean poll, int change) {
        if (poll) {
            polling += change;
        } else {
            serving += change;
            lastServed = System.currentTimeMillis();
        }
    }

    /** Whether a client's long poll is waiting here. */
    public synchronized boolean isPolled() {
        return polling > 0;
    }

    /** Whether no request but long polls is being served, nor was for quietMillis. */
    public synchronized boolean isQuiet(long quietMillis) {
        return serving == 0 && System.currentTimeMillis() - lastServed >= quietMillis;
    }

    static void replyFailure(HttpExchange exchange, Throwable e) {
        Failure failure = e instanceof Failure ? (Failure) e : new Failure(500, "INTERNAL_ERROR", String.valueOf(e));
        if (!(e instanceof Failure))
            e.printStackTrace();
        for (String[] header : new String[][] {{"AssetId", "conflictingAssetId"}, {"RevId", "conflictingRevId"},
                {"Name", "conflictingName"}, {"Asset-Type", "conflictingAssetType"}})
            if (failure.body.get(header[1]) != null)
                exchange.getResponseHeaders().set("Lynx-Conflicting-" + header[0], String.valueOf(failure.body.get(header[1])));
        try {
            reply(exchange, new Reply(failure.status, JSON_TYPE, GatewayStore.JSON.writeValueAsBytes(failure.body)));
        } catch (IOException ignored) {
            exchange.close();
        }
    }

    static void reply(HttpExchange exchange, Object answer) throws IOException {
        Reply reply = answer instanceof Reply ? (Reply) answer : new Reply(200, JSON_TYPE, GatewayStore.JSON.writeValueAsBytes(answer));
        if (reply.contentType != null)
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    static <T> T body(HttpExchange exchange, Class<T> type) throws IOException {
        return json(exchange.getRequestBody().readAllBytes(), type);
    }

    /** JSON in UTF-8, or in ISO-8859-1 as the app's String bodies are sent. */
    static <T> T json(byte[] data, Class<T> type) throws IOException {
        try {
            return GatewayStore.JSON.readValue(java.nio.charset.StandardCharsets.UTF_8.newDecoder()
                    .decode(java.nio.ByteBuffer.wrap(data)).toString(), type);
        } catch (java.nio.charset.CharacterCodingException e) {
            return GatewayStore.JSON.readValue(new String(data, "ISO-8859-1"), type);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return query;
    }

    private String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : "cmx.test:" + getPort();
    }

    /** The parts of a multipart/form-data body by name ("" for an unnamed part). */
    private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] delimiter = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim()).getBytes("ISO-8859-1");
        byte[] body = ("\r\n" + new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1")).getBytes("ISO-8859-1");
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && body.length > at + delimiter.length + 1 && body[at + delimiter.length] != '-') {
            int start = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), at) + 4;
            int end = indexOf(body, delimiter, start);
            if (end < 0)
                break;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(body, at, start - at, "ISO-8859-1"));
            parts.put(name.find() ? name.group(1) : "", java.util.Arrays.copyOfRange(body, start, end));
            at = end;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /** An HTTPS server with the cmx.test certificate; with trustManagers it asks for a client certificate. */
    static HttpsServer https(int port, KeyStore keyStore, TrustManager[] trustManagers, ExecutorService executor) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = context.getDefaultSSLParameters();
                parameters.setWantClientAuth(trustManagers != null);
                params.setSSLParameters(parameters);
            }
        });
        server.setExecutor(executor);
        return server;
    }
}
