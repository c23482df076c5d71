/*
 * Device stand-in: the TV, its remote and the rest of Android around the app (README, "The
 * start"). Under Robolectric it boots the manifest's TvApplication and TvActivity, presses remote
 * keys as a TV remote does (key down and key up through the window's input pipeline, so pre-IME
 * handling and DPAD focus moves run as on a TV), lets real time pass on the paused main looper and
 * reads the screen back as text: the visible texts in order with the focused control marked (▶),
 * open dialogs, new toasts. Around the app it plays Android: it runs the services the app starts
 * (ServiceHost), shows the system's VPN consent window while VpnService.prepare asks for it and
 * hands the answer to onActivityResult, and the setting that lets the app install apps, grants the
 * runtime permissions asked for, prints the intents no app here opens (package installer, other
 * settings screens), reports the namespace's first site-local IPv4 address (stubs/netns.sh puts
 * one on wlan0) as the Wi-Fi network's, and reads the sign-in QR code the TV shows as a phone
 * camera would. main() runs it from standard input and keeps the TV's storage between starts
 * (STORAGE); tests boot it inside their own Robolectric test, with fresh storage, and drive it with
 * press and await.
 */
package com.evlebex.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlebex.nativeandroid.tv.TvActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

public final class TvDevice {
    static final String USAGE = "老狗 TV device stand-in. The remote, one command a line:\n"
            + "  up | down | left | right | ok | back   remote keys\n"
            + "  text WORDS                             type WORDS into the focused field\n"
            + "  wait SECONDS                           let time pass\n"
            + "  screen                                 show the screen again\n"
            + "  quit                                   switch the TV off (so does end of input)";
    /** What VpnService.prepare returns until the user allows the app: the system's consent window. */
    static final ComponentName CONSENT = new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
    private static final Map<String, Integer> KEYS = Map.of("up", KeyEvent.KEYCODE_DPAD_UP,
            "down", KeyEvent.KEYCODE_DPAD_DOWN, "left", KeyEvent.KEYCODE_DPAD_LEFT, "right", KeyEvent.KEYCODE_DPAD_RIGHT,
            "ok", KeyEvent.KEYCODE_DPAD_CENTER, "back", KeyEvent.KEYCODE_BACK);
    /**
     * The TV's storage between starts (stubs/start.sh's folder, not tracked): the app's data
     * folder in data/, the keystore's keys in keys. Deleting it gives a factory-new TV.
     */
    static final File STORAGE = new File("target/start/tv");

    private final PrintStream out;
    private final ServiceHost services = new ServiceHost();
    private final ActivityController<TvActivity> controller;
    /** Wall-clock instant (nanoTime) up to which the device clock has been moved. */
    private long clock = System.nanoTime();
    /**
     * The open system window (null when closed): the VPN consent dialog, or the setting that lets
     * the app install apps; and whether its focus rests on the button that allows.
     */
    private ShadowActivity.IntentForResult system;
    private boolean allowFocused;
    private ShadowActivity.PermissionsRequest answered;
    /** The window that has window focus, as the window manager gives it to the topmost one. */
    private View focusedWindow;
    private int toasts;
    /** The pictures the camera has looked at already. */
    private final Set<Bitmap> scanned = Collections.newSetFromMap(new WeakHashMap<>());
    private volatile String qrUrl;
    private String printed = "", seen = "";
    private long seenAt;

