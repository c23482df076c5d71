package com.evlebex.nativeandroid.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evlebex.nativeandroid.GuardApplication;
import com.evlebex.nativeandroid.data.ControlAPI;
import com.evlebex.nativeandroid.data.SecureVault;
import com.evlebex.nativeandroid.update.UpdateCoordinator;
import com.evlebex.stubs.control.ControlStandIn;
import com.evlebex.stubs.device.AndroidKeyStoreStandIn;
import com.evlebex.stubs.device.PackageSigning;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The TV update (stubs/tv-update-apk.sh) from the control stand-in to the installer, in a namespace. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PackageSigning.Reads.class, PackageSigning.Verified.class})
public class TvUpdatesTest {
    private static final Path APK = Path.of("target/stand-in/tv-update.apk");
    private static ControlStandIn server;
    private Context app;

    @BeforeClass public static void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        server = ControlStandIn.start(Path.of("stubs/config/control.json"));
    }

    @AfterClass public static void stop() { server.stop(); }

    @Before public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PackageSigning.install(app);
        new ControlAPI(new SecureVault(app)).login("viewer@example.com", "remote-control-1");
    }

    @Test public void offeredUpdateIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateCoordinator updates = ((GuardApplication) app).updates();
        updates.attach(activity);
        updates.check(true);
        AlertDialog offer = await(() -> ShadowAlertDialog.getLatestAlertDialog());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.evlebex.vpn.tv.updates/candidate.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(Files.readAllBytes(APK), Files.readAllBytes(new File(app.getCacheDir(), "updates/candidate.apk").toPath()));
    }

    /** The body changes after the HEAD request advertised its checksum, as a tampered download would. */
    @Test public void bodyNotMatchingTheChecksumHeaderIsRefused() throws Exception {
        UpdateCoordinator.Offer offer = new TvUpdates(app).latest();
        assertEquals("1.0.22", offer.version());
        byte[] tampered = Files.readAllBytes(APK);
        tampered[100] ^= 1;
        Path file = Files.write(Files.createTempFile("tampered", ".apk"), tampered);
        Object served = server.config.getJSONObject("tvApk").get("file");
        server.config.getJSONObject("tvApk").put("file", file.toString());
        try {
            assertEquals("UPDATE_HASH", assertThrows(IOException.class, offer.download()::call).getMessage());
        } finally { server.config.getJSONObject("tvApk").put("file", served); }
        assertArrayEquals(new String[0], new File(app.getCacheDir(), "updates").list());
    }

    private static <T> T await(java.util.function.Supplier<T> value) throws InterruptedException {
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T seen = value.get();
            if (seen != null) return seen;
        }
        throw new AssertionError("timed out");
    }
}
