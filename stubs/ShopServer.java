/*
 * Stand-in for the shop's server, which cannot be had: a small HTTP server that serves the files
 * under a site folder (stubs/site) with a content type from the extension, answers a POST with a
 * page built from the posted fields, and accepts proxy-form requests ("GET http://host/path"), so
 * the app reaches it through http.proxyHost=127.0.0.1 / http.proxyPort=PORT; the host is ignored.
 * Special paths: /slow/PATH answers PATH after 40 s, /broken/NAME breaks off half way through NAME,
 * /stall/NAME sends half of NAME, then nothing more for 40 s (a download still running),
 * /redirect/PATH answers 302 to http://shopmaker.example/PATH.
 *
 * Run: java stubs/ShopServer.java PORT   (tests: ShopServer.start(0, siteRoot) ... stop())
 */
package stubs;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ShopServer {

    private static final long SLOW_MILLIS = 40_000;

    private final ServerSocket server;
    private final Path root;
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final List<Map<String, String>> requests = new ArrayList<>();
    private final Set<Socket> open = new HashSet<>();

    private ShopServer(ServerSocket server, Path root) {
        this.server = server;
        this.root = root.toAbsolutePath().normalize();
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) serving the files under siteRoot. */
    public static ShopServer start(int port, Path siteRoot) throws IOException {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        ShopServer s = new ShopServer(ss, siteRoot);
        Thread t = new Thread(s::acceptLoop, "ShopServer-" + ss.getLocalPort());
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Stops accepting, releases waiting /slow/ requests and closes open connections. */
    public void stop() {
        stopped.countDown();
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (open) {
            for (Socket s : open) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            open.clear();
        }
    }

    /**
     * One map per request received so far: lower-case header name → value, plus ":method",
     * ":path" (the request target without scheme and host, query included) and, for POST, ":body".
     */
    public List<Map<String, String>> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ShopServer s = start(port, Paths.get("stubs/site"));
        System.err.println("ShopServer on 127.0.0.1:" + s.port() + ", site " + s.root);
        s.stopped.await();
    }

    private void acceptLoop() {
        while (stopped.getCount() > 0) {
            try {
                Socket c = server.accept();
                synchronized (open) {
                    open.add(c);
                }
                Thread t = new Thread(() -> serve(c), "ShopServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (stopped.getCount() > 0) {
                    System.err.println("ShopServer accept: " + e);
                }
            }
        }
    }

    private void serve(Socket c) {
        String line = null;
        int status = 0;
        try (Socket sock = c) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] parts = line.split(" ");
            String method = parts[0].toUpperCase();
            String target = parts.length > 1 ? parts[1] : "/";
            Map<String, String> rec = new LinkedHashMap<>();
            rec.put(":method", method);
            String h;
            while ((h = readLine(in)) != null && !h.isEmpty()) {
                int i = h.indexOf(':');
                if (i > 0) {
                    rec.put(h.substring(0, i).trim().toLowerCase(), h.substring(i + 1).trim());
                }
            }
            // absolute form (proxy): drop scheme and host
            int sch = target.indexOf("://");
            if (sch >= 0) {
                int slash = target.indexOf('/', sch + 3);
                target = slash >= 0 ? target.substring(slash) : "/";
            }
            rec.put(":path", target);
            byte[] body = null;
            if ("POST".equals(method)) {
                body = readBody(in, rec);
                rec.put(":body", new String(body, StandardCharsets.UTF_8));
            }
            synchronized (requests) {
                requests.add(Collections.unmodifiableMap(rec));
            }

            String path = target;
            int q = path.indexOf('?');
            if (q >= 0) {
                path = path.substring(0, q);
            }
            path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);

            if (body != null) {
                status = 200;
                send(out, 200, "application/xml", postedPage(body), null);
            } else if (path.startsWith("/redirect/")) {
                status = 302;
                String to = "http://shopmaker.example/" + target.substring(target.indexOf("/redirect/") + 10);
                byte[] msg = ("Moved to " + to + "\n").getBytes(StandardCharsets.UTF_8);
                send(out, 302, "text/plain; charset=utf-8", msg, "Location: " + to + "\r\n");
            } else if (path.startsWith("/slow/")) {
                if (stopped.await(SLOW_MILLIS, TimeUnit.MILLISECONDS)) {
                    return;
                }
                status = sendFile(sock, out, path.substring(5), false);
            } else if (path.startsWith("/stall/")) {
                status = sendFile(sock, out, path.substring(6), true, SLOW_MILLIS);
            } else if (path.startsWith("/broken/")) {
                status = sendFile(sock, out, path.substring(7), true);
            } else {
                status = sendFile(sock, out, path, false);
            }
        } catch (IOException | InterruptedException e) {
            if (stopped.getCount() > 0) {
                System.err.println("ShopServer: " + line + " -> " + e);
            }
        } finally {
            synchronized (open) {
                open.remove(c);
            }
            if (line != null && status != 0) {
                System.err.println("ShopServer: " + line + " -> " + status);
            }
        }
    }

    /**
     * Serves the file for path; broken = send the full Content-Length but only half the bytes, then
     * reset the connection (a plain close would pass unnoticed by HttpURLConnection, which reads a
     * short body as a normal end of stream).
     */
    private int sendFile(Socket sock, OutputStream out, String path, boolean broken)
            throws IOException, InterruptedException {
        return sendFile(sock, out, path, broken, 300);
    }

    private int sendFile(Socket sock, OutputStream out, String path, boolean broken, long hold)
            throws IOException, InterruptedException {
        Path f = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (f.startsWith(root) && Files.isDirectory(f)) {
            f = f.resolve("index.xml");
        }
        if (!f.startsWith(root) || !Files.isRegularFile(f)) {
            send(out, 404, "text/plain; charset=utf-8",
                    ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8), null);
            return 404;
        }
        byte[] data = Files.readAllBytes(f);
        String head = "HTTP/1.1 200 OK\r\nContent-Type: " + contentType(f.getFileName().toString())
                + "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(data, 0, broken ? data.length / 2 : data.length);
        out.flush();
        if (broken) {
            stopped.await(hold, TimeUnit.MILLISECONDS);  // let the client take in the first half
            sock.setSoLinger(true, 0);
        }
        return 200;
    }

    private static void send(OutputStream out, int status, String type, byte[] data, String extra)
            throws IOException {
        String reason = status == 200 ? "OK" : status == 302 ? "Found" : "Not Found";
        String head = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + data.length + "\r\n" + (extra == null ? "" : extra)
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.flush();
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".xml")) return "application/xml";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg")) return "image/jpeg";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static byte[] postedPage(byte[] body) {
        StringBuilder sb = new StringBuilder(
                "<document title=\"提交结果\"><div id=\"posted\" title=\"收到的字段\">");
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String name = URLDecoder.decode(i >= 0 ? pair.substring(0, i) : pair, StandardCharsets.UTF_8);
            String value = i >= 0 ? URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8) : "";
            sb.append("<div title=\"").append(escape(name + "=" + value)).append("\"/>");
        }
        sb.append("</div></document>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            String size;
            while ((size = readLine(in)) != null) {
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    while ((size = readLine(in)) != null && !size.isEmpty()) {
                        // trailers
                    }
                    break;
                }
                buf.write(in.readNBytes(n));
                readLine(in);
            }
        } else {
            String len = headers.get("content-length");
            if (len != null) {
                buf.write(in.readNBytes(Integer.parseInt(len.trim())));
            }
        }
        return buf.toByteArray();
    }

    /** Reads one CRLF (or LF) terminated line as ISO-8859-1; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1) {
            if (ch == '\n') {
                break;
            }
            b.write(ch);
        }
        if (ch == -1 && b.size() == 0) {
            return null;
        }
        String s = b.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }
}
