/*
 * Stand-in for the service at Account.SITE (login, update offer, package download) and for the
 * rule provider, neither of which can be had here: one small HTTPS server on loopback port 443,
 * on the JDK's server and org.json. It answers from a JSON data file that it reads on every
 * request; paths in it are relative to the file:
 *   {"accounts": {"NAME": {"password": "...", and the login reply's fields: "nodes",
 *                 "manual_nodes", "hy2", "obfs", "proxy", "direct", "expire_at", "notice"}},
 *    "update": {"version": "1.3.0", "notes": "...", "file": "update.apk"},
 *    "rules": "folder of NAME.srs files"}
 * The JVM's hosts file points service.example and rules-provider.example here, and its
 * certificate, for both names, comes from a PKCS12 key store.
 * Run: java -cp CLASSPATH host.Service DATA_FILE KEY_STORE PASSWORD
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Service {

    public static void main(String[] args) throws Exception {
        start(new File(args[0]), new File(args[1]), args[2]);
        System.out.println("Serving " + args[0] + " on https://127.0.0.1:443");
    }

    public static HttpsServer start(File data, File keyStore, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStore)) {
            store.load(input, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> answer(data.getAbsoluteFile(), exchange));
        server.start();
        return server;
    }

    private static void answer(File data, HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            JSONObject site = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/login")) {
                body = login(site, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.equals("/api/update")) {
                body = update(data, site.optJSONObject("update"), parameter(exchange.getRequestURI().getRawQuery(), "current"));
            } else {
                File file = served(data, site, path);
                if (file == null || !file.isFile()) {
                    status = 404;
                    body = "not found".getBytes(StandardCharsets.UTF_8);
                } else {
                    body = Files.readAllBytes(file.toPath());
                }
            }
        } catch (Exception problem) {
            status = 500;
            body = String.valueOf(problem).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static File resolve(File data, String name) {
        return data.toPath().resolveSibling(name).toFile();
    }

    /** The offered package under /download/, a rule file under /rules/, else null. */
    private static File served(File data, JSONObject site, String path) throws Exception {
        JSONObject update = site.optJSONObject("update");
        if (path.startsWith("/download/") && update != null) {
            File file = resolve(data, update.getString("file"));
            return file.getName().equals(path.substring("/download/".length())) ? file : null;
        }
        if (path.startsWith("/rules/")) {
            return new File(resolve(data, site.getString("rules")), new File(path).getName());
        }
        return null;
    }

    /** The account's reply without its password, or ok false with a message. */
    private static byte[] login(JSONObject site, JSONObject request) throws Exception {
        String name = request.optString("username");
        JSONObject account = site.getJSONObject("accounts").optJSONObject(name);
        JSONObject reply;
        if (account == null || !account.optString("password").equals(request.optString("password"))) {
            reply = new JSONObject().put("ok", false).put("msg", "账号或密码错误");
        } else {
            reply = new JSONObject(account.toString()).put("ok", true).put("username", name);
            reply.remove("password");
        }
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The offer when its version is newer than current, with the file's SHA-256; else {}. */
    private static byte[] update(File data, JSONObject update, String current) throws Exception {
        JSONObject reply = new JSONObject();
        if (update != null && compare(update.getString("version"), current) > 0) {
            File file = resolve(data, update.getString("file"));
            reply.put("version", update.getString("version"))
                    .put("notes", update.optString("notes"))
                    .put("url", "https://service.example/download/" + file.getName())
                    .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                            .digest(Files.readAllBytes(file.toPath()))));
        }
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Compares dotted versions number by number; a missing part counts as 0. */
    static int compare(String left, String right) {
        String[] first = left.split("\\.");
        String[] second = right.split("\\.");
        for (int index = 0; index < Math.max(first.length, second.length); index++) {
            int one = index < first.length ? Integer.parseInt(first[index]) : 0;
            int two = index < second.length ? Integer.parseInt(second[index]) : 0;
            if (one != two) return Integer.compare(one, two);
        }
        return 0;
    }

    private static String parameter(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        throw new IllegalArgumentException("missing " + name);
    }
}
