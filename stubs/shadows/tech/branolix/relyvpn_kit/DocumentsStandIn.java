// Stand-in for a documents provider of Android's file picker (Storage Access Framework), here the
// Downloads one (authority "com.android.providers.downloads.documents"), which Robolectric lacks. Each
// document is a file offered with add(); its URI is content://<authority>/document/msf:<n>, as on a
// device, and its display name is the file's name. Put in place with DocumentsStandIn.install() once the
// Robolectric app is running.
package tech.branolix.relyvpn_kit;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class DocumentsStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.android.providers.downloads.documents";
    private final List<File> documents = new ArrayList<>();

    /** Registers a new stand-in as the Downloads documents provider. */
    public static DocumentsStandIn install() {
        return Robolectric.setupContentProvider(DocumentsStandIn.class, AUTHORITY);
    }

    /** Offers the file as a document and returns the document's URI. */
    public Uri add(File file) {
        documents.add(file);
        return DocumentsContract.buildDocumentUri(AUTHORITY, "msf:" + documents.size());
    }

    private File file(Uri uri) {
        return documents.get(Integer.parseInt(DocumentsContract.getDocumentId(uri).substring(4)) - 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The document's display name (OpenableColumns.DISPLAY_NAME). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The projection is ignored and only DISPLAY_NAME comes back, without the
        // OpenableColumns.SIZE that real providers give.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        cursor.addRow(new Object[] {file(uri).getName()});
        return cursor;
    }

    /** Opens the document's file: "r" to read, "w" or "wt" to write it afresh. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Android's DocumentsProvider throws UnsupportedOperationException for insert, update and
        // delete; here they do nothing and return null or 0.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
