/*
 * Holds the signed-in account's catalogue, node selection, latency results and remembered VPN
 * request for the phone and TV screens, and turns their actions into background work and service
 * intents. Account, catalogue and VPN-preparation jobs go one at a time through run(), which sets
 * busy, executes on a single worker thread and posts the outcome back to the main looper. Each
 * asynchronous result carries the sessionEpoch it started under; logout and session expiry
 * increment it, so late results from an older session are dropped. A catalogue is written to the
 * vault before it is applied in memory, and the VPN service is driven only by intents.
 */
package com.evlebex.nativeandroid;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

import com.evlebex.nativeandroid.data.ControlAPI;
import com.evlebex.nativeandroid.data.DiagnosticJournal;
import com.evlebex.nativeandroid.data.DirectNodeProbe;
import com.evlebex.nativeandroid.data.GeoRepository;
import com.evlebex.nativeandroid.data.SecureVault;
import com.evlebex.nativeandroid.data.Usage;
import com.evlebex.nativeandroid.data.VpnPlan;
import com.evlebex.nativeandroid.domain.CatalogueContinuity;
import com.evlebex.nativeandroid.domain.ConnectionPolicy;
import com.evlebex.nativeandroid.domain.ConnectionPolicy.Mode;
import com.evlebex.nativeandroid.domain.DiagnosticOperations;
import com.evlebex.nativeandroid.domain.DiagnosticReceipt;
import com.evlebex.nativeandroid.domain.Node;
import com.evlebex.nativeandroid.engine.NativeEngine;
import com.evlebex.nativeandroid.engine.ProtocolCapabilities;
import com.evlebex.nativeandroid.engine.ProxyFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/** Account, durable catalogue and connection state shared by phone and television UI. */
public final class GuardStore {
    /**
     * Preference flag meaning a VPN connection was requested; it is stored with the boot count and
     * process id so restoreVpnOnForeground can tell a restart within the same boot from a reboot.
     */
    private static final String VPN_REQUESTED = "vpn-connection-requested";

    /**
     * Only one listener is held at a time; GuardStore's own callbacks reach it on the main thread
     * because background results are posted to the main handler first.
     */
    public interface Listener {
        void changed();
        void notice(String message);
        void error(String message);
        void requestVpnPermission();
    }

    public final ConnectionPolicy policy = new ConnectionPolicy();
    public final NativeEngine engine;
    /**
     * While busy is true every further run() call returns without doing anything; restoring stays
     * true until restore() has finished reading the stored snapshot, and login from the TV path is
     * refused meanwhile.
     */
    public boolean busy, restoring = true, measuringAll;
    /**
     * Wall-clock millis of the last applied catalogue, 0 when there is none; syncIfDue compares it
     * with refreshMinutes.
     */
    public volatile long lastSync;
    /**
     * Elapsed-realtime instant before which syncIfDue will not start a sync; set one minute ahead
     * after a transient sync failure.
     */
    private long nextAutomaticRefresh;
    /**
     * Kept to 60, 360 or 1440; both the constructor and setRefresh reject other values.
     */
    public int refreshMinutes = 60;
    public GeoRepository.Receipt geo;
    public Usage usage;
    public String usageError;
    public Mode mode = Mode.RULES;
    public JSONObject bootstrap;
    public List<Node> nodes = List.of();
    public Node selected;
    /**
     * Persisted under "favorites" on every toggle; the probe sets and latency map are memory only
     * and are cleared on logout or expiry.
     */
    public final Set<String> favorites = new HashSet<>();
    public final Set<String> probing = new HashSet<>();
    public final Set<String> failedProbes = new HashSet<>();
    /**
     * After applySample a node id is in latencies or failedProbes, never both.
     */
    public final Map<String, Double> latencies = new HashMap<>();

    /**
     * In preview mode run(), connect, sendService and the probes do nothing, and a separate
     * preferences file is used.
     */
    private final boolean offlinePreview;
    private final Context context;
    private final SecureVault vault;
    private final ControlAPI api;
    public final GeoRepository geoRepository;
    private final DirectNodeProbe directProbe;
    public final SharedPreferences preferences;
    /**
     * At most three probes run at once; measure refuses a fourth and measureAll submits in batches
     * of three.
     */
    private final ExecutorService probePool = Executors.newFixedThreadPool(3);
    /**
     * A single thread, so run() jobs execute strictly in order; measureAll also occupies this
     * thread while it waits for its batches, so account jobs queue behind it.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Posted by scheduleRefresh; it runs an automatic sync, which shows no success notice.
     */
    private final Runnable refreshTask = () -> sync(true);
    private final Runnable pendingCatalogueTask = this::resumePendingCatalogue;
    private boolean restored;
    /**
     * True once a session exists but its catalogue has not been loaded yet; resumePendingCatalogue
     * keeps retrying only while it holds.
     */
    public boolean accountCataloguePending;
    private volatile long sessionEpoch;
    /**
     * The catalogue most recently written to the vault for the current epoch; once set,
     * applyCatalogue ignores any other instance, so an older fetch that finishes late cannot
     * overwrite newer data.
     */
    private volatile ControlAPI.Catalogue publishedCatalogue;
    private Listener listener;

