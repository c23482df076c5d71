package com.evlebex.nativeandroid.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateHandOffTest {
    @Test public void servesOnlyTheCandidateReadOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(UpdateProvider.class, "com.evlebex.vpn.tv.updates");
        File apk = new File(app.getCacheDir(), "updates/candidate.apk");
        assertTrue(apk.getParentFile().mkdirs());
        byte[] data = {'P', 'K', 3, 4, 42};
        Files.write(apk.toPath(), data);
        Files.write(new File(apk.getParentFile(), "candidate.part").toPath(), data);
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse("content://com.evlebex.vpn.tv.updates/candidate.apk");

        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri)) { assertArrayEquals(data, in.readAllBytes()); }
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("candidate.apk", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(data.length, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(
                Uri.parse("content://com.evlebex.vpn.tv.updates/candidate.part")));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
    }

    /** A button click dismisses without cancelling, so "later" must come from the button itself. */
    @Test public void promptButtonsAcceptOrSnooze() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            AlertDialog dialog = UpdatePrompt.create(activity, "1.0.22", () -> calls.add("accept"), () -> calls.add("later"));
            dialog.show();
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("accept", "later"), calls);
    }
}
