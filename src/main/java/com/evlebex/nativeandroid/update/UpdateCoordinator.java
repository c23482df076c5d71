/*
 * Runs the client update flow: it checks for a newer build, asks the user, downloads the package,
 * and hands it to the system installer. Checks and downloads run one at a time on a single worker
 * thread. Their results are posted back to the main looper, and all mutable fields are read and
 * written only there. deliver() is the one place that turns queued state into UI. It does nothing
 * until an activity is attached, so messages, offers and finished downloads wait for attach().
 * Within deliver(), a queued toast is shown first, then a ready package is handled, and only then
 * a pending offer.
 */
package com.evlebex.nativeandroid.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import com.evlebex.nativeandroid.BuildConfig;
import com.evlebex.nativeandroid.data.UpdateRepository;
import com.evlebex.nativeandroid.domain.ClientUpdate;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Checks for client updates and guides the user to complete installation with the system installer. */
public final class UpdateCoordinator {
    /**
     * The download is deferred and only runs after the user accepts the offer.
     */
    public record Offer(String version, Callable<File> download) {}

    private final Context context;
    private final SharedPreferences prefs;
    private final Callable<Offer> latest;
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Activity activity; private AlertDialog dialog;
    /**
     * busy marks a check or download in flight; lastCheck holds the elapsed-realtime milliseconds
     * of the last started check, with 0 meaning none yet.
     */
    private Offer pending; private boolean pendingManual; private boolean busy; private long lastCheck;
    private String pendingMessage; private File ready;

    public UpdateCoordinator(Context context) { this(context, phoneUpdates(context)); }
    public UpdateCoordinator(Context context, Callable<Offer> latest) {
        this.context = context.getApplicationContext(); prefs = this.context.getSharedPreferences("client-update", Context.MODE_PRIVATE); this.latest = latest;
    }

    /** Offers the latest published update when it is newer than this build. */
    private static Callable<Offer> phoneUpdates(Context context) {
        UpdateRepository repository = new UpdateRepository(context);
        return () -> {
            ClientUpdate update = repository.latest();
            // Returning null means no offer, which check() reports as already up to date on a
            // manual check.
            return update == null || !update.newerThan(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE) ? null
                : new Offer(update.version(), () -> repository.download(update, null));
        };
    }

    public void attach(Activity activity) { this.activity = activity; deliver(); }
    /**
     * Only the attached activity can detach, so a stale detach cannot clear a newer one. dismiss()
     * does not fire the cancel listener, so pending survives and is offered again on the next
     * attach.
     */
    public void detach(Activity activity) { if (this.activity == activity) { this.activity = null; if (dialog != null) dialog.dismiss(); dialog = null; } }

    public void check(boolean manual) {
        if (busy) { if (manual) message("正在检测或下载更新，请稍候。"); return; }
        long now = System.currentTimeMillis();
        if (!manual) {
            long elapsed = SystemClock.elapsedRealtime();
            // && binds tighter than ||. For example, a last check at 100,000 and now at 350,000
            // gives 250,000 < 300,000, so the check is skipped. A snoozed state also skips it.
            if (elapsed - lastCheck < 300_000 && lastCheck != 0 || !ClientUpdate.mayPrompt(now, prefs.getLong("snoozed-until", 0), false)) return;
        }
        busy = true; lastCheck = SystemClock.elapsedRealtime(); if (manual) message("正在检测更新…");
        work.execute(() -> {
            // The snooze is read again on the main thread, because it may have been set while the
            // check ran.
            try { Offer offer = latest.call(); main.post(() -> { busy = false; if (offer != null) { if (ClientUpdate.mayPrompt(System.currentTimeMillis(), prefs.getLong("snoozed-until", 0), manual)) { pending = offer; pendingManual = manual; deliver(); } } else if (manual) message("当前已是最新版本。"); }); }
            catch (Exception e) { main.post(() -> { busy = false; if (manual) message("暂时无法检测更新，请稍后重试。"); }); }
        });
    }

    private void message(String value) { pendingMessage = value; deliver(); }

    private void deliver() {
        Activity current = activity;
        if (current == null || current.isFinishing() || current.isDestroyed()) return;
        if (pendingMessage != null) { Toast.makeText(current, pendingMessage, Toast.LENGTH_LONG).show(); pendingMessage = null; }
        if (ready != null) {
            // Without install permission, ready is kept, so a later deliver() (for example on
            // returning and re-attaching) tries again. The dialog == null test keeps dialogs from
            // stacking.
            if (!current.getPackageManager().canRequestPackageInstalls()) {
                if (dialog == null) {
                    dialog = new AlertDialog.Builder(current).setTitle("允许安装更新").setMessage("请在系统中允许此应用安装更新，然后返回。").setPositiveButton("前往设置", (d, i) -> {
                        try { current.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()))); }
                        catch (ActivityNotFoundException e) { message("请在系统设置中允许本应用安装更新。"); }
                    }).setNegativeButton("稍后", null).create();
                    dialog.setOnDismissListener(d -> { if (dialog == d) dialog = null; }); dialog.show();
                }
                return;
            }
            // ready is cleared before launching, so the installer opens at most once per download.
            ready = null;
            try { current.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://" + context.getPackageName() + ".updates/candidate.apk"), "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); }
            catch (RuntimeException e) { message("系统未能打开安装器，请重新检测更新后重试。"); }
            return;
        }
        // An offer waits while a dialog is showing or a check or download is in flight.
        if (pending == null || dialog != null || busy) return;
        long now = System.currentTimeMillis();
        // The offer is dropped if a snooze began after it was queued.
        if (!ClientUpdate.mayPrompt(now, prefs.getLong("snoozed-until", 0), pendingManual)) { pending = null; return; }
        Offer offer = pending;
        // Accepting clears pending and starts the download. Declining or cancelling snoozes
        // instead.
        dialog = UpdatePrompt.create(current, offer.version(), () -> { pending = null; download(offer); }, this::snooze);
        dialog.setOnCancelListener(d -> snooze());
        dialog.setOnDismissListener(d -> { if (dialog == d) dialog = null; }); dialog.show();
    }

    /**
     * The snooze lasts 86,400,000 ms (24 hours). commit() writes synchronously, so later reads see
     * it.
     */
    private void snooze() { prefs.edit().putLong("snoozed-until", System.currentTimeMillis() + ClientUpdate.SNOOZE_MILLIS).commit(); pending = null; }

    private void download(Offer offer) {
        busy = true; message("正在下载更新，完成后将打开系统安装器。");
        work.execute(() -> {
            // On success the file becomes ready and deliver() moves on to the installer step.
            try { File apk = offer.download().call(); main.post(() -> { busy = false; ready = apk; deliver(); }); }
            catch (Exception ignored) { main.post(() -> { busy = false; message("更新下载或校验失败，未安装。请重新检测更新。"); }); }
        });
    }
}
