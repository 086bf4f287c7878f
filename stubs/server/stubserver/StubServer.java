// Stand-in for the app's servers, which can't be reached here: the theme config service
// (ThemeLoader.configUrl), the theme list and media files it names, the stat report endpoint
// (ApiConfig.getReportUrl()) and the feedback endpoint (ConfigHelper.getFeedbackUrl()).
// One small HTTP/1.1 server using only the JDK. Runs and tests point the app at it as an HTTP proxy
// (-Dhttp.proxyHost / -Dhttp.proxyPort), so requests arrive with absolute URIs and are routed by
// path alone, whatever the host. It serves the files kept in stubs/server/data/ and records every
// request it is sent.
//
// It reads requests off a plain socket rather than through com.sun.net.httpserver, because the
// report request carries its JSON unencoded in the query ("?p={...}"), which that server refuses.
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class StubServer {

    /** Path of ThemeLoader.configUrl. */
    public static final String CONFIG_PATH = "/rest/app/getAppConfig";
    /** Path of ApiConfig.getReportUrl(). */
    public static final String REPORT_PATH = "/report";
    /** Path of ConfigHelper.getFeedbackUrl(). */
    public static final String FEEDBACK_PATH = "/feedback";

    /** The theme list, under the data folder; the config answer names it as json_url. */
    public static final String THEME_LIST = "config/themes.json";
    /** The host the data files are named under (the theme list's urls use it too). */
    public static final String FILE_HOST = "http://img.themes.example/";

    /** One request as received. query is the raw text after '?' (null when there is none). */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        /** The value of a query parameter, with %XX escapes decoded, or null. */
        public String param(String name) {
            if (query == null) {
                return null;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                if (key.equals(name)) {
                    return eq < 0 ? "" : percentDecode(pair.substring(eq + 1));
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final ServerSocket serverSocket;
    private final File dataDir;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });

    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        workers.execute(this::acceptLoop);
    }

    public static StubServer start(int port) throws IOException {
        return start(port, defaultDataDir());
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        return new StubServer(port, dataDir);
    }

    /** The "stubserver.data" system property, else stubs/server/data under the working folder. */
    private static File defaultDataDir() {
        return new File(System.getProperty("stubserver.data", "stubs/server/data"));
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** A copy of the requests received so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        workers.shutdownNow();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                workers.execute(() -> handle(socket));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    // One request per connection: every answer says "Connection: close".
    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            // The target may hold spaces when the client sent the query unencoded.
            int first = requestLine.indexOf(' ');
            int last = requestLine.lastIndexOf(' ');
            if (first < 0 || last <= first) {
                send(out, 400, "text/plain", bytes("bad request line"));
                return;
            }
            String method = requestLine.substring(0, first);
            String target = requestLine.substring(first + 1, last);

            long length = 0;
            boolean chunked = false;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (name.equals("content-length")) {
                    length = Long.parseLong(value);
                } else if (name.equals("transfer-encoding")) {
                    chunked = value.toLowerCase(Locale.ROOT).contains("chunked");
                } else if (name.equals("expect") && value.equalsIgnoreCase("100-continue")) {
                    out.write(bytes("HTTP/1.1 100 Continue\r\n\r\n"));
                    out.flush();
                }
            }
            String body = new String(chunked ? readChunked(in) : readFully(in, length), StandardCharsets.UTF_8);

            // An absolute URI (proxy form) loses its scheme and host; the rest is path and query.
            if (target.startsWith("http://") || target.startsWith("https://")) {
                int slash = target.indexOf('/', target.indexOf("//") + 2);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            String query = q < 0 ? null : target.substring(q + 1);

            Request request = new Request(method, path, query, body);
            requests.add(request);
            answer(request, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void answer(Request request, OutputStream out) throws IOException {
        switch (request.path) {
            case CONFIG_PATH:
                if (!request.method.equals("POST")) {
                    send(out, 405, "text/plain", bytes("POST only"));
                    return;
                }
                File list = new File(dataDir, THEME_LIST);
                if (!list.isFile()) {
                    send(out, 200, "application/json", bytes("{\"code\":0}"));
                    return;
                }
                // "ts" is the server time in milliseconds, the unit of the app's "service_time".
                // "version" follows the theme list's content, so a changed list is fetched again.
                String config = "{\"code\":1,\"data\":{\"ts\":" + System.currentTimeMillis()
                        + ",\"version\":\"" + contentVersion(list) + "\""
                        + ",\"json_url\":\"" + FILE_HOST + THEME_LIST + "\"}}";
                send(out, 200, "application/json", bytes(config));
                return;
            case REPORT_PATH:
                if (!request.method.equals("GET")) {
                    send(out, 405, "text/plain", bytes("GET only"));
                    return;
                }
                String p = request.param("p");
                send(out, 200, "application/json", bytes(p == null || p.isEmpty() ? "{\"code\":0}" : "{\"code\":1}"));
                return;
            case FEEDBACK_PATH:
                if (!request.method.equals("POST")) {
                    send(out, 405, "text/plain", bytes("POST only"));
                    return;
                }
                send(out, 200, "application/json", bytes(request.body.isEmpty() ? "{\"code\":0}" : "{\"code\":1}"));
                return;
            default:
                serveFile(request, out);
        }
    }

    private void serveFile(Request request, OutputStream out) throws IOException {
        if (!request.method.equals("GET")) {
            send(out, 404, "text/plain", bytes("not found"));
            return;
        }
        File base = dataDir.getCanonicalFile();
        File file = new File(base, percentDecode(request.path)).getCanonicalFile();
        if (!file.isFile() || !file.toPath().startsWith(base.toPath())) {
            send(out, 404, "text/plain", bytes("not found"));
            return;
        }
        send(out, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".json")) {
            return "application/json";
        } else if (lower.endsWith(".gif")) {
            return "image/gif";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    private static String contentVersion(File file) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file.toPath()));
        return Long.toHexString(crc.getValue());
    }

    private static void send(OutputStream out, int code, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + code + " " + reason(code) + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(bytes(head));
        out.write(body);
        out.flush();
    }

    private static String reason(int code) {
        switch (code) {
            case 200:
                return "OK";
            case 400:
                return "Bad Request";
            case 404:
                return "Not Found";
            case 405:
                return "Method Not Allowed";
            default:
                return "Status";
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** One header line without its CRLF, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                buf.write(c);
            }
        }
        if (c == -1 && buf.size() == 0) {
            return null;
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readFully(InputStream in, long length) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        long left = length;
        while (left > 0) {
            int n = in.read(b, 0, (int) Math.min(b.length, left));
            if (n == -1) {
                break;
            }
            buf.write(b, 0, n);
            left -= n;
        }
        return buf.toByteArray();
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        String line;
        while ((line = readLine(in)) != null) {
            int semi = line.indexOf(';');
            int size = Integer.parseInt((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
            if (size == 0) {
                // trailer lines up to the empty one
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                }
                break;
            }
            buf.write(readFully(in, size));
            readLine(in);
        }
        return buf.toByteArray();
    }

    /** Decodes %XX escapes (as UTF-8); anything else, '+' included, is kept as it is. */
    static String percentDecode(String s) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] raw = bytes(s);
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == '%' && i + 2 < raw.length
                    && Character.digit(raw[i + 1], 16) >= 0 && Character.digit(raw[i + 2], 16) >= 0) {
                buf.write(Character.digit(raw[i + 1], 16) * 16 + Character.digit(raw[i + 2], 16));
                i += 2;
            } else {
                buf.write(raw[i]);
            }
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
