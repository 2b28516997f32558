package wang.wawajiasu.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import box.Core;

/**
 * The VPN service behind start and stop acceleration. Home starts it with the action "start" and
 * stops it with "stop" or stopService, and reads the static fields below. The config comes from
 * Profile.make, the TUN from VpnService.Builder, and the core runs on both off the main thread.
 */
public final class Tunnel extends VpnService {
    /** "off", "starting" or "on". */
    static volatile String state = "off";
    /** Why the last start failed; Home shows it while the state is "off". */
    static volatile String message = "";
    /** SystemClock.elapsedRealtime when the state became "on". */
    static volatile long startedAt;
    /** Keyed by Profile.label of the route's index; milliseconds, negative for a timeout. */
    static final Map<String, Integer> delays = new ConcurrentHashMap<>();

    private ParcelFileDescriptor tun;
    private Core core;
    /**
     * Counts starts and stops, so a worker whose start was stopped meanwhile closes what it
     * opened instead of keeping it.
     */
    private int run;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? "" : intent.getAction();
        if ("start".equals(action)) start();
        else if ("stop".equals(action)) stop();
        return START_NOT_STICKY;
    }

    @Override public void onRevoke() {
        stop();
    }

    @Override public void onDestroy() {
        stop();
        super.onDestroy();
    }

    /** Closes what a previous start opened and invalidates its worker. */
    private synchronized void release() {
        run++;
        if (core != null) core.close();
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException ignored) {
            }
        }
        core = null;
        tun = null;
        delays.clear();
    }

    private synchronized void start() {
        // startForegroundService requires the notification at once.
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("tunnel", "加速状态", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "tunnel").setSmallIcon(R.drawable.bolt)
                .setContentTitle("哇哇加速器").setContentText("加速中").build());
        release();
        state = "starting";
        int current = run;
        new Thread(() -> connect(current), "wawa-tunnel").start();
    }

    private synchronized void stop() {
        release();
        state = "off";
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void connect(int current) {
        JSONObject session = Account.session;
        ParcelFileDescriptor opened = null;
        Core started = null;
        try {
            JSONObject config = Profile.make(this, session,
                    getSharedPreferences("ui", MODE_PRIVATE).getString("route", ""), Profile.dns(this));
            // The TUN takes the addresses and MTU of the profile's tun inbound, and the app's own
            // connections bypass it.
            JSONObject inbound = config.getJSONArray("inbounds").getJSONObject(0);
            Builder builder = new Builder().setSession("哇哇加速器").setMtu(inbound.getInt("mtu"))
                    .addRoute("0.0.0.0", 0).addDisallowedApplication(getPackageName());
            JSONArray addresses = inbound.getJSONArray("address");
            for (int index = 0; index < addresses.length(); index++) {
                String[] parts = addresses.getString(index).split("/");
                builder.addAddress(parts[0], Integer.parseInt(parts[1]));
            }
            opened = builder.establish();
            // establish returns null when the VPN consent is missing or was revoked.
            if (opened == null) throw new IOException("需要允许 VPN 连接才能开始加速");
            started = Core.start(config.toString(), opened.getFd());
            synchronized (this) {
                if (run != current) return;
                tun = opened;
                core = started;
                opened = null;
                startedAt = SystemClock.elapsedRealtime();
                state = "on";
            }
            JSONArray routes = Account.routes(session);
            for (int index = 0; index < routes.length(); index++) {
                String label = Profile.label(index);
                int delay = started.delay(label);
                synchronized (this) {
                    if (run != current) return;
                    delays.put(label, delay);
                }
            }
        } catch (Exception problem) {
            synchronized (this) {
                if (run != current) return;
                message = problem.getMessage() == null ? "加速启动失败，请重试" : problem.getMessage();
                stop();
            }
        } finally {
            // opened is still set only when the service did not take it over; then started is closed too.
            if (opened != null) {
                if (started != null) started.close();
                try {
                    opened.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
