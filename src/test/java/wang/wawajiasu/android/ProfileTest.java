/*
 * Checks the rule-set refresh and the config that Profile.make builds, without bringing up a
 * tunnel. Rule files are served from the rules directory beside site.json, and the tests compare
 * what the app then holds under its files dir with the copies bundled in its assets. make is
 * called directly with alice's account settings, a route key and a DNS server string, and its JSON
 * is inspected by position in route.rules and dns.rules, so reordering those rules in make means
 * updating these indexes.
 */
package wang.wawajiasu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 9, the rule sets, and the rules of Profile.make that jobs 4 and 5 rest on. */
public class ProfileTest extends Harness {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The copy the app keeps in its files dir, which refreshRules overwrites only with a file it
     * accepts.
     */
    private String held(String name) throws Exception {
        return Account.read(new FileInputStream(new File(context.getFilesDir(), "rules/" + name + ".srs")));
    }

    /**
     * The copy shipped in the assets, which held must equal when every served file has been
     * refused.
     */
    private String bundled(String name) throws Exception {
        return Account.read(context.getAssets().open("rules/" + name + ".srs"));
    }

    /**
     * Writes into the rules directory that Harness.serve created next to the site file.
     */
    private void serve(String name, String content) throws Exception {
        write(new File(site.getParentFile(), "rules/" + name + ".srs"), content);
    }

    private static List<Object> list(JSONArray array) throws Exception {
        List<Object> items = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) items.add(array.get(index));
        return items;
    }

    /**
     * Builds a fresh account each call, so a test can change it without affecting others.
     */
    private static JSONObject settings() throws Exception {
        return alice(1, 2).getJSONObject("accounts").getJSONObject("alice");
    }

    /**
     * Linear search by tag that fails the test instead of returning null when the tag is absent.
     */
    private static JSONObject outbound(JSONObject config, String tag) throws Exception {
        JSONArray outbounds = config.getJSONArray("outbounds");
        for (int index = 0; index < outbounds.length(); index++) {
            if (outbounds.getJSONObject(index).getString("tag").equals(tag)) return outbounds.getJSONObject(index);
        }
        throw new AssertionError("no outbound " + tag);
    }

    /**
     * Login fetches both rule sets; a second refreshRules right after it must keep the first copy
     * even though the served file changed.
     */
    @Test public void loginRefreshesRulesAtMostDaily() throws Exception {
        serve("geoip-cn", "SRS served geoip-cn rule set, first copy");
        serve("geosite-cn", "SRS served geosite-cn rule set, first copy");
        dashboard();
        settle("wawa-login");
        assertEquals("SRS served geoip-cn rule set, first copy", held("geoip-cn"));
        assertEquals("SRS served geosite-cn rule set, first copy", held("geosite-cn"));

        serve("geoip-cn", "SRS served geoip-cn rule set, second copy");
        Profile.refreshRules(context);
        assertEquals("SRS served geoip-cn rule set, first copy", held("geoip-cn"));
    }

    /**
     * One served file has the wrong leading bytes though its length is enough, the other starts
     * right but is cut short; both must be refused.
     */
    @Test public void badRuleFilesKeepTheOldOnes() throws Exception {
        serve("geoip-cn", "XYZ is no rule set, though it is long enough");
        serve("geosite-cn", "SRS cut short");
        Profile.refreshRules(context);
        assertEquals(bundled("geoip-cn"), held("geoip-cn"));
        assertEquals(bundled("geosite-cn"), held("geosite-cn"));
    }

    /**
     * The proxy list mixes an IPv4 host, an IPv4 CIDR, an IPv6 host, a wildcard, a leading-dot
     * name, a bare name and a blank entry.
     */
    @Test public void makeSortsProxyAndDirectPatterns() throws Exception {
        JSONObject settings = settings()
                .put("proxy", new JSONArray(Arrays.asList("192.0.2.1", "198.51.100.0/24", "2001:db8::1", "*.a.example", ".b.example", "c.example", " ")))
                .put("direct", new JSONArray(Arrays.asList("home.example", "192.0.2.9", "203.0.113.0/24", "2001:db8::9")));
        JSONObject config = Profile.make(context, settings, "", "local-dns");

        JSONObject dns = config.getJSONObject("dns");
        assertEquals("local-dns", dns.getJSONArray("servers").getJSONObject(0).getString("server"));
        JSONArray rules = config.getJSONObject("route").getJSONArray("rules");
        // Route rule 3 holds the direct suffixes after lan and local, and DNS rule 0 must use the
        // same list.
        List<Object> direct = list(rules.getJSONObject(3).getJSONArray("domain_suffix"));
        assertEquals(Arrays.asList("lan", "local", "home.example"), direct);
        assertEquals(direct, list(dns.getJSONArray("rules").getJSONObject(0).getJSONArray("domain_suffix")));
        assertEquals(Arrays.asList("192.0.2.1/32", "198.51.100.0/24", "2001:db8::1/128"),
                list(rules.getJSONObject(4).getJSONArray("ip_cidr")));
        List<Object> domains = Arrays.asList("a.example", "b.example", "c.example");
        // The leading "*." and "." are stripped to the same suffix form, and the blank entry is
        // dropped.
        assertEquals(domains, list(rules.getJSONObject(5).getJSONArray("domain_suffix")));
        assertTrue(rules.getJSONObject(6).has("ip_version"));
        JSONObject proxyDns = dns.getJSONArray("rules").getJSONObject(1);
        assertEquals(domains, list(proxyDns.getJSONArray("domain_suffix")));
        // Proxied domains are resolved through the dns-cn server.
        assertEquals("dns-cn", proxyDns.getString("server"));
        JSONArray ruleSets = config.getJSONObject("route").getJSONArray("rule_set");
        // The first rule set must point to a file that exists on disk.
        assertTrue(new File(ruleSets.getJSONObject(0).getString("path")).isFile());
    }

    @Test public void makeSelectsRoutesAndNeedsPins() throws Exception {
        // An empty route key selects both entries from nodes as node-1 and node-2, leaving the
        // manual node out; an empty obfs string adds no obfs block.
        JSONObject auto = Profile.make(context, settings(), "", "local-dns");
        assertEquals(Arrays.asList("node-1", "node-2"), list(outbound(auto, "proxy").getJSONArray("outbounds")));
        assertFalse(outbound(auto, "node-1").has("obfs"));
        // A host:port key picks just the matching manual node, tagged node-3, and a non-empty obfs
        // value becomes its password.
        JSONObject picked = Profile.make(context, settings().put("obfs", "mask"), "localhost:3", "local-dns");
        assertEquals(Arrays.asList("node-3"), list(outbound(picked, "proxy").getJSONArray("outbounds")));
        assertEquals("mask", outbound(picked, "node-3").getJSONObject("obfs").getString("password"));

        JSONObject unpinned = settings();
        unpinned.getJSONArray("nodes").getJSONObject(1).put("pin", "");
        // Each row holds settings, route key and expected message: a key that matches no node, and
        // an empty pin on a node that automatic selection would use.
        for (Object[] failing : new Object[][] {{settings(), "localhost:9", "所选线路已下线，请重新选择"},
                {unpinned, "", "线路缺少证书指纹"}}) {
            try {
                Profile.make(context, (JSONObject) failing[0], (String) failing[1], "local-dns");
                fail("made a profile with " + failing[1]);
            } catch (Exception problem) {
                assertEquals(failing[2], problem.getMessage());
            }
        }
    }
}
