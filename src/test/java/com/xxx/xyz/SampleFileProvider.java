/*
 * Serves files from a static test folder under the authority com.other.files, as another app's
 * provider would. query answers a cursor with one row naming the file when it exists in folder,
 * and openFile opens that file read-only. The write operations change nothing. Tests set folder
 * before a URI is resolved.
 */
package com.xxx.xyz;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Another app's provider in tests: content://AUTHORITY/<name> serves the file <name> of its folder, when it exists. */
public class SampleFileProvider extends ContentProvider {
    public static final String AUTHORITY = "com.other.files";
    public static File folder;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every requested column is null except the display name, which is the URI's last path
        // segment.
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? uri.getLastPathSegment() : null;
        }
        // a missing file has no row, as a provider answers for an item it doesn't hold
        if (new File(folder, uri.getLastPathSegment()).exists()) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored; the file is always opened read-only.
        return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
