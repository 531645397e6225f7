// Stand-in for androidx.core's FileProvider (androidx.core is not served here): shares a file under the
// app's cache, external cache or files folder as content://<authority>/<folder>/<relative path>, opens
// such a Uri for reading and answers its DISPLAY_NAME and SIZE.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    /**
     * Roots are these three fixed folders, unlike androidx, which reads them from the provider's
     * paths XML.
     */
    private static final String[] FOLDERS = {"cache", "external_cache", "files"};

    private static File folder(Context context, String name) {
        switch (name) {
            case "cache":
                return context.getCacheDir();
            case "external_cache":
                return context.getExternalCacheDir();
            case "files":
                return context.getFilesDir();
            default:
                return null;
        }
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            for (String name : FOLDERS) {
                File root = folder(context, name);
                if (root == null) continue;
                String rootPath = root.getCanonicalPath();
                if (path.startsWith(rootPath + File.separator)) {
                    return new Uri.Builder()
                            .scheme("content")
                            .authority(authority)
                            .appendPath(name)
                            .appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/"))
                            .build();
                }
            }
        } catch (IOException ignored) {
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        int split = path.indexOf('/', 1);
        File root = split < 0 ? null : folder(getContext(), path.substring(1, split));
        if (root == null) throw new FileNotFoundException(uri.toString());
        return new File(root, path.substring(split + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = fileFor(uri);
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException error) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored and the file always opens read-only, unlike androidx, which honours
        // the requested mode.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Always octet-stream, unlike androidx, which takes the type from the file's extension.
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws, unlike androidx, which deletes the file and answers 1 or 0.
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
