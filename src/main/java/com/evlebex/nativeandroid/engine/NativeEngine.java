/*
 * Connection state shared by the UI store and the VPN service: the phase, the node the tunnel
 * carries, whether recovery waits for a manual resume, the system's always-on and lockdown flags,
 * and a short event log for diagnostic reports. Either side may report from any thread; every
 * change reaches the one listener after the lock is released.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.ConnectionPolicy;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.regex.Pattern;

public final class NativeEngine {
    public enum Event {
        APP_READY, SESSION_RESTORED, SESSION_CLEARED, CATALOGUE_UPDATED, ENGINE_UNAVAILABLE,
        STARTING, CONNECTING, CONNECTED, NETWORK_CHANGED, RECOVERING, RECOVERED, STOPPING, STOPPED,
        FAILED, PERMISSION_REVOKED
    }

    /**
     * The report goes into a diagnostic capture limited to 4000 characters with its header and the
     * protocol summary, so at most 24 lines of at most 96 characters are kept.
     */
    private static final int KEEP = 24, DETAIL = 48;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC);
    /**
     * What DiagnosticReceipt.capture refuses, plus e-mail and long runs with a digit (uuids, keys);
     * failure codes such as PHYSICAL_NETWORK_LOST have none and stay readable.
     */
    private static final Pattern SECRET = Pattern.compile("\\b[a-z][a-z0-9+.-]*://\\S*"
            + "|\\b(?:password|passwd|authorization|cookie|privatekey|private_key|token|pbk|auth|sid|uuid|key)\\s*[:=]\\s*(?:(?:bearer|basic)\\s+)?\\S*"
            + "|\\S+@\\S+|(?<![A-Za-z0-9+/_=-])(?=[A-Za-z+/_=-]*[0-9])[A-Za-z0-9+/_=-]{16,}",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern REFUSED = Pattern.compile("\\b(?:https?|vless|hy2|hysteria2)://|"
            + "\\b(?:password|authorization|cookie|privatekey|token|pbk)\\s*[:=]", Pattern.CASE_INSENSITIVE);

    private final ArrayDeque<String> log = new ArrayDeque<>();
    private long events;
    private ConnectionPolicy.Phase phase = ConnectionPolicy.Phase.DISCONNECTED;
    private String activeId;
    private boolean manualResume, alwaysOn, lockdown;
    private volatile Runnable listener;

    public void listener(Runnable next) { listener = next; }

    public synchronized ConnectionPolicy.Phase phase() { return phase; }
    /** The node the tunnel carries; kept through PREPARING while a switch is prepared. */
    public synchronized String activeId() { return activeId; }
    public synchronized boolean manualResumeRequired() { return manualResume; }
    public synchronized boolean systemAlwaysOn() { return alwaysOn; }
    public synchronized boolean systemLockdown() { return lockdown; }

    public void record(Event event) { record(event, null); }
    /** detail is free text (a failure code, say); it is redacted and cut before it is kept. */
    public void record(Event event, String detail) {
        synchronized (this) { append(event, detail); }
        changed();
    }

    public void state(ConnectionPolicy.Phase next, String active, Event event) { state(next, active, event, null); }
    /** Leaving RECOVERING also ends any wait for a manual resume. */
    public void state(ConnectionPolicy.Phase next, String active, Event event, String detail) {
        synchronized (this) {
            phase = next;
            activeId = active;
            if (next != ConnectionPolicy.Phase.RECOVERING) manualResume = false;
            append(event, detail);
        }
        changed();
    }

    /** Set by the service while RECOVERING when the policy or the candidates are exhausted. */
    public void manualResumeRequired(boolean required) {
        synchronized (this) { manualResume = required && phase == ConnectionPolicy.Phase.RECOVERING; }
        changed();
    }

    /** The service's reading of VpnService.isAlwaysOn() and isLockdownEnabled(). */
    public void systemVpn(boolean alwaysOn, boolean lockdown) {
        synchronized (this) { this.alwaysOn = alwaysOn; this.lockdown = lockdown; }
        changed();
    }

    /** A bounded, redacted text for DiagnosticReceipt.capture: the state, then the newest events. */
    public synchronized String report() {
        StringBuilder text = new StringBuilder("engine ").append(phase)
                .append(" node ").append(activeId == null ? "-" : shortId(activeId))
                .append(manualResume ? " manual-resume" : "")
                .append(alwaysOn ? " always-on" : "").append(lockdown ? " lockdown" : "")
                .append("\nevents ").append(log.size()).append(" of ").append(events).append(" (UTC)");
        for (String line : log) text.append('\n').append(line);
        return text.toString();
    }

    private void append(Event event, String detail) {
        events++;
        String line = TIME.format(java.time.Instant.now()) + ' ' + event + ' ' + phase
                + (activeId == null ? "" : " " + shortId(activeId))
                + (detail == null || detail.isBlank() ? "" : " " + redact(detail, DETAIL));
        log.addLast(line);
        if (log.size() > KEEP) log.removeFirst();
    }

    /**
     * Links, key=value secrets, e-mail and long key-like runs go first; the cut and the single-line
     * form follow, and whatever capture would still refuse is dropped whole.
     */
    private static String redact(String value, int limit) {
        String text = SECRET.matcher(value).replaceAll("[redacted]").replaceAll("\\s+", " ").trim();
        if (text.length() > limit) text = text.substring(0, limit);
        return REFUSED.matcher(text).find() ? "[redacted]" : text;
    }

    /** Node ids are digests; a prefix is enough to tell them apart in one report. */
    private static String shortId(String id) {
        return id.matches("[A-Za-z0-9_-]{1,64}") ? id.substring(0, Math.min(9, id.length())) : "other";
    }

    private void changed() {
        Runnable current = listener;
        if (current != null) current.run();
    }
}
