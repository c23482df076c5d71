/*
 * Per-app traffic of one account, kept only on this device (private preferences, never uploaded).
 * It is the engine's ProcessTrafficMeter: open asks the system which app owns a flow, and the
 * flow's counter adds to that app's totals in memory. Totals reach storage on flushAsync, and at
 * most half a minute after the first unsaved bytes, so a killed process loses little. The service
 * hands it to PacketEngine.observeProcessUsage and flushes it when the tunnel stops.
 */
package com.evlebex.nativeandroid.usage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.system.OsConstants;

import com.evlebex.nativeandroid.domain.DiagnosticReceipt;
import com.evlebex.nativeandroid.engine.IpPacket;
import com.evlebex.nativeandroid.engine.ProcessTrafficMeter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ProcessUsageStore implements ProcessTrafficMeter {
    /** One writer for every account's store, so an old store's flush lands before a new one reads. */
    private static final ScheduledExecutorService WRITER = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "process-usage");
        thread.setDaemon(true);
        return thread;
    });
    private final ConnectivityManager connectivity;
    private final PackageManager packages;
    private final SharedPreferences stored;
    private final Map<Integer, String> names = new ConcurrentHashMap<>();
    /** Unsaved {upload, download} per app; guarded by this. */
    private Map<String, long[]> pending = new HashMap<>();
    private boolean scheduled;

    /** The preferences file is named by a digest of the account, so no address appears on disk. */
    public ProcessUsageStore(Context context, String accountEmailLower) {
        connectivity = context.getSystemService(ConnectivityManager.class);
        packages = context.getPackageManager();
        stored = context.getSharedPreferences("process-usage-"
                + DiagnosticReceipt.digest("account:" + accountEmailLower).substring(0, 24), Context.MODE_PRIVATE);
    }

    /**
     * Null when the owner cannot be told: before Android 10, or when the system refuses (only the
     * active VPN app may ask) or knows no owner.
     */
    @Override public Counter open(IpPacket packet) {
        if (Build.VERSION.SDK_INT < 29 || connectivity == null || packet.payload.length < 4
                || packet.protocol != OsConstants.IPPROTO_TCP && packet.protocol != OsConstants.IPPROTO_UDP) return null;
        int uid;
        try {
            uid = connectivity.getConnectionOwnerUid(packet.protocol,
                    new InetSocketAddress(InetAddress.getByAddress(packet.source), IpPacket.u16(packet.payload, 0)),
                    new InetSocketAddress(InetAddress.getByAddress(packet.destination), IpPacket.u16(packet.payload, 2)));
        } catch (Exception refused) {
            return null;
        }
        if (uid < 0) return null;
        String app = names.computeIfAbsent(uid, this::name);
        return (upload, download) -> add(app, upload, download);
    }

    /** The package name, or the shared user's name for apps sharing one uid. */
    private String name(int uid) {
        String name = packages.getNameForUid(uid);
        return name == null ? "uid:" + uid : name;
    }

    private synchronized void add(String app, long upload, long download) {
        if (upload <= 0 && download <= 0) return;
        long[] total = pending.computeIfAbsent(app, key -> new long[2]);
        total[0] += Math.max(0, upload);
        total[1] += Math.max(0, download);
        if (!scheduled) {
            scheduled = true;
            WRITER.schedule(this::flush, 30, TimeUnit.SECONDS);
        }
    }

    public void flushAsync() { WRITER.execute(this::flush); }

    /** Adds the unsaved bytes to the stored totals ("upload,download" per app). */
    void flush() {
        Map<String, long[]> batch;
        synchronized (this) {
            batch = pending;
            pending = new HashMap<>();
            scheduled = false;
        }
        if (batch.isEmpty()) return;
        // Two stores of one account (signed out and back in) share the file: read-add-write as one.
        synchronized (WRITER) {
            SharedPreferences.Editor edit = stored.edit();
            for (Map.Entry<String, long[]> entry : batch.entrySet()) {
                long[] total = usage(stored, entry.getKey());
                edit.putString(entry.getKey(), (total[0] + entry.getValue()[0]) + "," + (total[1] + entry.getValue()[1]));
            }
            edit.commit();
        }
    }

    /** Stored plus unsaved {upload, download} of one app; nothing on screen reads it yet. */
    synchronized long[] usage(String app) {
        long[] total = usage(stored, app), unsaved = pending.getOrDefault(app, new long[2]);
        return new long[] {total[0] + unsaved[0], total[1] + unsaved[1]};
    }

    private static long[] usage(SharedPreferences stored, String app) {
        try {
            String[] parts = stored.getString(app, "0,0").split(",");
            return new long[] {Long.parseLong(parts[0]), Long.parseLong(parts[1])};
        } catch (RuntimeException damaged) {
            return new long[2];
        }
    }
}