    private TvDevice(PrintStream out) throws Exception {
        this.out = out;
        Application application = RuntimeEnvironment.getApplication();
        DeviceNetwork.install(application);
        PackageSigning.install(application);
        lan(application);
        ShadowVpnService.setPrepareResult(new Intent().setComponent(CONSENT));
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(CONSENT);
        // A TV has no touch screen: focus moves with the remote from the first key on.
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
        controller = Robolectric.buildActivity(TvActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)).setup();
        step();
    }

    /** Boots the TV inside the calling Robolectric test; out receives what the user would notice. */
    public static TvDevice boot(PrintStream out) throws Exception { return new TvDevice(out); }

    /** The URL of the sign-in QR code the TV shows, once a camera has read it. */
    public String qrUrl() { return qrUrl; }

    /** Runs remote commands and returns the screen after the last. */
    public String press(String... commands) throws Exception {
        for (String command : commands) command(command, false);
        return screen();
    }

    /** Lets time pass until the screen shows the text; fails with the screen after the seconds. */
    public String await(String text, int seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        for (String screen; ; pass(100)) {
            if ((screen = screen()).contains(text)) return screen;
            if (System.nanoTime() > end) throw new AssertionError("the TV never showed " + text + ":\n" + screen);
        }
    }

    /** Reads the remote from input until quit or end of input, printing the screen after each command. */
    public void remote(InputStream input) throws Exception {
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(Optional.of(line));
            } catch (Exception ignored) {
            }
            lines.add(Optional.empty());
        }, "remote");
        reader.setDaemon(true);
        reader.start();
        out.println(USAGE);
        show();
        for (; ; ) {
            Optional<String> line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == null) {
                step();
                watch();
            } else if (line.isEmpty() || !command(line.get(), true)) {
                return;
            }
        }
    }

    private boolean command(String line, boolean print) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        Integer key = KEYS.get(words[0]);
        if (key != null) {
            if (system != null) systemKey(key); else key(key);
            pass(300);
        } else if (words[0].equals("text") && words.length == 2) {
            type(words[1]);
            pass(100);
        } else if (words[0].equals("wait") && words.length == 2 && words[1].matches("[0-9]+(\\.[0-9]+)?")) {
            pass((long) (Double.parseDouble(words[1]) * 1000));
        } else if (words[0].equals("quit")) {
            return false;
        } else if (!words[0].equals("screen")) {
            if (!words[0].isEmpty()) out.println(USAGE);
            return true;
        }
        if (print) show();
        return true;
    }

    /** One press of a remote key: down and up, delivered to the focused window as Android does. */
    private void key(int code) throws Exception {
        View window = windows().get(windows().size() - 1);
        long down = SystemClock.uptimeMillis();
        int source = code == KeyEvent.KEYCODE_BACK ? InputDevice.SOURCE_KEYBOARD : InputDevice.SOURCE_DPAD;
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            ViewRootImpl root = window.getViewRootImpl();
            if (root == null) return; // the window closed on key down
            root.dispatchInputEvent(new KeyEvent(down, SystemClock.uptimeMillis(), action, code, 0, 0,
                    KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM, source));
            step();
        }
    }

    private void type(String words) {
        View focus = windows().get(windows().size() - 1).findFocus();
        if (!(focus instanceof EditText field)) {
            out.println("[remote] no text field has focus");
            return;
        }
        int start = Math.max(0, field.getSelectionStart()), end = Math.max(0, field.getSelectionEnd());
        field.getText().replace(Math.min(start, end), Math.max(start, end), words);
    }

    /** A system window: arrows move between its two buttons, ok answers, back leaves without allowing. */
    private void systemKey(int code) throws Exception {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_CENTER -> answer(allowFocused);
            case KeyEvent.KEYCODE_BACK -> answer(false);
            default -> allowFocused = code == KeyEvent.KEYCODE_DPAD_RIGHT
                    || code != KeyEvent.KEYCODE_DPAD_LEFT && allowFocused;
        }
    }

    private void answer(boolean allow) throws Exception {
        ShadowActivity.IntentForResult window = system;
        system = null;
        out.println("[android] " + window(window.intent)[0] + (allow ? ": allowed" : ": not allowed"));
        if (CONSENT.equals(window.intent.getComponent())) {
            // Android remembers the consent: prepare() gives null from now on.
            if (allow) ShadowVpnService.setPrepareResult(null);
            shadowOf(controller.get()).receiveResult(window.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        } else if (allow) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        }
        controller.resume();
        step();
    }

    /** Title, text and allowing button of the open system window, as Android shows them. */
    private static String[] window(Intent intent) {
        return CONSENT.equals(intent.getComponent())
                ? new String[]{"连接请求", "老狗 TV 想要设置 VPN 连接，以便监控网络流量。请仅在信任该来源的情况下接受。", "确定"}
                : new String[]{"安装未知应用", "老狗 TV · 允许来自此来源的应用", "允许"};
    }

    /** Lets the given real time pass on the device. */
    private void pass(long millis) throws Exception {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        do {
            step();
            Thread.sleep(10);
        } while (System.nanoTime() < end);
    }

    /**
     * Moves the device clock (and the main looper with it) up to real time, runs what is due,
     * delivers started services, then plays the system's part for what the app asked of it.
     */
    private void step() throws Exception {
        long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - clock);
        clock += TimeUnit.MILLISECONDS.toNanos(elapsed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
        services.deliver();
        Activity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            if (system == null && (CONSENT.equals(started.intent.getComponent())
                    || Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.intent.getAction()))) {
                system = started;
                allowFocused = false;
                out.println("[android] system window: " + window(started.intent)[0] + " (right and ok to allow, back to leave)");
                controller.pause();
            } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                out.println("[android] no app on this TV opens " + describe(started.intent));
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            out.println("[android] permission " + String.join(", ", asked.requestedPermissions) + " allowed");
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        List<View> windows = windows();
        View top = system != null || windows.isEmpty() ? null : windows.get(windows.size() - 1);
        if (top != focusedWindow) {
            if (focusedWindow != null && focusedWindow.getViewRootImpl() != null) focusedWindow.getViewRootImpl().windowFocusChanged(false);
            if (top != null) top.getViewRootImpl().windowFocusChanged(true);
            focusedWindow = top;
        }
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) out.println("[toast] " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        scan(activity.getWindow().getDecorView());
    }

    private static String describe(Intent intent) {
        String type = intent.getType(), data = intent.getDataString();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && "application/vnd.android.package-archive".equals(type)) {
            return "the package installer, to install " + data;
        }
        return intent.getAction() + (data == null ? "" : " " + data) + (type == null ? "" : " (" + type + ")");
    }

    /** A phone camera pointed at the screen: reads a new QR code the TV shows. */
    private void scan(View view) {
        if (!view.isShown()) return;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) scan(group.getChildAt(i));
        } else if (view instanceof ImageView image && image.getDrawable() instanceof BitmapDrawable drawable
                && scanned.add(drawable.getBitmap())) {
            Bitmap bitmap = drawable.getBitmap();
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            try {
                qrUrl = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(width, height, pixels)))).getText();
                out.println("[phone camera] the QR code on the TV opens " + qrUrl);
            } catch (ReaderException notQr) {
                // a picture, not a code
            }
        }
    }

    /** Prints the screen when it changed on its own and then held still for half a second. */
    private void watch() {
        long now = System.nanoTime();
        if (now - seenAt < TimeUnit.MILLISECONDS.toNanos(250) && !seen.isEmpty()) return;
        String screen = screen();
        if (!screen.equals(seen)) {
            seen = screen;
            seenAt = now;
        } else if (!screen.equals(printed) && now - seenAt >= TimeUnit.MILLISECONDS.toNanos(500)) {
            show();
        }
    }

    private void show() {
        out.print(printed = seen = screen());
        seenAt = System.nanoTime();
        out.flush();
    }

    /**
     * The app's windows that can take focus, from bottom to top: the activity, then open dialogs
     * (not the popups a text field opens, which the window manager never gives focus either).
     */
    private static List<View> windows() {
        List<View> views = new ArrayList<>();
        List<ViewRootImpl> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mRoots");
        for (ViewRootImpl root : roots) {
            View view = root.getView();
            if (view != null && view.isShown() && view.getLayoutParams() instanceof WindowManager.LayoutParams params
                    && (params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) views.add(view);
        }
        return views;
    }

    /** The screen as text: every window's visible texts in order, the focused control marked ▶. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        List<View> windows = windows();
        for (int i = 0; i < windows.size(); i++) {
            text.append(i == 0 ? "┌── TV\n" : "├── dialog\n");
            read(windows.get(i), windows.get(i).findFocus(), text);
        }
        if (system != null) {
            String[] window = window(system.intent);
            text.append("├── system window\n│   ").append(window[0]).append("\n│   ").append(window[1]).append('\n')
                    .append(allowFocused ? "│   [取消]  ▶ [" : "│ ▶ [取消]    [").append(window[2]).append("]\n");
        }
        return text.append("└──\n").toString();
    }

    /**
     * One line per text, control or list item; ▶ marks the focused one, or the selected item of a
     * focused list. A focused container (a dialog's button panel, say) shows no mark, as on a TV.
     */
    private static void read(View view, View focus, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        int start = text.length();
        if (view instanceof ViewGroup group && (view instanceof AbsListView || !view.isFocusable() || !view.isClickable())) {
            for (int i = 0; i < group.getChildCount(); i++) read(group.getChildAt(i), focus, text);
            return;
        }
        if (view instanceof EditText field) {
            String value = field.getText().toString();
            if (field.getTransformationMethod() instanceof PasswordTransformationMethod) value = "•".repeat(value.length());
            line(text, "[" + field.getHint() + ": " + value + "]" + (field.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ViewGroup || view instanceof Button) {
            List<String> labels = new ArrayList<>();
            labels(view, labels);
            line(text, "[" + String.join(" · ", labels) + "]" + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView label && label.getText().length() > 0) {
            String check = view instanceof Checkable item && view.getParent() instanceof AbsListView list
                    && list.getChoiceMode() != AbsListView.CHOICE_MODE_NONE ? item.isChecked() ? "(•) " : "( ) " : "";
            line(text, check + label.getText());
        } else if (view instanceof ImageView image && image.getContentDescription() != null && image.getDrawable() != null) {
            line(text, "▦ " + image.getContentDescription());
        }
        boolean selected = view.getParent() instanceof AbsListView list && list.isFocused() && list.getSelectedView() == view;
        if ((view == focus || selected) && text.length() > start) text.replace(start + 2, start + 4, "▶ ");
    }

    private static void labels(View view, List<String> labels) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) labels(group.getChildAt(i), labels);
        } else if (view instanceof TextView label && label.getText().length() > 0) {
            labels.add(label.getText().toString().replace('\n', ' '));
        }
    }

    private static void line(StringBuilder text, String value) {
        for (String line : value.split("\n")) text.append("│   ").append(line).append('\n');
    }

    /** Reports the namespace's first site-local IPv4 address as the Wi-Fi network's link address. */
    private static void lan(Context context) throws Exception {
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!network.isUp() || network.getName().startsWith("tun")) continue;
            for (InterfaceAddress address : network.getInterfaceAddresses()) {
                if (address.getAddress() instanceof Inet4Address ip && ip.isSiteLocalAddress()) {
                    LinkProperties link = new LinkProperties();
                    link.setInterfaceName(network.getName());
                    link.addLinkAddress(new LinkAddress(ip, address.getNetworkPrefixLength()));
                    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
                    ((ShadowConnectivityManager) Shadow.extract(manager)).setLinkProperties(manager.getActiveNetwork(), link);
                    return;
                }
            }
        }
    }

    /** The start: the TV under Robolectric with the remote on standard input. */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Remote.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Android's Activity.getCurrentFocus, the view that has focus in the activity's window, which
     * TvActivity's remote handling asks on every key; Robolectric answers from a field of its own.
     * Register it (with the network shadows) in @Config.
     */
    @Implements(Activity.class)
    public static class Focus extends ShadowActivity {
        @RealObject private Activity activity;

        @Implementation protected View getCurrentFocus() {
            return activity.getWindow() == null ? null : activity.getWindow().getCurrentFocus();
        }
    }

    /**
     * The app's data folder (shared preferences, files, no_backup, cache) in STORAGE, where every
     * context of the app finds it, in place of Robolectric's throw-away one. Only the start uses it.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Storage extends ShadowContextImpl {
        @Implementation protected File getDataDir() { return new File(STORAGE, "data"); }
    }

    /** Run through JUnit only to get Robolectric's environment; a nested class, so no test run picks it up. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {ShadowTunBuilder.class,
            DeviceNetwork.Physical.class, DeviceNetwork.Vpn.class, SocketOwners.class, PackageSigning.Reads.class,
            PackageSigning.Verified.class, Focus.class, Storage.class})
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS and crypto, as the tests run the app
    public static class Remote {
        @BeforeClass public static void storage() throws Exception {
            Files.createDirectories(new File(STORAGE, "data").toPath());
            AndroidKeyStoreStandIn.install(new File(STORAGE, "keys").toPath());
        }

        @Test public void run() throws Exception { boot(System.out).remote(System.in); }
    }
}
