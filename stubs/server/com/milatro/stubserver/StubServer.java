// Stand-in for the Milatro server (stubs/server, see README): not the real server. It listens on
// 127.0.0.1 only: a TLS socket server for the SDK's framed JSON packets and an HTTP server for the
// URLs of ApiEndpoints, and answers from its own state.
package com.milatro.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventType;

public class StubServer {
    /** Settings: the API keys (key id to secret), the project id and the ping period. */
    public final Map<String, String> apiKeys = new HashMap<>();
    public final int projectId;
    public final long pingIntervalMs;
    /** Addresses a client came from through proxies, listed before the peer's own in clientIp. */
    public volatile String forwardedFor = "";
    private final String keyStorePath;
    private final String keyStorePassword;

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private SSLServerSocket tlsServer;
    private HttpServer httpServer;
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor();
    private final AtomicInteger connectionIds = new AtomicInteger();

    /** Live connections, by user id. */
    public final ConcurrentHashMap<String, List<Connection>> connections = new ConcurrentHashMap<>();
    /** Every packet received, in order, for a check of what the server was told. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /** Push registrations: user id to device token to its packet. */
    public final ConcurrentHashMap<String, Map<String, JSONObject>> pushTokens = new ConcurrentHashMap<>();
    /** Blocks: user id to the users it blocked ("chat") or that may not add it to groups ("group"). */
    public final ConcurrentHashMap<String, List<String>> blocks = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Map<String, String>> attributes = new ConcurrentHashMap<>();
    public final List<JSONObject> customMessages = new CopyOnWriteArrayList<>();
    /** Call stats that clients reported over HTTP. */
    public final List<JSONObject> callStats = new CopyOnWriteArrayList<>();
    public final Chat chat = new Chat(this);
    public final LiveChat liveChat;
    public final Calls calls = new Calls(this);
    public final Rooms rooms = new Rooms(this);

