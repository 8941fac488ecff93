// Stand-in for the TV launcher's content provider behind android.media.tv.TvContract (authority
// android.media.tv), which Robolectric does not have. Stores channels, preview programs and Watch
// Next programs as rows of an in-memory SQLite database whose columns are TvContract's, and channel
// logos as files. A device has it as a system provider; runs and tests register it the same way,
// e.g. Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY).
package stubs.tvprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TvProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        createTable("channel", TvContract.Channels.class);
        createTable("preview_program", TvContract.PreviewPrograms.class);
        createTable("watch_next_program", TvContract.WatchNextPrograms.class);
        return true;
    }

    private void createTable(String table, Class<?> columns) {
        Set<String> names = new LinkedHashSet<>();
        try {
            for (Field field : columns.getFields()) {
                field.setAccessible(true); // some come from TvContract's package-private interfaces
                if (field.getName().startsWith("COLUMN_")) names.add((String) field.get(null));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        names.remove(TvContract.BaseTvColumns._ID);
        db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(", ", names) + ")");
    }

    /** Narrows the selection to the row id for an item URI such as channel/3. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) return selection;
        return "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) return selectionArgs;
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[extra + 1];
        all[0] = segments.get(1);
        if (extra > 0) System.arraycopy(selectionArgs, 0, all, 1, extra);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(uri.getPathSegments().get(0), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores the values as given, whereas the system TV provider fills in the caller's package
        // name itself.
        return ContentUris.withAppendedId(uri, db.insertOrThrow(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(uri.getPathSegments().get(0), values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(uri.getPathSegments().get(0), where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike the system TV provider, which answers with TvContract's
        // MIME types such as Channels.CONTENT_TYPE.
        return null;
    }

    /** Channel logos: channel/ID/logo, kept as a file per channel. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File logo = new File(getContext().getCacheDir(), "channel-" + uri.getPathSegments().get(1) + "-logo");
        return ParcelFileDescriptor.open(logo, ParcelFileDescriptor.parseMode(mode));
    }
}
