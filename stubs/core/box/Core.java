/*
 * Stand-in for the tunnel core: the maker's own build of the sing-box kernel, which no registry
 * serves. It has only what Tunnel calls. start reads the config and refuses one whose outbound
 * has no server, whose outbound group names a missing outbound, or whose rule set names a
 * missing file; it routes no packets. delay measures an outbound for real, as the time taken to
 * open a TCP connection to its server and server_port.
 */
package box;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Core implements Closeable {
    private final Map<String, JSONObject> outbounds = new HashMap<>();
    private volatile boolean closed;

    private Core(JSONObject config) throws Exception {
        JSONArray items = config.getJSONArray("outbounds");
        for (int index = 0; index < items.length(); index++) {
            JSONObject outbound = items.getJSONObject(index);
            outbounds.put(outbound.getString("tag"), outbound);
        }
        for (JSONObject outbound : outbounds.values()) {
            String tag = outbound.getString("tag");
            JSONArray members = outbound.optJSONArray("outbounds");
            if (members != null) {
                for (int index = 0; index < members.length(); index++) {
                    if (!outbounds.containsKey(members.getString(index))) {
                        throw new IOException("outbound " + tag + ": outbound not found: " + members.getString(index));
                    }
                }
            } else if (!"direct".equals(outbound.optString("type")) && outbound.optString("server").isEmpty()) {
                throw new IOException("outbound " + tag + ": missing server");
            }
        }
        JSONArray ruleSets = config.getJSONObject("route").optJSONArray("rule_set");
        for (int index = 0; ruleSets != null && index < ruleSets.length(); index++) {
            JSONObject ruleSet = ruleSets.getJSONObject(index);
            if (!new File(ruleSet.optString("path")).isFile()) {
                throw new IOException("rule-set " + ruleSet.optString("tag") + ": file not found: " + ruleSet.optString("path"));
            }
        }
    }

    /** Starts the core on a config and the descriptor of an established TUN. */
    public static Core start(String config, int tun) throws Exception {
        if (tun < 0) throw new IOException("invalid tun descriptor");
        return new Core(new JSONObject(config));
    }

    /** Milliseconds to connect to the outbound's server, at least 1; -1 when that fails. */
    public int delay(String tag) {
        JSONObject outbound = outbounds.get(tag);
        if (closed || outbound == null) return -1;
        long begin = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(outbound.optString("server"), outbound.optInt("server_port")), 5000);
            return (int) ((System.nanoTime() - begin + 999_999) / 1_000_000);
        } catch (IOException | IllegalArgumentException failed) {
            return -1;
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
