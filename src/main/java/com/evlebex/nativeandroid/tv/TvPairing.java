/*
 * Runs one TV code-login attempt. A single-thread worker starts a code session through the store
 * and hands the four-digit check code to the listener on the main thread. It then polls every 1.8
 * seconds until approval, expiry, three consecutive request errors or a five-minute deadline. The
 * state reference is shared by the worker, the main thread and any thread that calls cancel. Every
 * terminal move is a compare-and-set, so the listener gets at most one of complete or failed, and
 * none after cancel. Call start once after construction.
 */
package com.evlebex.nativeandroid.tv;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.evlebex.nativeandroid.GuardStore;
import com.evlebex.nativeandroid.data.ControlAPI;

import java.security.SecureRandom;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

final class TvPairing {
    interface Listener {
        void codeClaimed(String code);
        void complete();
        void failed(String message);
    }

    private static final long VALID_MS = 300_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private enum State { OPEN, CANCELLED, ACCEPTED, FINISHED, FAILED }

    /**
     * OPEN moves to ACCEPTED only through the callback passed to requestTvPairing in send.
     * FINISHED, FAILED and CANCELLED are terminal, and nothing moves out of them.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.OPEN);
    private final GuardStore store;
    private final Listener listener;
    private final String id;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * With one thread, begin and each poll run one at a time, so failedPolls is only ever touched
     * by that thread.
     */
    private final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1);
    private final String secret = token();
    /**
     * Fixed at construction on the monotonic clock, so wall-clock changes don't stretch or shorten
     * the five minutes; at one poll per 1800 ms that allows about 166 polls.
     */
    private final long deadline = SystemClock.elapsedRealtime() + VALID_MS;
    private int failedPolls;

    TvPairing(GuardStore store, Listener listener, String id) {
        this.store = store;
        this.listener = listener;
        this.id = id;
        // Delayed tasks still queued at shutdown are dropped, so a scheduled poll never runs after
        // fail, cancel or completion.
        worker.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    void start() { worker.execute(this::begin); }

    private void begin() {
        if (state.get() != State.OPEN) return;
        try {
            JSONObject started = send("code-start");
            if (!"pending".equals(started.optString("state"))) {
                fail("匹配码无效、已使用或已过期。请在下载页重新获取。");
                return;
            }
            String check = started.getString("check");
            // Anything but exactly four ASCII digits, such as "12a4" or "12345", is treated as a
            // malformed reply and reported with the generic network message.
            if (!check.matches("[0-9]{4}")) throw new IllegalStateException("TV_PAIRING_FORMAT");
            postOpen(() -> listener.codeClaimed(check));
            schedulePoll();
        } catch (Exception error) {
            fail(message(error));
        }
    }

    private void poll() {
        if (state.get() != State.OPEN) return;
        if (SystemClock.elapsedRealtime() >= deadline) { fail("本次登录已超时，请重新尝试。"); return; }
        try {
            String reply = send("poll").optString("state");
            // Only consecutive errors count: a pending reply resets the counter, so two errors, a
            // pending reply and two more errors keep polling.
            switch (reply) {
                case "approved" -> {
                    // complete is delivered only if the store's callback already moved the state
                    // to ACCEPTED. The compare-and-set also keeps complete from following a racing
                    // fail or cancel.
                    if (state.compareAndSet(State.ACCEPTED, State.FINISHED)) {
                        worker.shutdown();
                        main.post(listener::complete);
                    }
                    return;
                }
                case "expired" -> { fail("本次登录已失效，请重新尝试。"); return; }
                case "pending" -> failedPolls = 0;
                default -> throw new IllegalStateException("TV_PAIRING_FORMAT");
            }
        } catch (Exception error) {
            // Once accepted, any error ends the attempt. While still open, only the third
            // consecutive error does: failedPolls going 0→1 and 1→2 reschedules, and reaching 3
            // fails.
            if (state.get() == State.ACCEPTED || ++failedPolls >= 3) { fail(message(error)); return; }
        }
        schedulePoll();
    }

    /**
     * Synchronized with fail and cancel, which leave OPEN before calling shutdown, so a poll is
     * never scheduled on an executor that has already been shut down.
     */
    private synchronized void schedulePoll() {
        if (state.get() == State.OPEN) worker.schedule(this::poll, 1800, TimeUnit.MILLISECONDS);
    }

    private JSONObject send(String operation) throws Exception {
        JSONObject body = new JSONObject()
                .put("op", operation).put("secret", secret).put("id", id).put("kind", "code");
        return store.requestTvPairing(body, () -> state.compareAndSet(State.OPEN, State.ACCEPTED));
    }

    private void postOpen(Runnable action) {
        // The state is checked again on the main thread, so a code that arrives after cancel or
        // failure is never shown.
        main.post(() -> { if (state.get() == State.OPEN) action.run(); });
    }

    private synchronized void fail(String message) {
        State old = state.get();
        if (old != State.OPEN && old != State.ACCEPTED) return;
        // A concurrent cancellation or terminal transition owns the terminal state.
        if (!state.compareAndSet(old, State.FAILED)) return;
        worker.shutdown();
        main.post(() -> listener.failed(message));
    }

    /**
     * Returns true when this call cancelled the attempt or it was already cancelled or failed.
     * Returns false once the state reached ACCEPTED or FINISHED.
     */
    synchronized boolean cancel() {
        if (state.compareAndSet(State.OPEN, State.CANCELLED)) {
            // The leave request is queued just before shutdown, after which the worker accepts no
            // new tasks.
            worker.execute(() -> { try { send("leave"); } catch (Exception ignored) { } });
            worker.shutdown();
            return true;
        }
        return state.get() == State.CANCELLED || state.get() == State.FAILED;
    }

    private static String message(Exception error) {
        // HTTP 404 and 503 map to the feature-unavailable message and 429 to the too-many-attempts
        // one. Every other failure, API or not, gets the generic network message.
        if (error instanceof ControlAPI.ApiFailure apiFailure) {
            if (apiFailure.code.equals("HTTP_404") || apiFailure.code.equals("HTTP_503"))
                return "当前服务暂未开放电视快捷登录，可返回使用账号密码。";
            if (apiFailure.code.equals("HTTP_429")) return "尝试次数过多，请稍后再试。";
            return "暂时无法完成快捷登录，请检查网络后重试。";
        }
        return "暂时无法完成快捷登录，请检查网络后重试。";
    }

    private static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        // 32 random bytes become a 43-character URL-safe string with no padding or line breaks,
        // sent as the secret in every request of this attempt.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
