/*
 * Serves files from the app's internal files directory to clients, opened read-only by URI. query,
 * getType, insert, delete and update all throw UnsupportedOperationException. onCreate records the
 * files directory, and openFile refuses any path that does not resolve inside it.
 */
package de.obvenix.epaper.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ArticleImageContentProvider extends ContentProvider {

    private File imageDir;

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {

        // Only the decoded URI path is used, as an absolute file path. The authority and query are
        // dropped.
        File theFile = new File(uri.getPath());

        if (!isInsideImageDir(theFile))
        {
            throw new FileNotFoundException("File not found: " + uri.getPath());
        }

        // The requested mode is ignored and the file is always opened read-only. If opening fails,
        // the error is logged and thrown on.
        ParcelFileDescriptor descriptor = null;
        try
        {
            descriptor = ParcelFileDescriptor.open(theFile,
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        catch (FileNotFoundException e)
        {
            Log.e("Content", "Error finding: "+theFile+"\n"+e);
            throw e;
        }
        return descriptor;

    }


    /**
     * Both paths are made canonical first, which resolves ".." and symbolic links, so files/../x
     * ends outside files and is refused. Adding a separator before the prefix test keeps a sibling
     * such as files2 from matching files. An I/O error, or an imageDir not yet set by onCreate,
     * counts as outside.
     */
    private boolean isInsideImageDir(File file) {
        if (imageDir == null) {
            return false;
        }
        try {
            String base = imageDir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
        // The base ContentProvider's default for this overload calls the two-argument openFile, so
        // the same directory check applies.
        return super.openFile(uri, mode, signal);
    }

    @Override
    public boolean onCreate() {

        // Subdirectories of this directory pass the check too, since only the path prefix is
        // compared.
        imageDir = getContext().getApplicationContext().getFilesDir();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri) {

        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        throw new UnsupportedOperationException("Not supported by this provider");
    }
}