    public StubServer(Properties settings) {
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith("apiKey.")) {
                apiKeys.put(name.substring("apiKey.".length()), settings.getProperty(name));
            }
        }
        projectId = Integer.parseInt(settings.getProperty("projectId", "1"));
        pingIntervalMs = Long.parseLong(settings.getProperty("pingIntervalMs", "10000"));
        keyStorePath = settings.getProperty("keyStore", "target/stub-server.p12");
        keyStorePassword = settings.getProperty("keyStorePassword", "milatro");
        liveChat = new LiveChat(this, settings);
    }

    /** Starts both servers; port 0 takes a free port. */
    public void start(int tlsPort, int httpPort) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, keyStorePassword.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, keyStorePassword.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        tlsServer = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(tlsPort, 50, loopback);
        Thread acceptor = new Thread(this::acceptLoop, "stub-server-accept");
        acceptor.setDaemon(true);
        acceptor.start();

        httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpServer.createContext("/", this::http);
        httpServer.start();
        pinger.scheduleAtFixedRate(this::pingAll, pingIntervalMs, pingIntervalMs, TimeUnit.MILLISECONDS);
    }

    public int tlsPort() {
        return tlsServer.getLocalPort();
    }

    public int httpPort() {
        return httpServer.getAddress().getPort();
    }

    public String httpBaseUrl() {
        return "http://127.0.0.1:" + httpPort();
    }

    public void stop() throws IOException {
        pinger.shutdownNow();
        liveChat.stop();
        httpServer.stop(0);
        tlsServer.close();
        for (List<Connection> list : connections.values()) {
            for (Connection connection : list) {
                connection.close();
            }
        }
    }

    /** The live connections of a user; empty when it has none. */
    public List<Connection> connectionsOf(String userId) {
        return connections.getOrDefault(userId, new ArrayList<>());
    }

    private void acceptLoop() {
        while (!tlsServer.isClosed()) {
            try {
                Socket socket = tlsServer.accept();
                Connection connection = new Connection(socket);
                Thread reader = new Thread(connection::readLoop, "stub-server-conn");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void pingAll() {
        for (List<Connection> list : connections.values()) {
            for (Connection connection : list) {
                connection.send(EventType.PING, new JSONObject());
            }
        }
    }

    /** One client connection: reads frames and answers each packet. */
    public class Connection {
        public final Socket socket;
        public final int id = connectionIds.incrementAndGet();
        public String userId;
        public String deviceId = "";
        private final OutputStream out;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public synchronized void send(EventType type, JSONObject body) {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            ByteBuffer frame = ByteBuffer.allocate(bytes.length + 8);
            frame.put((byte) 'S').put((byte) 'T').putInt(bytes.length).putShort(type.code).put(bytes);
            try {
                out.write(frame.array());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        /** Closes the socket; the client sees the connection drop. */
        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }

        void readLoop() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    byte s = in.readByte();
                    byte t = in.readByte();
                    if (s != 'S' || t != 'T') {
                        throw new IOException("bad frame header");
                    }
                    int length = in.readInt();
                    short type = in.readShort();
                    byte[] body = new byte[length];
                    in.readFully(body);
                    JSONObject packet = length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                    EventType eventType = EventType.byCode.get((int) type);
                    if (eventType != null) {
                        received.add(new JSONObject().put("type", eventType.name()).put("userId", String.valueOf(userId)).put("data", packet));
                        handle(this, eventType, packet);
                    }
                }
            } catch (IOException | JSONException e) {
                // the client went away, or sent what the server cannot read
            } finally {
                close();
                if (userId != null) {
                    connectionsOf(userId).remove(this);
                }
            }
        }
    }

    /** Publishes a topic message of publisherId to every connection of userId. */
    public void publishTopicMessage(String userId, String publisherId, JSONObject content) throws JSONException {
        JSONObject body = new JSONObject().put("message", new JSONObject().put("userId", publisherId).put("content", content));
        for (Connection connection : connectionsOf(userId)) {
            connection.send(EventType.TOPIC_MESSAGE, body);
        }
    }

    private static JSONObject reply(JSONObject request, int r) throws JSONException {
        return new JSONObject().put("r", r).put("requestId", request.optInt("requestId"));
    }

    /** Answers one packet. Packets that need a logged-in user are refused with r 401 before AUTHEN. */
    protected void handle(Connection connection, EventType type, JSONObject p) throws JSONException {
        if (type != EventType.AUTHEN && connection.userId == null) {
            connection.send(type, reply(p, 401).put("message", "Not authenticated"));
            return;
        }
        switch (type) {
            case AUTHEN:
                authenticate(connection, p);
                break;
            case PING:
                break;
            case PUSH_DEVICE_TOKEN_REGISTER: {
                String token = p.optString("deviceToken");
                if (token.isEmpty()) {
                    connection.send(type, reply(p, 1).put("message", "deviceToken is empty"));
                    break;
                }
                Map<String, JSONObject> tokens = pushTokens.computeIfAbsent(connection.userId, k -> new ConcurrentHashMap<>());
                if (p.optBoolean("deleteOthers")) {
                    tokens.values().removeIf(old -> p.optJSONArray("packageNames") == null
                            || p.optJSONArray("packageNames").toString().contains("\"" + old.optString("packageName") + "\""));
                }
                tokens.put(token, p);
                connection.send(type, reply(p, 0));
                break;
            }
            case PUSH_DEVICE_TOKEN_UNREGISTER: {
                String user = p.optString("userId", connection.userId);
                Map<String, JSONObject> tokens = pushTokens.get(user);
                boolean removed = tokens != null && tokens.remove(p.optString("deviceToken")) != null;
                connection.send(type, reply(p, removed ? 0 : 2).put("message", removed ? "" : "Device token not registered"));
                break;
            }
            case CHAT_BLOCK_USER: {
                boolean chat = p.has("blockUser");
                String other = chat ? p.optString("blockUser") : p.optString("block_group_invite");
                if (other.isEmpty() || other.equals(connection.userId)) {
                    connection.send(type, reply(p, 2).put("message", "Can not block this user"));
                    break;
                }
                blocks.computeIfAbsent(connection.userId, k -> new CopyOnWriteArrayList<>()).add((chat ? "chat:" : "group:") + other);
                connection.send(type, reply(p, 0));
                break;
            }
            case CHANGE_ATTRIBUTE: {
                String attribute = p.optString("attribute");
                if (attribute.isEmpty()) {
                    connection.send(type, reply(p, 2).put("message", "attribute is empty"));
                    break;
                }
                attributes.computeIfAbsent(connection.userId, k -> new ConcurrentHashMap<>()).put(attribute, p.optString("value"));
                connection.send(type, reply(p, 0));
                break;
            }
            case CUSTOM_MESSAGE: {
                String to = p.optString("toUser");
                if (to.isEmpty() || p.optJSONObject("message") == null) {
                    connection.send(type, reply(p, 2).put("message", "toUser or message is missing"));
                    break;
                }
                customMessages.add(new JSONObject().put("from", connection.userId).put("to", to).put("message", p.getJSONObject("message")));
                connection.send(type, reply(p, 0));
                break;
            }
            default:
                if (!liveChat.handle(connection, type, p) && !chat.handle(connection, type, p) && !calls.handle(connection, type, p)
                        && !rooms.handle(connection, type, p)) {
                    connection.send(type, reply(p, 404).put("message", "Not served by the stand-in: " + type));
                }
        }
    }

    private void authenticate(Connection connection, JSONObject p) throws JSONException {
        Jwt.Result result = Jwt.check(p.optString("accesstoken"), apiKeys);
        JSONObject answer = reply(p, result.code);
        if (result.code == 0) {
            String userId = result.payload.getString("userId");
            connection.userId = userId;
            connection.deviceId = p.optString("deviceId");
            chat.user(userId);
            connections.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(connection);
            answer.put("userId", userId)
                    .put("connectionId", connection.id)
                    .put("projectId", projectId)
                    .put("clientIp", forwardedFor + connection.socket.getInetAddress().getHostAddress())
                    .put("ice_servers", Calls.iceServers(userId));
            if (result.payload.has("displayName")) {
                answer.put("displayName", result.payload.getString("displayName"));
            }
            answer.put("chatAgent", liveChat.isAgent(userId));
        }
        connection.send(EventType.AUTHEN, answer);
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> params = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private void http(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            Map<String, String> params = query(exchange.getRequestURI());
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/v1/server/addresses")) {
                Jwt.Result token = Jwt.check(params.get("access_token"), apiKeys);
                if (token.code != 0) {
                    // The lookup's own codes: 1 invalid token, 2 expired, 5 unknown key
                    int r = token.code == 6 ? 2 : token.code == 5 ? 5 : 1;
                    status = 401;
                    body = new JSONObject().put("r", r).put("message", "Access token refused (" + token.code + ")");
                } else {
                    body = new JSONObject().put("r", 0).put("data", new JSONObject().put("milatroServerAddrs",
                            new JSONObject().put("mobile", new JSONArray().put(new JSONObject().put("ip", "127.0.0.1").put("port", tlsPort())))));
                }
            } else if (path.equals("/v1/livechat/profile")) {
                body = liveChat.profile(params.get("projectId"));
            } else if (path.equals("/v1/livechat/token")) {
                body = liveChat.token(params);
            } else if (path.equals("/v1/livechat/ticket")) {
                body = liveChat.ticket(params);
            } else if (path.equals("/v1/stats")) {
                if (Jwt.check(exchange.getRequestHeaders().getFirst("X-MILATRO-AUTH"), apiKeys).code != 0) {
                    body = new JSONObject().put("r", 1).put("message", "Access token refused");
                } else {
                    callStats.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                    body = new JSONObject().put("r", 0);
                }
            } else if (path.equals("/v1/file/upload")) {
                body = upload(exchange);
                status = body.getInt("r") == 0 ? 200 : 400;
            } else {
                status = 404;
                body = new JSONObject().put("r", 404).put("message", "No such path: " + path);
            }
        } catch (JSONException e) {
            status = 500;
            body = new JSONObject();
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Uploaded files by name, with the token that uploaded them. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    /** Stores the first file part of a multipart upload; its URL is answered as "filename". */
    private JSONObject upload(HttpExchange exchange) throws IOException, JSONException {
        if (Jwt.check(exchange.getRequestHeaders().getFirst("X-MILATRO-AUTH"), apiKeys).code != 0) {
            return new JSONObject().put("r", 1).put("message", "Access token refused");
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("filename=\"");
        int data = text.indexOf("\r\n\r\n", name);
        if (b < 0 || name < 0 || data < 0) {
            return new JSONObject().put("r", 2).put("message", "No file part");
        }
        String boundary = "\r\n--" + contentType.substring(b + "boundary=".length()).split(";")[0].trim();
        int end = text.indexOf(boundary, data + 4);
        String fileName = text.substring(name + 10, text.indexOf('"', name + 10));
        String stored = uploads.size() + 1 + "-" + fileName;
        uploads.put(stored, java.util.Arrays.copyOfRange(body, data + 4, end));
        return new JSONObject().put("r", 0).put("filename", httpBaseUrl() + "/files/" + stored);
    }

    /**
     * Runs the stand-in on its own: java ... StubServer [settings.properties]. It prints its ports
     * and a token for user "demo".
     */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        settings.setProperty("apiKey.SKdemo", "demo-secret");
        if (args.length > 0) {
            try (InputStream in = new FileInputStream(args[0])) {
                settings.load(in);
            }
        }
        StubServer server = new StubServer(settings);
        server.start(Integer.parseInt(settings.getProperty("tlsPort", "0")), Integer.parseInt(settings.getProperty("httpPort", "0")));
        String keySid = server.apiKeys.keySet().iterator().next();
        System.out.println("TLS 127.0.0.1:" + server.tlsPort() + "  HTTP " + server.httpBaseUrl());
        System.out.println("token for user demo: " + Jwt.token(keySid, server.apiKeys.get(keySid), "demo", 3600));
        Thread.currentThread().join();
    }
}
