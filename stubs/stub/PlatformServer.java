/*
 * Stand-in for the game's servers, which can't be reached here: the bucket that holds
 * the host list, the game's API server and its download host, on 127.0.0.1.
 * GET serves the files under root (Range "bytes=N-" as 206); POST answers in
 * Connection's encrypted format: link_downloader.php lists root/games/<package>/v<N>/,
 * any other path echoes the request's content.
 */
package stub;

import com.mt.platform.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformServer {
    private final File root;
    private final HttpServer server;

    public PlatformServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                if (exchange.getRequestMethod().equals("POST")) {
                    answerPost(exchange);
                } else {
                    serveFile(exchange);
                }
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
        }
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, file.length() - start);
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skip(start);
            in.transferTo(out);
        }
    }

    private void answerPost(HttpExchange exchange) throws Exception {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String body = "{}";
        for (String field : form.split("&")) {
            if (field.startsWith("body=")) {
                body = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
            }
        }
        JSONObject request = new JSONObject(body);
        String content = request.getString("content");
        JSONObject decrypted = new JSONObject(Util.decrypt(content));
        String path = exchange.getRequestURI().getPath();
        if (!request.getString("hash").equals(Util.get_MD5(content + "-" + decrypted.optString("timestamp")))) {
            answer(exchange, new JSONObject(), "failed", "Invalid hash");
        } else if (path.endsWith("/link_downloader.php")) {
            answer(exchange, listVersions(path.substring(0, path.lastIndexOf('/'))), "success", "OK");
        } else {
            answer(exchange, decrypted, "success", "OK");
        }
    }

    // {"v<N>": {"link", "name", "files": [{"<name>": size}, ...]}} for each version folder of a game
    private JSONObject listVersions(String gamePath) throws Exception {
        JSONObject versions = new JSONObject();
        File[] folders = new File(root, gamePath).listFiles();
        for (File folder : folders == null ? new File[0] : folders) {
            File[] inside = folder.listFiles();
            if (!folder.getName().startsWith("v") || inside == null || inside.length != 1) {
                continue;
            }
            File file = inside[0];
            JSONArray files = new JSONArray();
            if (file.getName().endsWith(".zip")) {
                try (ZipFile zip = new ZipFile(file)) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        if (!entry.isDirectory()) {
                            files.put(new JSONObject().put(entry.getName(), entry.getSize()));
                        }
                    }
                }
            } else {
                files.put(new JSONObject().put(file.getName(), file.length()));
            }
            versions.put(folder.getName(), new JSONObject()
                    .put("link", getUrl() + gamePath + "/" + folder.getName() + "/" + file.getName())
                    .put("name", file.getName())
                    .put("files", files));
        }
        return versions;
    }

    private void answer(HttpExchange exchange, JSONObject content, String result, String msg) throws Exception {
        long timestamp = System.currentTimeMillis() / 1000;
        JSONObject inner = new JSONObject().put("timestamp", timestamp).put("content", content)
                .put("result", result).put("msg", msg);
        String enc = Util.encrypt(inner.toString());
        JSONObject outer = new JSONObject().put("h", Util.get_MD5(enc + "-" + timestamp)).put("content", enc);
        byte[] bytes = Util.encrypt(outer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