    public GuardStore(Context context) { this(context, false); }
    public GuardStore(Context context, boolean offlinePreview) {
        this.offlinePreview = offlinePreview;
        this.context = context.getApplicationContext();
        engine = new NativeEngine();
        // The engine may report from any thread, so the change is posted to keep listener calls on
        // the main thread.
        engine.listener(() -> main.post(this::changed));
        preferences = context.getSharedPreferences(offlinePreview ? "guard-preview" : "guard", Context.MODE_PRIVATE);
        vault = new SecureVault(context);
        api = new ControlAPI(vault);
        geoRepository = new GeoRepository(context);
        directProbe = new DirectNodeProbe(context);
        Object storedReconnect = preferences.getAll().get("reconnect");
        // parseStored normalises the stored value; when the normalised name differs from what was
        // stored, the preference is rewritten with it.
        policy.reconnect = ConnectionPolicy.parseStored(storedReconnect);
        if (storedReconnect != null && !policy.reconnect.name().equals(storedReconnect)) {
            preferences.edit().putString("reconnect", policy.reconnect.name()).apply();
        }
        // Any stored value under this key is dropped on every construction; nothing in this class
        // reads it.
        preferences.edit().remove("network-lock").apply();
        refreshMinutes = preferences.getInt("refresh-minutes", 60);
        // A stored value such as 30 falls back to 60.
        if (!List.of(60, 360, 1440).contains(refreshMinutes)) refreshMinutes = 60;
        // An unknown or null name makes valueOf throw, and the catch leaves mode at RULES.
        try { mode = Mode.valueOf(preferences.getString("mode", Mode.RULES.name())); }
        catch (RuntimeException ignored) {}
        favorites.addAll(preferences.getStringSet("favorites", Set.of()));
        engine.record(NativeEngine.Event.APP_READY);
    }

    public void attach(Listener next) { listener = next; }
    /**
     * Clears only if the caller is still the attached listener, so an old screen detaching after a
     * new one attached leaves the new one in place.
     */
    public void detach(Listener previous) { if (listener == previous) listener = null; }
    public boolean attached(Listener owner) { return listener == owner; }
    private void changed() { if (listener != null) listener.changed(); }
    public void notice(String message) { if (listener != null) listener.notice(message); }
    public void error(String message) { if (listener != null) listener.error(message); }
    /**
     * For callers off the main thread: the error is posted before it reaches the listener.
     */
    public void runtimeError(String message) { main.post(() -> error(message)); }

    private interface Job<T> { T run() throws Exception; }
    /**
     * Runs the job on the worker and delivers success or failure on the main thread, clearing busy
     * and calling changed() around it; when sessionEpoch has moved since the call, the outcome is
     * dropped without invoking either consumer.
     */
    private <T> void run(Job<T> job, Consumer<T> success, Consumer<Exception> failure) {
        if (offlinePreview) {
            notice("界面预览，不执行账户或 VPN 操作。");
            return;
        }
        if (busy) return;
        busy = true;
        changed();
        long epoch = sessionEpoch;
        work.execute(() -> {
            try {
                T result = job.run();
                main.post(() -> {
                    if (epoch != sessionEpoch) return;
                    busy = false;
                    success.accept(result);
                    changed();
                });
            } catch (Exception exception) {
                main.post(() -> {
                    if (epoch != sessionEpoch) return;
                    busy = false;
                    failure.accept(exception);
                    changed();
                });
            }
        });
    }

    /**
     * A CancellationException is silent: it comes from vault updates aborted because the session
     * or stored plan changed underneath them.
     */
    private void failure(Exception exception) {
        if (exception instanceof CancellationException) return;
        // An expired session wipes account state as logout does, without a server call: the epoch
        // is bumped so in-flight jobs and probes are discarded, the API session is invalidated,
        // and a running VPN is stopped with the logout action.
        if (exception instanceof ControlAPI.ApiFailure apiFailure
                && apiFailure.code.equals("SESSION_EXPIRED")) {
            rememberVpnRequest(false);
            accountCataloguePending = false;
            main.removeCallbacks(pendingCatalogueTask);
            bootstrap = null;
            diagnosticDraft = null;
            diagnosticReceipt = null;
            nodes = List.of();
            selected = null;
            usage = null;
            usageError = null;
            lastSync = 0;
            sessionEpoch++;
            publishedCatalogue = null;
            this.api.invalidate();
            main.removeCallbacks(refreshTask);
            probing.clear();
            latencies.clear();
            failedProbes.clear();
            measuringAll = false;
            if (engine.phase() != ConnectionPolicy.Phase.DISCONNECTED) {
                sendService("com.evlebex.nativeandroid.STOP_LOGOUT");
            }
        }
        error(message(exception));
    }

    /**
     * Maps an exception to user text: ApiFailure by code, with unknown codes shown inside a
     * generic message, GeneralSecurityException by whether its message is ENTRANCE_UNAVAILABLE,
     * parse and argument errors as incomplete data, everything else as a network problem.
     */
    public static String message(Exception exception) {
        if (exception instanceof ControlAPI.ApiFailure apiFailure) return switch (apiFailure.code) {
            case "INVALID_CREDENTIALS" -> "邮箱或密码不正确。";
            case "SESSION_EXPIRED" -> "登录已失效，请重新登录。";
            case "LOGIN_RATE_LIMITED" -> "登录尝试次数过多，请稍后再试。";
            default -> "服务暂不可用（" + apiFailure.code + "）。";
        };
        if (exception instanceof GeneralSecurityException) {
            if ("ENTRANCE_UNAVAILABLE".equals(exception.getMessage())) {
                return "当前没有可用的服务入口，请检查网络后重试。";
            }
            return "无法确认服务入口的身份，请检查网络或稍后重试。";
        }
        if (exception instanceof JSONException || exception instanceof IllegalArgumentException) {
            return "服务资料不完整，请重新同步。";
        }
        return "暂时无法完成请求，请检查网络后重试。";
    }

