/*
 * Exercises the route picker and the Tunnel service against loopback sockets: the first route's
 * port has a listening server, while the second route's port was bound and closed again, so
 * nothing answers there. To start, accelerate presses the button, feeds back the VPN consent and
 * builds Tunnel from the intent Home sent, because the test has to create and command the service
 * itself. The shadowed VPN builder records the settings and the established descriptor, which the
 * tests check, while state and delays are read from Tunnel's static fields and tick advances the
 * main looper clock so Home refreshes its screen.
 */
package wang.wawajiasu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import host.ShadowVpnBuilder;

/** Jobs 4, 5 and 6: the route picker, start and stop acceleration. */
public class TunnelTest extends Harness {
    private final Context context = RuntimeEnvironment.getApplication();
    /** The first route's server, which listens; the second route's port has nothing behind it. */
    private ServerSocket node;
    private int silent;

    @Before public void network() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        node = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Closing the socket at once frees the port, so the delay probe to the second route gets
        // no answer and should end as a timeout.
        try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            silent = closed.getLocalPort();
        }
        write(site, alice(node.getLocalPort(), silent).toString());
        // The device's network, whose DNS server Profile.dns hands to the profile.
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        LinkProperties links = new LinkProperties();
        links.addDnsServer(InetAddress.getLoopbackAddress());
        shadowOf(manager).setLinkProperties(network, links);
    }

    @After public void closeNode() throws Exception {
        node.close();
    }

    /**
     * Moves the main looper clock forward and runs whatever Home posted for that span.
     */
    private static void tick(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** Presses start, grants the VPN consent, and starts Tunnel from the intent that Home sent. */
    private ServiceController<Tunnel> accelerate(Home home) {
        click(home, "开始加速");
        // Answers the consent activity that Home started for a result with RESULT_OK.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        tick(650);
        assertNotNull(find(home, "连接中…"));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand delivers the start action, which shows the foreground notification and
        // launches the wawa-tunnel thread.
        return Robolectric.buildService(Tunnel.class, start).create().startCommand(0, 1);
    }

    @Test public void pickerGroupsFoldsAndSelects() throws Exception {
        Home home = dashboard();
        click(home, "当前线路");
        assertNotNull(find(home, "香港中转"));
        assertNotNull(find(home, "新加坡中转"));
        assertNotNull(find(home, "香港 01"));
        // Tapping a group header folds it, hiding its node.
        click(home, "香港直出");
        assertNull(find(home, "香港 01"));
        click(home, "香港→上海 02");
        assertNotNull(find(home, "账号有效期至  2030-12-31"));
        assertNotNull(find(home, "香港→上海 02"));
        // Picking a route stores its host and port as the route key.
        assertEquals("localhost:" + silent, home.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("route", null));

        click(home, "当前线路");
        assertNull(find(home, "香港 01"));
        click(home, "自动选线");
        assertNotNull(find(home, "自动选线"));
        assertEquals("", home.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("route", null));
    }

    @Test public void startShowsStateClockAndDelays() throws Exception {
        Home home = dashboard();
        ServiceController<Tunnel> service = accelerate(home);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // connect runs on its own thread, so until idles the looper and polls the static state.
        until(() -> Tunnel.state.equals("on"));
        // After 1300 ms the clock must read at least one second.
        tick(1300);
        assertNotNull(find(home, "停止加速"));
        assertNotNull(find(home, "已连接  ·  00:00:0[1-9]"));
        // The address and MTU come from the profile's tun inbound; the route covers all IPv4, and
        // the app itself is excluded.
        assertTrue(ShadowVpnBuilder.settings.containsAll(List.of(
                "address 172.19.0.1/30", "route 0.0.0.0/0", "disallowed wang.wawajiasu.android")));

        // One delay arrives per route, three in all, each stored only while the run that started
        // it is still current.
        until(() -> Tunnel.delays.size() == 3);
        click(home, "当前线路");
        assertNotNull(find(home, Tunnel.delays.get("node-1") + " ms"));
        // The listening node gives a positive delay in ms, while the silent one is stored negative
        // and shown as the timeout text.
        assertTrue(Tunnel.delays.get("node-1") > 0);
        assertNotNull(find(home, "超时"));
        click(home, "香港→上海 02");
        // While the tunnel is on, choosing another route is refused with a toast.
        assertEquals("停止加速后可切换线路", ShadowToast.getTextOfLatestToast());
    }

    @Test public void stopEndsTunnelByButtonOrLogout() throws Exception {
        Home home = dashboard();
        ServiceController<Tunnel> service = accelerate(home);
        until(() -> Tunnel.state.equals("on"));
        tick(700);
        click(home, "停止加速");
        // Feeds the stop intent Home sent into the same service; stop releases synchronously, so
        // state, delays and descriptor can be checked at once.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertEquals("off", Tunnel.state);
        assertTrue(Tunnel.delays.isEmpty());
        assertFalse(ShadowVpnBuilder.established.getFileDescriptor().valid());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        tick(650);
        assertNotNull(find(home, "开始加速"));

        ServiceController<Tunnel> again = accelerate(home);
        until(() -> Tunnel.state.equals("on"));
        // Logout stops the service with stopService, which is only recorded here, so destroy runs
        // onDestroy to carry out the stop.
        click(home, "更多选项");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(Tunnel.class.getName(), stopped.getComponent().getClassName());
        again.destroy();
        assertEquals("off", Tunnel.state);
        assertFalse(ShadowVpnBuilder.established.getFileDescriptor().valid());
    }

    @Test public void goneRouteEndsOff() throws Exception {
        Home home = dashboard();
        // The stored key matches no node, so Profile.make throws in connect, the catch keeps its
        // message and the service stops itself.
        home.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putString("route", "gone.example:443").commit();
        ServiceController<Tunnel> service = accelerate(home);
        until(() -> Tunnel.state.equals("off"));
        tick(700);
        assertNotNull(find(home, "所选线路已下线，请重新选择"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
