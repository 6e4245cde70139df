// Stand-in for the exam backend the app talks to (its API under https://exams.example/api/, the
// notification sync at https://api.exams.example/sync, the profile pictures under
// http://images.example/files/uploads/users/) and for Google's GCM connection server, which can't be
// had. A small working server on 127.0.0.1: accounts, tokens, attempts, notifications, GCM
// registrations and pictures live in memory, seeded from stubs/server/seed.json; submissions are
// scored against the answer keys and reviews, ranks and analyses are computed from the attempts.
package com.evrovik.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The HTTP side: POST /api/&lt;call&gt; (multipart, as model/Connection and model/UploadFile send
 * it), POST /sync (JSON, model/JsonRequest), POST /gcm/register, POST /gcm/send, GET
 * /gcm/receive?token=, GET /files/... (pictures) and GET /activate/&lt;email&gt; (the verification
 * mail's link).
 */
public class ExamServer {

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** A part's field name, quoted (UploadFile) or not (Connection); not the "name" in "filename". */
    private static final Pattern NAME = Pattern.compile("(?<![A-Za-z])name=(?:\"([^\"]*)\"|([^;\\r\\n]*))");
    private static final Pattern FILENAME = Pattern.compile("filename=(?:\"([^\"]*)\"|([^;\\r\\n]*))");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Backend backend;

    private ExamServer(HttpServer server, Backend backend) {
        this.server = server;
        this.backend = backend;
        this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "exam-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Starts the server on 127.0.0.1 (port 0 = a free port) with the given seed file. */
    public static ExamServer start(int port, String seedPath) throws IOException {
        Backend backend;
        try {
            backend = new Backend(new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), UTF8)));
        } catch (JSONException e) {
            throw new IOException("Bad seed " + seedPath + ": " + e.getMessage(), e);
        }
        ExamServer s = new ExamServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), backend);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Runs on the port in -Dstub.port (default 8080); the server's own thread keeps it alive. */
    public static void main(String[] args) throws IOException {
        ExamServer s = start(Integer.getInteger("stub.port", 8080), "stubs/server/seed.json");
        System.out.println("Stand-in exam server at " + s.url());
    }

    // ---- dispatch --------------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null ? "127.0.0.1:" + port() : host) + "/";
            byte[] body = read(exchange.getRequestBody());

            if ("GET".equals(method) && path.startsWith("/files/")) {
                byte[] file = backend.file(path.substring("/files/".length()));
                if (file == null) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(UTF8));
                } else {
                    send(exchange, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", file);
                }
            } else if ("GET".equals(method) && path.startsWith("/activate/")) {
                String page = backend.activate(path.substring("/activate/".length()));
                send(exchange, page == null ? 404 : 200, "text/plain; charset=UTF-8",
                        (page == null ? "No such account." : page).getBytes(UTF8));
            } else if ("GET".equals(method) && path.equals("/gcm/receive")) {
                // Pending messages for a token are fetched here by polling with a GET. Google's
                // GCM has no such call; it pushes each message to the device itself.
                json(exchange, backend.gcmReceive(query(exchange.getRequestURI().getRawQuery()).get("token")));
            } else if ("POST".equals(method) && path.equals("/sync")) {
                json(exchange, backend.sync(new JSONObject(new String(body, UTF8))));
            } else if ("POST".equals(method) && path.equals("/gcm/register")) {
                json(exchange, backend.gcmRegister(new JSONObject(new String(body, UTF8))));
            } else if ("POST".equals(method) && path.equals("/gcm/send")) {
                // Only the request body reaches the backend, so the Authorization header with the
                // sender's API key is never checked here. Google's GCM send endpoint answers 401
                // when that key is missing or invalid.
                json(exchange, backend.gcmSend(new JSONObject(new String(body, UTF8))));
            } else if ("POST".equals(method) && path.startsWith("/api/")) {
                JSONObject reply = api(path.substring("/api/".length()), base,
                        multipart(body, exchange.getRequestHeaders().getFirst("Content-Type")));
                if (reply == null) {
                    send(exchange, 404, "text/plain", "No such call".getBytes(UTF8));
                } else {
                    json(exchange, reply);
                }
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(UTF8));
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", ("Bad JSON: " + e.getMessage()).getBytes(UTF8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
        }
    }

    /** The calls under /api/: "<call>" or "<call>/<argument>". */
    private JSONObject api(String call, String base, Map<String, Part> parts) throws JSONException {
        Map<String, String> form = new HashMap<>();
        for (Part p : parts.values()) {
            form.put(p.name, p.value);
        }
        int slash = call.indexOf('/');
        String name = slash < 0 ? call : call.substring(0, slash);
        String arg = slash < 0 ? "" : call.substring(slash + 1);
        String token = form.get("token");
        switch (name) {
            case "getToken":
                return backend.getToken(form);
            case "signup":
                return backend.signup(form);
            case "resendactivation":
                return backend.resendActivation(arg);
            case "uploadProfilePic":
                Part image = parts.get("images");
                return backend.uploadProfilePic(base, token, image == null ? null : image.filename,
                        image == null ? null : image.value.getBytes(LATIN1));
            case "getExamsTabsTests":
                return backend.getExamsTabsTests(base, token);
            case "startTest":
                return backend.startTest(arg, token);
            case "actualStart":
                return backend.actualStart(arg, token);
            case "testSubmit":
                return backend.testSubmit(arg, token, form.get("saveData"));
            case "startReview":
                return backend.startReview(arg, token);
            case "getAnalysis":
                return backend.getAnalysis(arg, token);
            default:
                return null;
        }
    }

    // ---- request and reply bytes -----------------------------------------------------------------

    static class Part {
        String name, filename, value;
    }

    /**
     * Parses multipart/form-data as the app writes it. Connection: "--*****\r\n", then per field
     * "Content-Disposition: form-data; name=NAME\r\n\r\nVALUE\r\n--*****\r\n" (unquoted name, UTF-8),
     * the last one closed by "--*****--\r\n". UploadFile: quoted names, a file part with filename="...", and a
     * closing boundary. Text values are read as UTF-8; a file's value keeps its bytes as ISO-8859-1.
     */
    static Map<String, Part> multipart(byte[] body, String contentType) {
        Map<String, Part> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = contentType.substring(b + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        String delimiter = "--" + boundary;
        String text = new String(body, LATIN1);
        int at = text.startsWith(delimiter) ? 0 : text.indexOf("\r\n" + delimiter);
        if (at > 0) {
            at += 2;
        }
        while (at >= 0) {
            int start = at + delimiter.length();
            if (text.startsWith("--", start)) {
                break;
            }
            if (text.startsWith("\r\n", start)) {
                start += 2;
            }
            int next = text.indexOf("\r\n" + delimiter, start);
            String part = next < 0 ? text.substring(start) : text.substring(start, next);
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0) {
                String headers = part.substring(0, headerEnd);
                Matcher name = NAME.matcher(headers);
                if (name.find()) {
                    Part p = new Part();
                    p.name = (name.group(1) != null ? name.group(1) : name.group(2)).trim();
                    Matcher file = FILENAME.matcher(headers);
                    if (file.find()) {
                        p.filename = (file.group(1) != null ? file.group(1) : file.group(2)).trim();
                    }
                    p.value = part.substring(headerEnd + 4);
                    if (next < 0 && p.value.endsWith("\r\n")) {
                        p.value = p.value.substring(0, p.value.length() - 2);
                    }
                    if (p.filename == null) {
                        p.value = new String(p.value.getBytes(LATIN1), UTF8);
                    }
                    parts.put(p.name, p);
                }
            }
            at = next < 0 ? -1 : next + 2;
        }
        return parts;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return q;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void json(HttpExchange exchange, JSONObject reply) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes(UTF8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