    /**
     * Fetches the catalogue, then inside vault.update rewrites the stored VPN plan and the
     * snapshot, and after that records the catalogue as published for the epoch captured at the
     * start.
     */
    private ControlAPI.Catalogue fetchCatalogue() throws Exception {
        long epoch = sessionEpoch;
        // The plan is read before the network call so the update below can tell whether anything
        // rewrote it in between.
        String baseline = vault.read("vpn-plan");
        ControlAPI.Catalogue catalogue = api.catalogue();
        var refreshed = vault.update("vpn-plan", existing -> {
            // If the session ended, the epoch moved or the plan changed since the baseline read
            // (for example prepareConnection wrote a new one), the write is abandoned with
            // CancellationException, which failure() ignores.
            if (epoch != sessionEpoch || !api.hasSession()
                    || !Objects.equals(existing, baseline)) throw new CancellationException();
            String updated = VpnPlan.refresh(existing, catalogue.profile(), catalogue.nodes());
            vault.write("snapshot", new JSONObject()
                    .put("bootstrap", catalogue.bootstrap())
                    .put("profile", catalogue.profile())
                    .put("savedAt", System.currentTimeMillis()).toString());
            return updated;
        }, () -> cataloguePublished(catalogue, epoch));
        // A running or recovering tunnel is told to reload when the plan was rewritten; the intent
        // is posted because sendService must run on the main thread.
        if (refreshed != null && (engine.phase() == ConnectionPolicy.Phase.CONNECTED
                || engine.phase() == ConnectionPolicy.Phase.RECOVERING)) {
            main.post(() -> sendService("com.evlebex.nativeandroid.UPDATE"));
        }
        return catalogue;
    }

    private void applyCatalogue(ControlAPI.Catalogue catalogue) {
        // Only the published catalogue may be applied once one exists; restore() applies the
        // snapshot before anything is published.
        if (publishedCatalogue != null && publishedCatalogue != catalogue) return;
        accountCataloguePending = false;
        main.removeCallbacks(pendingCatalogueTask);
        bootstrap = catalogue.bootstrap();
        nodes = catalogue.nodes();
        Node previous = selected;
        // Without a current selection, the id stored in preferences is used as the fallback
        // target.
        String selectedId = previous == null ? preferences.getString("selected", "") : previous.id;
        // CatalogueContinuity decides first; failing that, the stored id is looked up among
        // non-notice nodes, then the first non-notice node is taken. With stored id "a" and nodes
        // [notice, b, a] the result is a; with stored id "z" it is b; with only notice nodes it is
        // null.
        selected = CatalogueContinuity.selection(previous, nodes);
        if (selected == null) {
            selected = nodes.stream().filter(node -> !node.notice()).filter(node -> node.id.equals(selectedId))
                    .findFirst().orElseGet(() -> nodes.stream().filter(node -> !node.notice()).findFirst().orElse(null));
        }
        if (selected != null) {
            preferences.edit().putString("selected", selected.id).apply();
        }
        // Set to now here; restore() and catalogueFromService then overwrite it with the saved
        // time.
        lastSync = System.currentTimeMillis();
        engine.record(NativeEngine.Event.CATALOGUE_UPDATED);
        scheduleRefresh();
    }

    /** Restores the session from the locally stored snapshot, then continues with a catalogue sync. */
    public void restore() {
        // Runs once per instance even if several screens call it.
        if (restored) return;
        restored = true;
        run(() -> {
            // Without a session, stored session data is cleared and null is returned, which leaves
            // the app signed out with no pending catalogue.
            if (!api.hasSession()) {
                vault.clearSession(null);
                return null;
            }
            String text = vault.read("snapshot");
            // A missing snapshot with a live session still counts as signed in: the empty object
            // leaves bootstrap null, so the catalogue is loaded from the network below.
            if (text == null) return new JSONObject();
            try { return new JSONObject(text); }
            catch (JSONException exception) {
                // A damaged snapshot is treated as empty.
                return new JSONObject();
            }
        }, stored -> {
            restoring = false;
            if (stored != null) {
                try {
                    if (stored.has("bootstrap") && stored.has("profile")) {
                        JSONObject storedBootstrap = stored.getJSONObject("bootstrap");
                        List<Node> storedNodes = ControlAPI.parseNodes(stored.getJSONObject("profile"));
                        applyCatalogue(new ControlAPI.Catalogue(
                                storedBootstrap, stored.getJSONObject("profile"), storedNodes));
                        // Uses the snapshot's own save time so syncIfDue judges how old the stored
                        // data really is.
                        lastSync = stored.getLong("savedAt");
                        engine.record(NativeEngine.Event.SESSION_RESTORED);
                    }
                } catch (Exception exception) {
                    bootstrap = null;
                    diagnosticDraft = null;
                    diagnosticReceipt = null;
                    nodes = List.of();
                    selected = null;
                    error("正在重新同步账户资料。");
                }
            }
            // Signed in but without a usable catalogue means the catalogue still has to be
            // fetched.
            accountCataloguePending = stored != null && bootstrap == null;
            // Posted so this success callback and the changed() that run() calls after it finish
            // first; a restored catalogue is then refreshed, a missing one is loaded.
            main.post(() -> {
                if (stored != null && bootstrap == null) {
                    resumePendingCatalogue();
                } else if (stored != null) {
                    sync();
                }
            });
        }, exception -> {
            restoring = false;
            error("安全存储无法读取，请重新登录。");
        });
        // Queued on the same single worker, so it runs after the restore job; any failure is
        // ignored.
        work.execute(() -> {
            try { vault.write("guard-latch", null); } catch (Exception ignored) {}
        });
    }

    public void login(String email, String password) { login(email, password, null); }

