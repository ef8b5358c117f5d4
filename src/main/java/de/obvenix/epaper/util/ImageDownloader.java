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
        this(new LinkedList<>(), context, delegate);
        mIssues.add(issue);
    }

    public void executeDownload() {
        LinkedList<IssuePagesModel> pages = new LinkedList<>();
        LinkedList<Integer> ids = new LinkedList<>();
        for (IssuesModel issue : mIssues) {
            for (IssuePagesModel page : issue.pages) {
                pages.add(page);
                ids.add(issue.id);
            }
        }
        byte[] buffer = new byte[8192];
        for (int i = 0; i < pages.size(); i++) {
            try {
                Uri uri = Uri.parse(pages.get(i).jpegFile);
                File file = M31Utils.getCachePictureFile(uri, mContext, ids.get(i));
                if (!file.exists()) {
                    File part = new File(file.getPath() + ".part");
                    try (InputStream in = new URL(pages.get(i).jpegFile).openStream(); OutputStream out = new FileOutputStream(part)) {
                        M31Utils.copy(in, out, buffer);
                    }
                    part.renameTo(file);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (mDelegate != null) {
                mDelegate.DownloadProgessUpdated(100 * (i + 1) / pages.size());
            }
        }
    }
}
