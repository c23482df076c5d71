/*
 * Read-only provider behind content://<package>.updates/candidate.apk, the URI UpdateCoordinator
 * hands to the system installer with a read grant. It serves only the verified download that
 * UpdateRepository leaves at cacheDir/updates/candidate.apk; every other path is unknown.
 */
package com.evlebex.nativeandroid.update;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    private static final String NAME = "candidate.apk", TYPE = "application/vnd.android.package-archive";

    @Override public boolean onCreate() { return true; }

    /** Null for any URI but the single candidate path, so nothing else in the cache is reachable. */
    private File file(Uri uri) {
        return ("/" + NAME).equals(uri.getPath()) ? new File(new File(getContext().getCacheDir(), "updates"), NAME) : null;
    }

    @Override public String getType(Uri uri) { return file(uri) == null ? null : TYPE; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (file == null || !"r".equals(mode)) throw new FileNotFoundException("UPDATE_URI");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Installers ask for the display name and size; only those columns exist. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = file(uri);
        if (file == null || !file.isFile()) return null;
        String[] columns = projection == null ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++)
            row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? NAME : OpenableColumns.SIZE.equals(columns[i]) ? file.length() : null;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("READ_ONLY"); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException("READ_ONLY"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException("READ_ONLY"); }
}