    public void login(String email, String password, Consumer<String> result) {
        // A non-null result means a remote (TV) login request, which is refused while the TV is
        // busy, restoring or already signed in, and answered through the consumer instead of an
        // error.
        if (result != null && (busy || restoring || bootstrap != null || accountCataloguePending)) {
            result.accept("电视当前无法开始登录，请查看电视。");
            return;
        }
        String account = email.trim();
        if (!account.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+") || password.isEmpty()) {
            if (result == null) error("请填写登录邮箱和密码。"); else result.accept("请填写登录邮箱和密码。");
            return;
        }
        loginAndLoad(email, password, result);
    }

    /**
     * Called directly on the caller's thread, outside run(), so it neither sets nor checks busy.
     */
    public JSONObject requestTvPairing(JSONObject request, BooleanSupplier cancelled) throws Exception {
        return api.requestTvPairing(request, cancelled);
    }

    public void finishTvPairing() {
        accountCataloguePending = true;
        resumePendingCatalogue();
    }

    private void loginAndLoad(String email, String password, Consumer<String> reply) {
        // A session already exists; only the catalogue still has to be loaded.
        if (accountCataloguePending) {
            resumePendingCatalogue();
            return;
        }
        run(() -> {
            api.login(email.trim(), password);
            return true;
        }, success -> {
            accountCataloguePending = true;
            if (reply != null) reply.accept(null);
            resumePendingCatalogue();
        }, exception -> {
            // Local login failures go through failure(), which may wipe an expired session; remote
            // ones are only reported back as text.
            if (reply == null) failure(exception);
            else reply.accept(message(exception));
        });
    }

    /** Continues only the catalogue leg of a successful login. */
    public void resumePendingCatalogue() {
        if (!accountCataloguePending) return;
        main.removeCallbacks(pendingCatalogueTask);
        // Another job holds the worker; the attempt is retried in 15 seconds instead of being
        // dropped by run().
        if (busy) {
            main.postDelayed(pendingCatalogueTask, 15_000);
            return;
        }
        run(() -> {
            if (!api.hasSession()) throw new ControlAPI.ApiFailure("SESSION_EXPIRED");
            return api.retryTransient(this::fetchCatalogue);
        }, this::applyCatalogue, exception -> {
            // Transient errors keep the pending flag and retry every 15 seconds; any other error
            // ends the pending state and is reported.
            if (ControlAPI.isTransient(exception)) {
                notice("已登录，正在自动同步线路。");
                main.postDelayed(pendingCatalogueTask, 15_000);
            } else {
                accountCataloguePending = false;
                failure(exception);
            }
        });
    }

    private void scheduleRefresh() {
        main.removeCallbacks(refreshTask);
        if (offlinePreview || bootstrap == null) return;
        // 60 minutes schedules after 3,600,000 ms; 1440 minutes after 86,400,000 ms.
        main.postDelayed(refreshTask, refreshMinutes * 60_000L);
    }

    public void sync() { sync(false); }

    private void sync(boolean automatic) {
        if (bootstrap == null) return;
        // run() would drop the request, so the automatic refresh is rescheduled a minute later.
        if (busy) {
            // Other work is running; try again in one minute.
            main.removeCallbacks(refreshTask);
            main.postDelayed(refreshTask, 60_000);
            return;
        }
        run(() -> api.retryTransient(this::fetchCatalogue),
                catalogue -> {
                    applyCatalogue(catalogue);
                    if (!automatic) {
                        notice("订阅线路已更新");
                    }
                },
                exception -> {
                    if (ControlAPI.isTransient(exception)) {
                        // Keeps syncIfDue from retrying for one minute; a manual sync also gets a
                        // notice that the saved nodes stay in use.
                        nextAutomaticRefresh = SystemClock.elapsedRealtime() + 60_000;
                        if (!automatic) {
                            notice("线路暂未更新，继续使用已保存的线路。");
                        }
                    } else {
                        failure(exception);
                    }
                    // Rescheduled on every failure branch, since applyCatalogue, which normally
                    // reschedules, did not run.
                    scheduleRefresh();
                });
    }

    /** Explicitly reconciles the account first, then independently refreshes service allowance. */
    public void refreshUsage() {
        if (bootstrap == null || busy) return;
        run(() -> {
            ControlAPI.Catalogue latest = api.retryTransient(this::fetchCatalogue);
            Usage freshUsage = null;
            Exception usageFailure = null;
            try { freshUsage = Usage.load(api); }
            catch (Exception exception) { usageFailure = exception; }
            return new UsageRefresh(latest, freshUsage, usageFailure);
        }, result -> {
            applyCatalogue(result.catalogue());
            usage = result.usage();
            usageError = result.problem() == null ? null : message(result.problem());
            // The catalogue is applied first and then an expired session discovered by the usage
            // call wipes everything through failure().
            if (result.problem() instanceof ControlAPI.ApiFailure apiFailure
                    && apiFailure.code.equals("SESSION_EXPIRED")) {
                failure(apiFailure);
                return;
            }
            notice(usageError == null ? "用量已更新" : "账户已同步，用量暂未更新");
        }, exception -> {
            if (ControlAPI.isTransient(exception)) notice("暂时无法刷新用量，请稍后重试。");
            else failure(exception);
        });
    }

    long sessionEpoch() { return sessionEpoch; }

    /** Applies a session expiry reported by the VPN service. */
    void sessionExpiredFromService(long epoch, ControlAPI.ApiFailure exception) {
        main.post(() -> {
            if (epoch != sessionEpoch) return;
            busy = false;
            failure(exception);
            changed();
        });
    }

    /** Records the catalogue written for the current session. */
    void cataloguePublished(ControlAPI.Catalogue catalogue, long epoch) {
        if (sessionEpoch == epoch) publishedCatalogue = catalogue;
    }

