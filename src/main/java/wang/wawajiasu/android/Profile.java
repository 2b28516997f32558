/*
 * Builds the runtime configuration for the tunnel and keeps the local rule files it points to.
 * make parses a bundled JSON template, puts the local DNS server found by dns in the first server
 * slot, and points each rule set at a file from rule. It then turns the account's routes into
 * hysteria2 outbounds plus a "proxy" selector and a "direct" outbound, and splices the user's
 * proxy and direct lists into the route and DNS rules. rule extracts bundled rule files on first
 * use, refreshRules replaces them from the network at most once a day per name, and both write
 * through writeRule.
 */
package wang.wawajiasu.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

final class Profile {
    /**
     * Key matched against the saved selection; a missing host gives an empty string and a missing
     * port 0, so a route with neither yields ":0".
     */
    static String id(JSONObject item) { return item.optString("host") + ":" + item.optInt("port"); }

    /**
     * Tags are one-based: index 0 gives "node-1".
     */
    static String label(int index) { return "node-" + (index + 1); }

    /**
     * Only non-VPN networks are considered, so the tunnel's own resolver is never returned. The
     * first pass takes the active network, or any network when none is active. If the active
     * network is a VPN or lists no DNS server, the second pass takes the first non-VPN network
     * that lists one.
     */
    static String dns(Context context) throws IOException {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network active = manager.getActiveNetwork();
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) continue;
            LinkProperties links = manager.getLinkProperties(network);
            if (links != null && !links.getDnsServers().isEmpty() && (network.equals(active) || active == null)) {
                return links.getDnsServers().get(0).getHostAddress();
            }
        }
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            LinkProperties links = manager.getLinkProperties(network);
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                    links != null && !links.getDnsServers().isEmpty()) return links.getDnsServers().get(0).getHostAddress();
        }
        throw new IOException("当前网络没有可用的 DNS 服务器");
    }

    /**
     * Returns files/rules/<name>.srs, copying the bundled asset only when no file exists yet, so a
     * downloaded copy is never overwritten here.
     */
    static File rule(Context context, String name) throws Exception {
        File dir = new File(context.getFilesDir(), "rules");
        dir.mkdirs();
        File file = new File(dir, name + ".srs");
        if (file.isFile()) return file;
        try (InputStream input = context.getAssets().open("rules/" + name + ".srs")) {
            writeRule(file, input);
        }
        return file;
    }

    /**
     * Blocks on network I/O in the caller's thread. Each name is handled on its own: an exception,
     * a bad response or an invalid file is swallowed, the existing file stays, and the loop moves
     * on.
     */
    static void refreshRules(Context context) {
        String[] names = {"geoip-cn", "geosite-cn"};
        for (String name : names) {
            HttpURLConnection connection = null;
            try {
                // A bundled copy is ensured first, so a failed download still leaves a usable
                // file.
                File file = rule(context, name);
                long updatedAt = context.getSharedPreferences("rules", Context.MODE_PRIVATE).getLong(name, 0);
                // 86,400,000 ms is 24 hours; a name never refreshed reads 0, so its download is
                // always attempted.
                if (System.currentTimeMillis() - updatedAt < 86_400_000L) continue;
                connection = (HttpURLConnection) new URL("https://rules-provider.example/rules/" + name + ".srs").openConnection();
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(5000);
                // With redirects off, a 3xx answer fails the HTTP_OK check and is skipped.
                connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) continue;
                try (InputStream input = connection.getInputStream()) {
                    writeRule(file, input);
                }
                // The timestamp is stored only after writeRule succeeded, so a rejected download
                // is retried on the next call.
                context.getSharedPreferences("rules", Context.MODE_PRIVATE).edit()
                        .putLong(name, System.currentTimeMillis()).apply();
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }

    /**
     * Synchronized on the class so extraction and download of a file can't interleave. AtomicFile
     * replaces the target only in finishWrite; on any error failWrite discards the new data and
     * the previous file survives.
     */
    private static synchronized void writeRule(File file, InputStream source) throws Exception {
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = atomic.startWrite();
        try {
            DataInputStream input = new DataInputStream(source);
            byte[] magic = new byte[4];
            input.readFully(magic);
            // Only three bytes are checked; the fourth is copied unchecked. Input shorter than
            // four bytes makes readFully throw first.
            if (magic[0] != 'S' || magic[1] != 'R' || magic[2] != 'S') throw new IOException("规则文件格式错误");
            output.write(magic);
            int total = 4;
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                total += read;
                // The cap includes the header: 16 MiB is 16,777,216 bytes, checked before each
                // chunk is written.
                if (total > 16 * 1024 * 1024) throw new IOException("规则文件太大");
                output.write(buffer, 0, read);
            }
            // A 4-byte header plus 20 bytes of body totals 24, under 32, and is rejected.
            if (total < 32) throw new IOException("规则文件不完整");
            atomic.finishWrite(output);
        } catch (Exception error) {
            atomic.failWrite(output);
            throw error;
        }
    }

    /**
     * The template is parsed afresh on each call, so edits never accumulate. selected is a key
     * from id, or empty for automatic choice. Throws when a route lacks a pin or the selected
     * route is gone.
     */
    static JSONObject make(Context context, JSONObject settings, String selected, String localDns) throws Exception {
        JSONObject config;
        try (InputStream input = context.getAssets().open("profile.json")) {
            config = new JSONObject(Account.read(input));
        }
        JSONObject dns = config.getJSONObject("dns");
        JSONObject route = config.getJSONObject("route");
        // put at index 0 replaces the template's first server rather than inserting one.
        dns.getJSONArray("servers").put(0, new JSONObject()
                .put("type", "udp").put("tag", "dns-local").put("server", localDns));
        JSONArray ruleSets = route.getJSONArray("rule_set");
        for (int index = 0; index < ruleSets.length(); index++) {
            JSONObject item = ruleSets.getJSONObject(index);
            // Rule set tags double as rule file names.
            item.put("path", rule(context, item.getString("tag")).getAbsolutePath());
        }
        JSONArray routes = Account.routes(settings);
        JSONArray outbounds = new JSONArray();
        JSONArray autoTags = new JSONArray();
        String selectedTag = null;
        for (int index = 0; index < routes.length(); index++) {
            JSONObject item = routes.getJSONObject(index);
            String tag = label(index);
            String fingerprint = item.getString("pin");
            if (fingerprint.isEmpty()) throw new IOException("线路缺少证书指纹");
            JSONObject tls = new JSONObject().put("enabled", true)
                    .put("server_name", item.getString("sni"))
                    .put("alpn", new JSONArray().put("h3"))
                    .put("certificate_public_key_sha256", new JSONArray().put(fingerprint));
            JSONObject outbound = new JSONObject().put("type", "hysteria2").put("tag", tag)
                    .put("server", item.getString("host")).put("server_port", item.getInt("port"))
                    .put("password", settings.getString("hy2")).put("tls", tls);
            if (!settings.optString("obfs").isEmpty()) {
                outbound.put("obfs", new JSONObject().put("type", "salamander")
                        .put("password", settings.getString("obfs")));
            }
            outbounds.put(outbound);
            // Only routes whose position is below the length of settings "nodes" join the
            // automatic list; later routes can still be chosen explicitly.
            if (index < settings.getJSONArray("nodes").length()) autoTags.put(tag);
            if (selected.equals(id(item))) selectedTag = tag;
        }
        if (!selected.isEmpty() && selectedTag == null) {
            throw new IOException("所选线路已下线，请重新选择");
        }
        // With no selection the selector gets all automatic tags; otherwise only the chosen one,
        // e.g. ["node-2"].
        outbounds.put(new JSONObject().put("type", "app-route").put("tag", "proxy")
            .put("outbounds", selectedTag == null ? autoTags : new JSONArray().put(selectedTag)));
        outbounds.put(new JSONObject().put("type", "direct").put("tag", "direct"));
        config.put("outbounds", outbounds);
        JSONArray routeRules = route.getJSONArray("rules");
        JSONArray finalRules = new JSONArray();
        JSONArray proxyRanges = new JSONArray();
        JSONArray proxyDomains = new JSONArray();
        JSONArray proxyPatterns = settings.optJSONArray("proxy");
        if (proxyPatterns != null) {
            for (int index = 0; index < proxyPatterns.length(); index++) {
                String value = proxyPatterns.optString(index).trim();
                if (value.isEmpty()) continue;
                if (value.matches("[0-9.]+(/[0-9]+)?") || value.contains(":")) {
                    if (!value.contains("/")) value += value.contains(":") ? "/128" : "/32";
                    proxyRanges.put(value);
                } else {
                    // Everything else is a domain; a leading "*." or "." is stripped, so
                    // "*.example.com" becomes "example.com".
                    proxyDomains.put(value.replaceFirst("^\\*?\\.", ""));
                }
            }
        }
        JSONArray extraDirect = settings.optJSONArray("direct");
        for (int index = 0; index < routeRules.length(); index++) {
            JSONObject rule = routeRules.getJSONObject(index);
            // Extra direct entries are kept only if they look like domains; the first DNS rule
            // then gets this same domain_suffix array, so it matches the same domains.
            if ("direct".equals(rule.optString("outbound")) && rule.has("domain_suffix") && extraDirect != null) {
                for (int position = 0; position < extraDirect.length(); position++) {
                    String value = extraDirect.optString(position).trim();
                    if (!value.isEmpty() && !value.contains("/") && !value.contains(":") &&
                            !value.matches("[0-9.]+")) rule.getJSONArray("domain_suffix").put(value);
                }
                dns.getJSONArray("rules").getJSONObject(0).put("domain_suffix", rule.getJSONArray("domain_suffix"));
            }
            // User proxy rules go just before each template rule carrying ip_version, so they win
            // over it and everything after; without such a rule they are not added.
            if (rule.has("ip_version")) {
                if (proxyRanges.length() > 0) finalRules.put(new JSONObject()
                        .put("ip_cidr", proxyRanges).put("outbound", "proxy"));
                if (proxyDomains.length() > 0) finalRules.put(new JSONObject()
                        .put("domain_suffix", proxyDomains).put("outbound", "proxy"));
            }
            finalRules.put(rule);
        }
        // Proxy domains get a DNS rule right after the first one, resolved via dns-cn with IPv4
        // only.
        if (proxyDomains.length() > 0) {
            JSONArray dnsRules = dns.getJSONArray("rules");
            JSONArray orderedDns = new JSONArray().put(dnsRules.get(0)).put(new JSONObject()
                    .put("domain_suffix", proxyDomains).put("server", "dns-cn")
                    .put("strategy", "ipv4_only"));
            for (int position = 1; position < dnsRules.length(); position++) orderedDns.put(dnsRules.get(position));
            dns.put("rules", orderedDns);
        }
        // Every template rule was copied into finalRules in order, so the swap loses none of them.
        route.put("rules", finalRules);
        return config;
    }
}
