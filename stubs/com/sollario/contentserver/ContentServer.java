// Stands in for the reader SDK's content server (not in the tree and not to be had): a small HTTP
// server on the loopback address that serves a content folder to PSDownloadsManager and checks the
// API key on the init endpoint.
package com.sollario.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Serves a content folder over HTTP on the loopback address, in the layout PSEndpointManager names:
 * <pre>
 *   GET /init                          200 when the X-Api-Key header holds a known key, else 401
 *   GET /config.json                   the reader config (ConfigParser)
 *   GET /editions/{guid}.json          an edition feed (ReaderEditionParser)
 *   GET /pages/{pid}.pdf|.jpg|.xml     page files and overlay XML
 *   GET /media/..., /zips/..., ...     any other file of the folder, by its path
 * </pre>
 * The known keys are the lines of the folder's apikeys.txt plus the ones given to the constructor.
 * In .json files "{base}" stands for {@link #baseUrl()} (feeds name the server's own urls, e.g. an
 * edition's zipUrl). A .zip is sent as the SDK's cache expects an edition zip: each entry "path" of the
 * folder's zip is named by the hex SHA-1 of the url that serves it (baseUrl() + path, plus "?lm=X" when
 * the zip is asked for with lm=X, the edition's last-modified stamp its page urls carry).
 * The "lm" query parameter (last-modified) is ignored, but for zips (see above). Files are sent with an ETag and
 * "Cache-Control: max-age=60"; a missing file is 404.
 * <p>
 * Start: {@code new ContentServer(folder).start()}, then point the reader at {@link #baseUrl()}
 * (PSEndpointManager.BASE_HTTPS, or the system property psreader.base_url).
 */
public class ContentServer {

    public static final String API_KEY_HEADER = "X-Api-Key";

    private final File mFolder;
    private final Set<String> mKeys = Collections.synchronizedSet(new HashSet<>());
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer mServer;

    public ContentServer(File folder, String... apiKeys) throws IOException {
        mFolder = folder.getCanonicalFile();
        Collections.addAll(mKeys, apiKeys);
        File keys = new File(mFolder, "apikeys.txt");
        if (keys.isFile()) {
            for (String line : Files.readAllLines(keys.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    mKeys.add(line.trim());
                }
            }
        }
    }

    /** Starts on a free port. */
    public ContentServer start() throws IOException {
        return start(0);
    }

    public ContentServer start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        }));
        mServer.start();
        return this;
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** "http://<loopback>:<port>/" */
    public String baseUrl() {
        InetSocketAddress address = mServer.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    /** The paths asked for so far, with the API key given ("GET /init key=..."). */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String key = exchange.getRequestHeaders().getFirst(API_KEY_HEADER);
            mRequests.add(exchange.getRequestMethod() + " " + path + (key != null ? " key=" + key : ""));
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
            } else if ("/init".equals(path)) {
                if (key != null && mKeys.contains(key)) {
                    send(exchange, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 401, "application/json", "{\"status\":\"invalid api key\"}".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                File file = new File(mFolder, path).getCanonicalFile();
                if (!file.getPath().startsWith(mFolder.getPath() + File.separator) || !file.isFile()) {
                    send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
                } else {
                    byte[] body = Files.readAllBytes(file.toPath());
                    if (file.getName().endsWith(".json")) {
                        body = new String(body, StandardCharsets.UTF_8).replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
                    } else if (file.getName().endsWith(".zip")) {
                        body = zipForCache(file, exchange.getRequestURI().getQuery());
                    }
                    exchange.getResponseHeaders().set("ETag", "\"" + sha1(body) + "\"");
                    exchange.getResponseHeaders().set("Cache-Control", "max-age=60");
                    send(exchange, 200, contentType(file.getName()), body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The zip's entries renamed to sha1(baseUrl() + entry name [+ "?lm=" + the zip's own lm]). */
    private byte[] zipForCache(File file, String query) throws IOException {
        String lm = "";
        for (String param : query != null ? query.split("&") : new String[0]) {
            if (param.startsWith("lm=")) {
                lm = "?" + param;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipFile zip = new ZipFile(file); ZipOutputStream renamed = new ZipOutputStream(out)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (!entry.isDirectory()) {
                    renamed.putNextEntry(new ZipEntry(sha1((baseUrl() + entry.getName() + lm).getBytes(StandardCharsets.UTF_8))));
                    try (InputStream in = zip.getInputStream(entry)) {
                        in.transferTo(renamed);
                    }
                    renamed.closeEntry();
                }
            }
        }
        return out.toByteArray();
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".xml")) return "application/xml";
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    private static String sha1(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(body)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
