// Stand-in for the support library's FileProvider (served only as an AAR): content URIs for files
// in the app's files directory ("files") and in external storage ("external"), and the provider
// that serves them: open, query for name and size, type.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {

    /**
     * Fixed roots named files and external, unlike the support library's FileProvider, which takes
     * its roots from the paths XML named in the provider's meta-data.
     */
    private static File[] roots(Context context) {
        return new File[]{context.getFilesDir(), Environment.getExternalStorageDirectory()};
    }

    private static final String[] ROOT_NAMES = {"files", "external"};

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            File[] roots = roots(context);
            for (int i = 0; i < roots.length; i++) {
                String root = roots[i].getCanonicalPath();
                if (path.startsWith(root + "/"))
                    return new Uri.Builder().scheme("content").authority(authority)
                            .encodedPath(ROOT_NAMES[i] + "/" + Uri.encode(path.substring(root.length() + 1), "/")).build();
            }
        }
        catch (IOException e) {}
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    private File fileForUri(Uri uri) throws FileNotFoundException {
        String path = uri.getPath().substring(1);
        int slash = path.indexOf('/');
        File[] roots = roots(getContext());
        for (int i = 0; i < roots.length && slash > 0; i++) {
            if (ROOT_NAMES[i].equals(path.substring(0, slash))) {
                try {
                    File file = new File(roots[i], path.substring(slash + 1)).getCanonicalFile();
                    if (file.getPath().startsWith(roots[i].getCanonicalPath() + "/"))
                        return file;
                }
                catch (IOException e) {}
            }
        }
        throw new FileNotFoundException("No file for " + uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Always opens read-only and ignores mode, unlike the support library's FileProvider,
        // which opens with the mode asked for.
        return ParcelFileDescriptor.open(fileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileForUri(uri);
        }
        catch (FileNotFoundException e) {
            return null;
        }
        String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++)
            row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName() : OpenableColumns.SIZE.equals(columns[i]) ? (Object)file.length() : null;
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        String extension = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "";
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws, unlike the support library's FileProvider, which deletes the file and returns 1,
        // or 0 if that fails.
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