    /** Applies a service-thread catalogue refresh without repeating its network/disk work. */
    void catalogueFromService(ControlAPI.Catalogue catalogue, long epoch, long savedAt) {
        main.post(() -> {
            if (sessionEpoch != epoch || publishedCatalogue != catalogue) return;
            applyCatalogue(catalogue);
            lastSync = savedAt;
            changed();
        });
    }

    public void syncIfDue() {
        // Skipped while restoring, busy, signed out or inside the one-minute back-off after a
        // transient failure.
        if (!restoring && !busy && bootstrap != null
                && SystemClock.elapsedRealtime() >= nextAutomaticRefresh) {
            long interval = refreshMinutes * 60_000L;
            // With 60 minutes and lastSync 61 minutes ago a quiet sync starts; at 59 minutes
            // nothing happens.
            if (refreshMinutes > 0 && System.currentTimeMillis() - lastSync >= interval) {
                sync(true);
            }
        }
    }

    public void loadUsage() {
        if (bootstrap == null || busy) return;
        usageError = null;
        // On failure usage is cleared and the message kept; an expired session additionally wipes
        // state.
        run(() -> Usage.load(api), loaded -> {
            usage = loaded;
            usageError = null;
        }, exception -> {
            usage = null;
            usageError = message(exception);
            if (exception instanceof ControlAPI.ApiFailure apiFailure
                    && apiFailure.code.equals("SESSION_EXPIRED")) failure(exception);
        });
    }

    public void choose(Node node) {
        // Notice rows are never selectable, and nothing changes while a job runs.
        if (busy || node.notice()) return;
        ConnectionPolicy.Phase phase = engine.phase();
        if (phase == ConnectionPolicy.Phase.RECOVERING) {
            notice("正在重新连接，请稍候或停止连接。");
            return;
        }
        // Transitional phases ignore the tap without a message; only RECOVERING explains itself.
        if (phase == ConnectionPolicy.Phase.CONNECTING
                || phase == ConnectionPolicy.Phase.DISCONNECTING
                || phase == ConnectionPolicy.Phase.PREPARING) return;
        // An unsupported node is reported and the previous selection stays.
        String unsupported = ProxyFactory.unsupported(node);
        if (unsupported != null) {
            error(unsupported);
            return;
        }
        selected = node;
        preferences.edit().putString("selected", node.id).apply();
        changed();
        // Choosing the node that is already connected only updates the stored selection; any other
        // choice prepares a new connection.
        if (phase != ConnectionPolicy.Phase.CONNECTED || !node.id.equals(engine.activeId())) {
            prepareConnection();
        }
    }

    /**
     * Acts as a toggle: a connected, connecting or disconnecting tunnel is stopped, any other
     * phase prepares a connection when no job is running.
     */
    public void connect() {
        if (offlinePreview) return;
        ConnectionPolicy.Phase phase = engine.phase();
        if (phase == ConnectionPolicy.Phase.CONNECTED || phase == ConnectionPolicy.Phase.CONNECTING
                || phase == ConnectionPolicy.Phase.DISCONNECTING) {
            stopVpn();
        } else if (!busy) {
            prepareConnection();
        }
    }

    /**
     * Builds the stored VPN plan for the selected node and then asks the listener for VPN
     * permission; the phase goes to PREPARING before the job so choose() and setMode() refuse
     * changes meanwhile.
     */
    private void prepareConnection() {
        Node node = selected;
        if (node == null || busy) return;
        String unsupported = ProxyFactory.unsupported(node);
        if (unsupported != null) {
            engine.record(NativeEngine.Event.ENGINE_UNAVAILABLE);
            error(unsupported);
            return;
        }
        // Node, epoch and mode are captured now so changes made while the job runs do not leak
        // into the plan.
        Node requested = node;
        long epoch = sessionEpoch;
        Mode requestedMode = mode;
        engine.state(ConnectionPolicy.Phase.PREPARING, engine.activeId(),
                NativeEngine.Event.STARTING);
        run(() -> {
            // Rules mode needs the domestic routing data first; progress percentages are posted as
            // notices.
            if (requestedMode == Mode.RULES) {
                geo = geoRepository.prepare(api, false, value -> main.post(() ->
                        notice("正在准备分流规则 " + value + "%")));
            }
            vault.update("vpn-plan", existing -> {
                // An ended session or a newer epoch abandons the write silently through
                // CancellationException.
                if (epoch != sessionEpoch || !api.hasSession()) throw new CancellationException();
                String text = vault.read("snapshot");
                if (text == null) {
                    // The plan's profile comes only from the snapshot, so without one the
                    // connection fails with a generic message.
                    throw new IOException("SNAPSHOT_MISSING");
                }
                JSONObject snapshot = new JSONObject(text);
                return new JSONObject()
                        .put("profile", snapshot.getJSONObject("profile"))
                        .put("catalogueSavedAt", snapshot.optLong("savedAt", 0))
                        .put("selected", requested.id)
                        .put("mode", requestedMode.name())
                        .put("reconnect", policy.reconnect.name())
                        .toString();
            });
            return true;
        }, success -> {
            if (listener != null) listener.requestVpnPermission();
        }, exception -> {
            // Any failure, including a cancelled write, leaves the engine in FAILED.
            engine.state(ConnectionPolicy.Phase.FAILED, null, NativeEngine.Event.FAILED);
            failure(exception);
        });
    }

