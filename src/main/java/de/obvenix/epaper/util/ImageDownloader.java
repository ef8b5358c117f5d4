/*
 * Downloads the JPEG image of every page of one or more issues into the files
 * M31Utils.getCachePictureFile names. Progress is reported to the delegate after each page.
 * executeDownload blocks while it works, so it must be called off the main thread. Images already
 * on disk are skipped, and a page that fails is logged and counted as done.
 */
package de.obvenix.epaper.util;

import android.content.Context;
import android.net.Uri;

import de.obvenix.epaper.Interfaces.IPictureDownloader;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.LinkedList;

/**
 * Lädt die Seitenbilder einer oder mehrerer Ausgaben in die Dateien, die M31Utils.getCachePictureFile
 * nennt. Läuft im Hintergrund-Thread des Aufrufers; vorhandene Bilder werden nicht erneut geladen.
 */
public class ImageDownloader {

    private LinkedList<IssuesModel> mIssues;
    private Context mContext;
    private IPictureDownloader mDelegate;

    public ImageDownloader(LinkedList<IssuesModel> issues, Context context, IPictureDownloader delegate) {
        mIssues = issues;
        mContext = context;
        mDelegate = delegate;
    }

    public ImageDownloader(IssuesModel issue, Context context, IPictureDownloader delegate) {
        // Wraps the single issue in a new list so both constructors share one code path.
        this(new LinkedList<>(), context, delegate);
        mIssues.add(issue);
    }

    public void executeDownload() {
        // total is counted before any download, so percentages refer to all pages of all issues.
        // With no pages the loop below never runs, and total is never used as a divisor.
        int total = 0;
        for (IssuesModel issue : mIssues) {
            total += issue.pages.size();
        }
        int done = 0;
        // One buffer reused for every page.
        byte[] buffer = new byte[8192];
        for (IssuesModel issue : mIssues) {
            for (IssuePagesModel page : issue.pages) {
                try {
                    File file = M31Utils.getCachePictureFile(Uri.parse(page.jpegFile), mContext, issue.id);
                    if (!file.exists()) {
                        // The image is written under a ".part" name and renamed only after a full
                        // copy. A broken download never carries the final name, so the exists
                        // check retries it next time.
                        File part = new File(file.getPath() + ".part");
                        try (InputStream in = new URL(page.jpegFile).openStream(); OutputStream out = new FileOutputStream(part)) {
                            M31Utils.copy(in, out, buffer);
                        }
                        part.renameTo(file);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Counted even after an error, so the last page always reports 100. With 7 pages,
                // page 3 reports 100 * 3 / 7 = 42 (integer division).
                done++;
                if (mDelegate != null) {
                    mDelegate.DownloadProgessUpdated(100 * done / total);
                }
            }
        }
    }
}
