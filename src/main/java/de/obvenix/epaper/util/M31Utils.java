/*
 * Static helpers: network state, screen size and density, the page image cache paths, unzipping,
 * stream copying, and resetting the login form.
 */
package de.obvenix.epaper.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Hilfsfunktionen für Netz, Bildschirm, Dateien und Login-Ansicht.
 */
public class M31Utils {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isTablet(Context context) {
        // True for large and extra-large screen layouts.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int convertDpToPixels(float dp, Context context) {
        // 16 dp at density 1.5 gives 24 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Bildschirmdiagonale in Zoll.
     */
    public static double getDisplayInch(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width and height in inches from the physical dpi. 1080 × 1920 px at 440 dpi gives about
        // 2.45 and 4.36, a diagonal of about 5.0.
        double x = dm.widthPixels / (double) dm.xdpi;
        double y = dm.heightPixels / (double) dm.ydpi;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Die Seitenbilder einer Ausgabe liegen unter files/bilder/<issueid>/ mit dem Dateinamen der URL.
     */
    public static File getCachePictureFile(Uri uri, Context context, int issueid) throws FileNotFoundException {
        // Creates the folder as a side effect. Issue 7 with a URL ending in "p1.jpg" gives
        // files/bilder/7/p1.jpg.
        File dir = new File(context.getFilesDir(), "bilder/" + issueid);
        dir.mkdirs();
        return new File(dir, uri.getLastPathSegment());
    }

    /**
     * Returns the same File as getCachePictureFile.
     */
    public static File getRealCachePictureFile(Uri uri, Context context, int issueid) throws FileNotFoundException {
        return getCachePictureFile(uri, context, issueid);
    }

    public static void unzip(File zipFile, File targetDirectory) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry ze;
            byte[] buffer = new byte[8192];
            while ((ze = zis.getNextEntry()) != null) {
                // The entry name is resolved against targetDirectory as it stands.
                File file = new File(targetDirectory, ze.getName());
                if (ze.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created even if the archive has no entry for them, or lists
                // them after the file.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(zis, out, buffer);
                }
            }
        }
    }

    /**
     * Copies until end of stream without closing either stream; the caller closes them. The buffer
     * is passed in so loops over many files can reuse one.
     */
    static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Setzt die Login-Ansicht auf abgemeldet zurück.
     */
    public static void setLoginViewNull(Button anmelde_btn, EditText benutzer, EditText passwort, ProgressBar loadingimage) {
        anmelde_btn.setText("Anmelden");
        benutzer.setText("");
        passwort.setText("");
        // Hides the progress bar and stops its indeterminate animation.
        loadingimage.setVisibility(View.GONE);
        loadingimage.setIndeterminate(false);
    }
}
