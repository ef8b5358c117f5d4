/*
 * An AsyncTask that streams one URL into a file. It reports percentage progress and then the
 * target path to a PDFDownloadDelegate on the main thread. setDownloadParams must be called before
 * execute; the execute arguments are ignored. The data is written to a ".part" file, which is
 * renamed to the target only after the whole body has been read and deleted if an IOException
 * occurs.
 */
package de.obvenix.epaper.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import de.obvenix.epaper.Interfaces.PDFDownloadDelegate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Lädt eine Datei herunter. Endet der Zielpfad auf "/", wird die Datei in diesem Ordner unter dem
 * Dateinamen der URL gespeichert. Der Delegate erfährt das Ende auch nach einem Fehler.
 */
public class M31DownloadFile extends AsyncTask<String, Double, String> {

    private Context mContext;
    private String mPath;
    private String mUrl;
    private PDFDownloadDelegate mDelegate;
    /**
     * Number of files in the caller's whole download. Progress is divided by it, so one file
     * reports its share of the total.
     */
    private int mFilesCount = 1;

    public M31DownloadFile(Context context) {
        mContext = context;
    }

    public void setDownloadParams(String path, String url, PDFDownloadDelegate delegate) {
        mPath = path;
        mUrl = url;
        mDelegate = delegate;
    }

    public void setFilesCount(int count) {
        mFilesCount = count;
    }

    @Override
    protected String doInBackground(String... strings) {
        File target = new File(mPath);
        // "files/pdf/7/" plus a URL ending in "p1.pdf" gives "files/pdf/7/p1.pdf".
        if (mPath.endsWith("/")) {
            target = new File(target, Uri.parse(mUrl).getLastPathSegment());
        }
        target.getParentFile().mkdirs();
        File part = new File(target.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            // -1 when the server sends no length. Then no progress is published, but the file is
            // still saved.
            long length = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (length > 0) {
                        // 512 of 1024 bytes with mFilesCount 2 gives 100.0 * 512 / 1024 / 2 =
                        // 25.0.
                        publishProgress(100.0 * done / length / mFilesCount);
                    }
                }
            }
            part.renameTo(target);
        } catch (IOException e) {
            e.printStackTrace();
            part.delete();
        }
        // The delegate gets this path whether the download succeeded or not.
        return target.getPath();
    }

    @Override
    protected void onProgressUpdate(Double... values) {
        if (mDelegate != null) {
            mDelegate.onDownloadProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (mDelegate != null) {
            // The first argument is always 0.
            mDelegate.didFinishDocumentDownload(0, path);
        }
    }
}