    private void sendService(String action) {
        if (offlinePreview) return;
        try {
            Intent intent = new Intent(context, GuardVpnService.class).setAction(action);
            // Stop and update actions use startService; every other action uses
            // startForegroundService, which obliges the service to call startForeground promptly.
            if (action.equals("com.evlebex.nativeandroid.STOP")
                    || action.equals("com.evlebex.nativeandroid.STOP_LOGOUT")
                    || action.equals("com.evlebex.nativeandroid.UPDATE")) {
                // Stop and update requests go to an already running service.
                context.startService(intent);
            } else {
                context.startForegroundService(intent);
            }
        } catch (RuntimeException launchFailure) {
            // A launch refused by the system marks the connection FAILED and tells the user to
            // retry from the app.
            engine.state(ConnectionPolicy.Phase.FAILED, null, NativeEngine.Event.FAILED);
            error("系统未能启动 VPN 服务，请回到 App 后重试。");
        }
    }

    public void startVpn() { sendService("com.evlebex.nativeandroid.CONNECT"); }

    boolean vpnRequested() { return preferences.getBoolean(VPN_REQUESTED, false); }

    /**
     * commit() writes synchronously, so the flag is on disk before the process can be killed; a
     * boot count of -1 is stored when unavailable, and restore then never matches it.
     */
    void rememberVpnRequest(boolean requested) {
        if (requested) {
            int bootCount = Settings.Global.getInt(
                    context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
            preferences.edit()
                    .putBoolean(VPN_REQUESTED, true)
                    .putInt("vpn-request-boot", bootCount)
                    .putInt("vpn-request-pid", Process.myPid())
                    .commit();
        } else if (vpnRequested()) {
            preferences.edit()
                    .remove(VPN_REQUESTED)
                    .remove("vpn-request-boot")
                    .remove("vpn-request-pid")
                    .commit();
        }
    }

    /** Restarts a requested VPN within the same boot after the app process was restarted. */
    public void restoreVpnOnForeground(boolean unlocked) {
        if (offlinePreview || !vpnRequested()) return;
        ConnectionPolicy.Phase phase = engine.phase();
        if (phase != ConnectionPolicy.Phase.DISCONNECTED
                && phase != ConnectionPolicy.Phase.FAILED) return;
        int bootCount = Settings.Global.getInt(
                context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        if (bootCount < 0 || bootCount != preferences.getInt("vpn-request-boot", -1)) return;
        // A different pid means the process restarted; on API 30 and later the last exit reason
        // decides, while older versions restore only when the caller reports the device unlocked.
        if (preferences.getInt("vpn-request-pid", -1) != Process.myPid()) {
            if (Build.VERSION.SDK_INT >= 30) {
                ActivityManager manager = context.getSystemService(ActivityManager.class);
                List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(
                        context.getPackageName(), 0, 1);
                if (!exits.isEmpty()) {
                    int reason = exits.get(0).getReason();
                    // A process stopped by the user cancels the remembered request.
                    if (reason == ApplicationExitInfo.REASON_USER_REQUESTED
                            || reason == ApplicationExitInfo.REASON_USER_STOPPED) {
                        rememberVpnRequest(false);
                        return;
                    }
                }
            } else if (!unlocked) {
                return;
            }
        }
        sendService("com.evlebex.nativeandroid.RESTORE");
    }

    public void stopVpn() {
        // The request is forgotten before the stop intent so a later foreground restore does not
        // restart the tunnel.
        rememberVpnRequest(false);
        sendService("com.evlebex.nativeandroid.STOP");
    }

    public void resumeVpn() {
        // A non-null intent means the user must still grant VPN consent, so the listener is asked
        // instead of resuming.
        if (VpnService.prepare(context) != null) {
            if (listener != null) listener.requestVpnPermission();
            return;
        }
        sendService("com.evlebex.nativeandroid.RESUME");
    }

    public void vpnPermissionDenied() {
        engine.state(ConnectionPolicy.Phase.FAILED, null, NativeEngine.Event.PERMISSION_REVOKED);
        notice("未获得系统 VPN 授权，尚未开启守护。");
    }

    public String latencyText(Node node) {
        // Precedence is in-flight, then measured value, then failure, then untested; 42.6 is shown
        // as "43 ms".
        if (probing.contains(node.id)) return "测速中…";
        if (latencies.containsKey(node.id)) return Math.round(latencies.get(node.id)) + " ms";
        if (failedProbes.contains(node.id)) return "超时 / 不可用";
        return "未测速";
    }

    /**
     * Any exception becomes a sample with null ms, which applySample records as a failure.
     */
    private Sample probe(Node node, DirectNodeProbe.Path path) {
        try {
            return new Sample(node, directProbe.measure(node, path));
        } catch (Exception ignored) {
            return new Sample(node, null);
        }
    }

    private void applySample(Sample sample) {
        probing.remove(sample.node.id);
        if (sample.ms == null) {
            latencies.remove(sample.node.id);
            failedProbes.add(sample.node.id);
        } else {
            latencies.put(sample.node.id, sample.ms);
            failedProbes.remove(sample.node.id);
        }
    }

    public void measure(Node node) {
        if (offlinePreview || node == null || node.notice() || measuringAll
                || probing.contains(node.id) || probing.size() >= 3) return;
        long epoch = sessionEpoch;
        probing.add(node.id);
        failedProbes.remove(node.id);
        changed();
        probePool.execute(() -> {
            try {
                DirectNodeProbe.Path path = directProbe.path();
                if (path.otherProxyDetected()) {
                    main.post(() -> {
                        if (epoch == sessionEpoch) notice("检测到其他 VPN 或系统代理，测速结果可能不准。");
                    });
                }
                Sample sample = probe(node, path);
                main.post(() -> {
                    if (epoch != sessionEpoch) return;
                    applySample(sample);
                    changed();
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (epoch != sessionEpoch) return;
                    probing.remove(node.id);
                    notice("没有可用的直连网络，未通过 VPN 测速。");
                    changed();
                });
            }
        });
    }

    /**
     * Starts only with no probe in flight; the list is copied so later changes by the caller do
     * not affect the run.
     */
    public void measureAll(List<Node> targets) {
        if (offlinePreview || measuringAll || !probing.isEmpty() || targets.isEmpty()) return;
        measuringAll = true;
        long epoch = sessionEpoch;
        List<Node> snapshot = new ArrayList<>(targets);
        changed();
        work.execute(() -> {
            try {
                DirectNodeProbe.Path path = directProbe.path();
                if (path.otherProxyDetected()) {
                    main.post(() -> {
                        if (epoch == sessionEpoch) notice("检测到其他 VPN 或系统代理，测速结果可能不准。");
                    });
                }
                // Works in batches of three: seven targets give batches of 3, 3 and 1; the loop
                // stops early once the epoch moves.
                for (int offset = 0; offset < snapshot.size() && epoch == sessionEpoch; offset += 3) {
                    List<Node> batch = snapshot.subList(offset, Math.min(offset + 3, snapshot.size()));
                    main.post(() -> {
                        if (epoch != sessionEpoch) return;
                        for (Node node : batch) {
                            probing.add(node.id);
                            failedProbes.remove(node.id);
                        }
                        changed();
                    });
                    List<Future<Sample>> futures = new ArrayList<>();
                    for (Node node : batch) {
                        futures.add(probePool.submit(() -> probe(node, path)));
                    }
                    for (Future<Sample> future : futures) {
                        // Waits on the worker thread for each probe in submission order, so
                        // results are posted batch by batch.
                        Sample sample = future.get();
                        main.post(() -> {
                            if (epoch == sessionEpoch) { applySample(sample); changed(); }
                        });
                    }
                }
                main.post(() -> { if (epoch == sessionEpoch)
                    notice("测速完成：TCP / UDP 直连往返延迟，不含代理认证或远端 DNS。"); });
            } catch (Exception ignored) {
                main.post(() -> { if (epoch == sessionEpoch) notice("没有可用的直连网络，未通过 VPN 测速。"); });
            } finally {
                // Always clears the batch state for the current epoch, including after an
                // exception.
                main.post(() -> { if (epoch == sessionEpoch) {
                    measuringAll = false;
                    probing.clear();
                    changed();
                } });
            }
        });
    }

    public void favorite(Node node) {
        // add() returns false for an id already present, which turns the call into a toggle.
        if (!favorites.add(node.id)) favorites.remove(node.id);
        // A fresh copy is stored rather than the live set.
        preferences.edit().putStringSet("favorites", new HashSet<>(favorites)).apply();
        changed();
    }

    public void setMode(Mode next) {
        // Mode changes are refused while busy or while the tunnel is anywhere other than
        // DISCONNECTED or FAILED; the new mode applies to the next connection.
        if (busy || engine.phase() != ConnectionPolicy.Phase.DISCONNECTED
                && engine.phase() != ConnectionPolicy.Phase.FAILED) {
            notice("请先停止守护，再切换连接模式。");
            return;
        }
        mode = next;
        preferences.edit().putString("mode", next.name()).apply();
        notice(next == Mode.RULES ? "国内域名与 IP 直连，其余流量经过 VPN。" : "所有用户流量经过 VPN。设置下次连接生效。");
        changed();
    }

    public void savePolicy() {
        preferences.edit().putString("reconnect", policy.reconnect.name()).apply();
    }

    public void setRefresh(int minutes) {
        // Values outside 60, 360 and 1440 are ignored without a message.
        if (!List.of(60, 360, 1440).contains(minutes)) return;
        refreshMinutes = minutes;
        preferences.edit().putInt("refresh-minutes", minutes).apply();
        scheduleRefresh();
        changed();
        notice("自动更新频率已设为 " + (minutes == 60 ? "60 分钟"
                : minutes == 360 ? "6 小时" : "24 小时"));
    }

    public void checkRules() {
        if (busy) return;
        // Reads the rules already on the device without preparing new ones.
        run(geoRepository::reusable,
                receipt -> geo = receipt,
                this::failure);
    }

    public void prepareRules(boolean update) {
        if (busy || engine.phase() != ConnectionPolicy.Phase.DISCONNECTED
                && engine.phase() != ConnectionPolicy.Phase.FAILED) return;
        // update is passed to prepare; like setMode, this is refused unless the tunnel is
        // disconnected or failed.
        run(() -> geoRepository.prepare(api, update, value -> main.post(() ->
                        notice("正在准备分流规则 " + value + "%"))),
                receipt -> { geo = receipt; notice("国内分流规则已准备好"); },
                this::failure);
    }

    public void request(String path, String method, JSONObject body, Consumer<JSONObject> result) {
        // The response consumer runs on the main thread, and only when no other job was running.
        run(() -> api.request(path, method, body), result, this::failure);
    }

    private DiagnosticJournal diagnosticJournal() { return new DiagnosticJournal(vault); }

    public String diagnosticOwner() {
        JSONObject subscription = bootstrap == null ? null : bootstrap.optJSONObject("subscription");
        JSONObject account = bootstrap == null ? null : bootstrap.optJSONObject("account");
        String subscriptionId = subscription == null ? "" : subscription.optString("id");
        String email = account == null ? "" : account.optString("email");
        return DiagnosticReceipt.digest(offlinePreview ? "preview" : !subscriptionId.isEmpty()
                ? "subscription:" + subscriptionId : "email:" + email.trim().toLowerCase(Locale.ROOT));
    }

    public DiagnosticReceipt.Draft diagnosticDraft;
    public DiagnosticReceipt diagnosticReceipt;

    public DiagnosticReceipt.Draft diagnostic(boolean create) {
        String owner = diagnosticOwner();
        // A new capture is made when asked, when none exists, or when the account changed; while
        // busy an existing draft is returned instead.
        if (create || diagnosticDraft == null || !diagnosticDraft.receipt().owner().equals(owner)) {
            if (busy && diagnosticDraft != null) return diagnosticDraft;
            diagnosticDraft = DiagnosticReceipt.capture(owner, "App " + BuildConfig.VERSION_NAME
                    + " (" + BuildConfig.VERSION_CODE + ")\n" + engine.report() + "\n"
                    + ProtocolCapabilities.report(selected));
            diagnosticReceipt = diagnosticDraft.receipt();
        }
        return diagnosticDraft;
    }

    public List<DiagnosticReceipt> diagnosticHistory() throws Exception {
        return diagnosticJournal().history(diagnosticOwner());
    }

    public void sendDiagnostic(Runnable done) {
        DiagnosticReceipt.Draft prepared = diagnostic(false);
        // Only receipts still in the LOCAL state are sent, so a sent or pending one is never sent
        // twice.
        if (diagnosticReceipt.state() != DiagnosticReceipt.State.LOCAL) return;
        // The send posts the report through api.request, saves receipts through the journal, and
        // publishes the pending receipt on the main thread while it waits.
        run(() -> DiagnosticOperations.send(prepared, content -> {
            JSONObject created = api.request("/api/user/tickets", "POST", new JSONObject()
                    .put("subject", "Android 连接诊断").put("content", content)
                    .put("category", "CONNECTION").put("priority", "NORMAL"));
            Object idValue = created.opt("id");
            Object noValue = created.opt("ticketNo");
            return new DiagnosticOperations.Ack(idValue instanceof String id ? id : null,
                    noValue instanceof String no ? no : null);
        }, diagnosticJournal()::save, pending ->
                main.post(() -> { diagnosticReceipt = pending; changed(); })),
                result -> {
                    diagnosticReceipt = result.receipt();
                    try {
                        // A session lost during the send is reported as expiry even though the
                        // receipt was kept.
                        if (!api.hasSession()) { failure(new ControlAPI.ApiFailure("SESSION_EXPIRED")); return; }
                    } catch (Exception exception) { failure(exception); return; }
                    notice(result.saved()
                            ? result.receipt().status() : "回执记录未能保存，请复制编号及状态。");
                    done.run();
                }, this::failure);
    }

    public void checkDiagnostic(DiagnosticReceipt old, Runnable done) {
        // Receipts belonging to another account are ignored.
        if (!old.owner().equals(diagnosticOwner())) return;
        run(() -> {
            // The receipt is matched against the server's current list and the result is saved
            // before it is shown.
            DiagnosticReceipt updated = DiagnosticJournal.reconcile(old, api.tickets());
            diagnosticJournal().save(updated);
            return updated;
        }, updated -> {
            // The on-screen receipt is replaced only when it is the one that was checked.
            if (diagnosticReceipt != null && diagnosticReceipt.id().equals(updated.id()))
                diagnosticReceipt = updated;
            notice(updated.state() == DiagnosticReceipt.State.RECEIVED
                    ? updated.status() : "暂未找到匹配回执，不会自动重复发送。");
            done.run();
        }, this::failure);
    }

    private record Sample(Node node, Double ms) {}
    private record UsageRefresh(ControlAPI.Catalogue catalogue, Usage usage, Exception problem) {}

    public void logout() {
        // The pending catalogue retry is cancelled even while busy, but the rest of logout waits
        // until no job is running.
        accountCataloguePending = false;
        main.removeCallbacks(pendingCatalogueTask);
        if (busy) return;
        rememberVpnRequest(false);
        // Bumped before run(), so this job carries the new epoch and results of earlier jobs are
        // discarded.
        sessionEpoch++;
        publishedCatalogue = null;
        api.invalidate();
        main.removeCallbacks(refreshTask);
        probing.clear();
        latencies.clear();
        failedProbes.clear();
        measuringAll = false;
        run(() -> {
            vault.write("vpn-plan", null);
            // Stop the service first, then ask the server to revoke the session.
            main.post(() -> sendService("com.evlebex.nativeandroid.STOP_LOGOUT"));
            boolean serverRevoked = false;
            try {
                api.logout();
                serverRevoked = true;
            } catch (Exception ignored) {
                // When the server call fails, the local session is cleared anyway.
                vault.clearSession();
            } finally {
                // The stored plan is cleared again whatever the server answered.
                vault.write("vpn-plan", null);
            }
            return serverRevoked;
        }, serverRevoked -> {
            bootstrap = null;
            diagnosticDraft = null;
            diagnosticReceipt = null;
            nodes = List.of();
            selected = null;
            usage = null;
            usageError = null;
            lastSync = 0;
            engine.record(NativeEngine.Event.SESSION_CLEARED);
            // With always-on or lockdown the user has to lift the system restriction.
            if (engine.systemAlwaysOn() || engine.systemLockdown()) {
                error(serverRevoked
                        ? "已退出账户；恢复直连请在系统 VPN 设置中解除始终开启与屏蔽连接限制。" :
                        "本机已退出，服务端会话撤销未确认；系统限制请在系统 VPN 设置中解除。");
            } else if (!serverRevoked) {
                error("本机已退出；服务端会话撤销未确认，请在账户安全中处理。");
            }
        }, this::failure);
    }
}
