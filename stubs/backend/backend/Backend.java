// Stand-in for the chat backend (its server can't be had here), on this machine at the ports of
// AppConfig's URLs. HTTP (the JDK's server): config, login, reportChat, upload and the uploaded files.
// socket.io (netty-socketio): pairs two "start" clients into a chat and relays "send" and "read".
package backend;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syriza.chatr.media.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    private static Backend instance;

    /** Settings sent with every config answer. */
    public final Map<String, Object> settings = new ConcurrentHashMap<>();
    /** Each report as it arrived. */
    public final List<Map<?, ?>> reports = new CopyOnWriteArrayList<>();

    private final ObjectMapper json = new ObjectMapper();
    private final int httpPort;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> blocked = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> fileTypes = new ConcurrentHashMap<>();
    /** chatId -> (user-id -> that user's socket) */
    private final Map<String, Map<String, SocketIOClient>> chats = new ConcurrentHashMap<>();
    private SocketIOClient waiting;
    private HttpServer http;

    private Backend(int httpPort, int socketPort) throws IOException {
        this.httpPort = httpPort;
        startHttp();
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketPort);
        // Binds again while the last run's connections are in TIME_WAIT.
        config.getSocketConfig().setReuseAddress(true);
        SocketIOServer io = new SocketIOServer(config);
        io.addEventListener("start", Object.class, new DataListener<Object>() {
            @Override
            public void onData(SocketIOClient client, Object data, AckRequest ack) {
                pair(client);
            }
        });
        io.addEventListener("send", Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map data, AckRequest ack) {
                client.sendEvent("sent", map("chatId", data.get("chatId"), "messageId", data.get("messageId")));
                relay(client, data, "message", data);
            }
        });
        io.addEventListener("read", Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map data, AckRequest ack) {
                relay(client, data, "read", map("chatId", data.get("chatId"), "messageId", data.get("messageId")));
            }
        });
        io.start();
    }

    /** Starts the backend once for this process, at the ports of AppConfig.apiUrl and AppConfig.chatUrl. */
    public static synchronized Backend start() throws IOException {
        if (instance == null) {
            instance = new Backend(URI.create(AppConfig.apiUrl).getPort(), URI.create(AppConfig.chatUrl).getPort());
        }
        return instance;
    }

    /** Brings the HTTP side up again after stopHttp. */
    public synchronized void startHttp() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        http.start();
    }

    /** Takes the HTTP side down: calls to it then fail as with a backend that is down. */
    public synchronized void stopHttp() {
        http.stop(0);
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String userId = exchange.getRequestHeaders().getFirst("user-id");
        String token = exchange.getRequestHeaders().getFirst("x-token");
        boolean signedIn = token != null && token.equals(tokens.get(userId));
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, Object> answer = new LinkedHashMap<>();
        if (path.equals("/api/config")) {
            answer.putAll(settings);
            answer.put("is_authenticated", "" + signedIn);
            if (blocked.contains(userId)) {
                answer.put("block_user", "true");
                answer.put("error_title", "Blocked");
                answer.put("error_desc", "You were <b>reported</b> in a chat.");
            }
        } else if (path.equals("/api/login")) {
            String newUser = UUID.randomUUID().toString(), newToken = UUID.randomUUID().toString();
            tokens.put(newUser, newToken);
            answer.put("user-id", newUser);
            answer.put("x-token", newToken);
            answer.put("verification_required", "false");
        } else if (path.equals("/api/reportChat")) {
            Map<?, ?> report = json.readValue(body, Map.class);
            reports.add(report);
            Map<String, SocketIOClient> chat = chats.get("" + report.get("chatId"));
            if (chat != null) {
                for (String member : chat.keySet()) {
                    if (!member.equals(report.get("reporterId"))) {
                        blocked.add(member);
                    }
                }
            }
            answer.put("status", "ok");
        } else if (path.equals("/upload")) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String name = UUID.randomUUID().toString();
            String mimeType = keepFilePart(body, "--" + type.substring(type.indexOf("boundary=") + 9), name);
            answer.put("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + name);
            answer.put("mimeType", mimeType);
            answer.put("size", files.get(name).length);
        } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
            String name = path.substring(7);
            if (signedIn) {
                reply(exchange, 200, fileTypes.get(name), files.get(name));
            } else {
                reply(exchange, 401, "text/plain", "sign in first".getBytes(StandardCharsets.UTF_8));
            }
            return;
        } else {
            reply(exchange, 404, "text/plain", "no such call".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, "application/json", json.writeValueAsBytes(answer));
    }

    /**
     * Keeps the multipart part named "file" under name; gives its content type.
     */
    private String keepFilePart(byte[] body, String boundary, String name) throws IOException {
        // ISO-8859-1 maps each byte to one char, so positions in the text are positions in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf(boundary); start >= 0; ) {
            int headersEnd = text.indexOf("\r\n\r\n", start) + 4;
            int end = text.indexOf("\r\n" + boundary, headersEnd);
            String headers = text.substring(start, headersEnd);
            if (end < 0) {
                break;
            }
            if (headers.contains("name=\"file\"")) {
                Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
                fileTypes.put(name, type.find() ? type.group(1) : "application/octet-stream");
                files.put(name, Arrays.copyOfRange(body, headersEnd, end));
                return fileTypes.get(name);
            }
            start = end + 2;
        }
        throw new IOException("no file part");
    }

    private synchronized void pair(SocketIOClient client) {
        if (waiting != null && waiting.isChannelOpen() && !userOf(waiting).equals(userOf(client))) {
            String chatId = UUID.randomUUID().toString();
            Map<String, SocketIOClient> chat = new ConcurrentHashMap<>();
            chat.put(userOf(waiting), waiting);
            chat.put(userOf(client), client);
            chats.put(chatId, chat);
            for (SocketIOClient member : chat.values()) {
                member.sendEvent("chat", map("chatId", chatId));
            }
            waiting = null;
        } else {
            waiting = client;
        }
    }

    private void relay(SocketIOClient from, Map<?, ?> data, String event, Object payload) {
        Map<String, SocketIOClient> chat = chats.get("" + data.get("chatId"));
        if (chat != null) {
            for (Map.Entry<String, SocketIOClient> member : chat.entrySet()) {
                if (!member.getKey().equals(userOf(from))) {
                    member.getValue().sendEvent(event, payload);
                }
            }
        }
    }

    private static String userOf(SocketIOClient client) {
        return "" + client.getHandshakeData().getSingleUrlParam("user-id");
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
