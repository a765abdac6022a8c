// Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks. It keeps the
// entries of the MediaStore collections (Downloads, Images, ...) in memory and each entry's bytes in a
// file at RELATIVE_PATH/DISPLAY_NAME under external storage, as a device does. A selection is one
// "column = ?" with its value in selectionArgs, or none for every entry of the collection.
// Put in place with MediaStoreStandIn.install() once the Robolectric app is running.
package tech.branolix.relyvpn;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

public class MediaStoreStandIn extends ContentProvider {
    private static final String[] COLUMNS = {
            MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE,
            MediaColumns.RELATIVE_PATH, MediaColumns.IS_PENDING, MediaColumns.DATA,
    };
    /** The path of an entry's collection URI, kept with the entry and never queried. */
    private static final String COLLECTION = "collection";
    private final Map<Long, ContentValues> entries = new LinkedHashMap<>();
    private long lastId;

    /** Registers a new stand-in as the app's "media" provider. */
    public static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike MediaStore, a RELATIVE_PATH or DISPLAY_NAME left out gets no default, and a
        // duplicate name reuses the same file instead of being given a new name.
        File file = new File(Environment.getExternalStorageDirectory(),
                values.getAsString(MediaColumns.RELATIVE_PATH) + "/" + values.getAsString(MediaColumns.DISPLAY_NAME));
        file.getParentFile().mkdirs();
        ContentValues entry = new ContentValues(values);
        entry.put(MediaColumns._ID, ++lastId);
        entry.put(MediaColumns.DATA, file.getPath());
        entry.put(COLLECTION, uri.getPath());
        entries.put(lastId, entry);
        return ContentUris.withAppendedId(uri, lastId);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // sortOrder is ignored, so rows come in insertion order.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        for (ContentValues entry : select(uri, selection, selectionArgs)) {
            Object[] row = new Object[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) row[i] = entry.get(cursor.getColumnName(i));
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> selected = select(uri, selection, selectionArgs);
        // Unlike MediaStore, a changed DISPLAY_NAME or RELATIVE_PATH does not move the file, and
        // DATA keeps the old path.
        for (ContentValues entry : selected) entry.putAll(values);
        return selected.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> selected = select(uri, selection, selectionArgs);
        for (ContentValues entry : selected) {
            entries.remove(entry.getAsLong(MediaColumns._ID));
            new File(entry.getAsString(MediaColumns.DATA)).delete();
        }
        return selected.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Opens the entry's file: "r" to read, "w" or "wt" to write it afresh. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<ContentValues> selected = select(uri, null, null);
        if (selected.size() != 1) throw new FileNotFoundException(uri.toString());
        File file = new File(selected.get(0).getAsString(MediaColumns.DATA));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** The entries of a collection URI that match the selection, or the one entry of an entry URI. */
    private List<ContentValues> select(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> selected = new ArrayList<>();
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            ContentValues entry = entries.get(Long.parseLong(last));
            if (entry != null) selected.add(entry);
            return selected;
        }
        for (ContentValues entry : entries.values()) {
            if (!uri.getPath().equals(entry.getAsString(COLLECTION))) continue;
            if (selection != null && !selectionArgs[0].equals(
                    entry.getAsString(selection.substring(0, selection.indexOf('=')).trim()))) continue;
            selected.add(entry);
        }
        return selected;
    }
}
