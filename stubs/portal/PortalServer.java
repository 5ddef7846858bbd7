/*
 * Stand-in for the patient portal's server, which can't be had here. It is a small HTTP server on this
 * machine's loopback address: each path answers with the document that was published there, and every
 * request is kept, so that the app's own service code can be run against it. It holds no portal logic.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PortalServer implements Closeable {

    /** A request as the server received it. */
    public static final class Request {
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
    }

    private static final class Document {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers;

        Document(int status, String contentType, byte[] body, Map<String, String> headers) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.headers = headers;
        }
    }

    private final HttpServer server;
    private final Map<String, Document> documents = new ConcurrentHashMap<>();
    private final List<Request> requests = new ArrayList<>();

    private PortalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free loopback port. */
    public static PortalServer start() throws IOException {
        return new PortalServer();
    }

    /** The server's address, ending in a slash: http://127.0.0.1:PORT/ */
    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    /** Answers requests for the path (the part of the URL before any query) with this document. */
    public void publish(String path, String contentType, String body) {
        publish(path, 200, contentType, body);
    }

    /** Answers requests for the path with this status and document. */
    public void publish(String path, int status, String contentType, String body) {
        documents.put(normalize(path), new Document(status, contentType, body.getBytes(StandardCharsets.UTF_8), Map.of()));
    }

    /** Answers requests for the path with this document, which may be binary (a PDF, an image). */
    public void publish(String path, String contentType, byte[] body) {
        publish(path, contentType, body, Map.of());
    }

    /** Answers requests for the path with this document and these more headers of the answer (name to value). */
    public void publish(String path, String contentType, byte[] body, Map<String, String> headers) {
        documents.put(normalize(path), new Document(200, contentType, body, headers));
    }

    /** The requests received so far, oldest first. */
    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String normalize(String path) {
        return path.startsWith("/") ? path : "/" + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        synchronized (requests) {
            requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getQuery(), body));
        }
        Document document = documents.get(path);
        if (document == null) {
            document = new Document(404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8), Map.of());
        }
        exchange.getResponseHeaders().set("Content-Type", document.contentType);
        document.headers.forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(document.status, document.body.length == 0 ? -1 : document.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(document.body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
