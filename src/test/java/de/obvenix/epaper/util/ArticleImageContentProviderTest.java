/*
 * Checks the articleimages content provider, whose URIs are the authority followed by an absolute
 * file path. A file under the files folder opens read-only and returns its bytes. A file in the
 * cache folder fails with FileNotFoundException, whether it is named directly or reached through
 * "/../" from inside the files folder.
 */
package de.obvenix.epaper.util;

import static de.obvenix.epaper.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import de.obvenix.epaper.TestSupport;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;

/** Files inside the files folder are served read-only, others are refused. */
@RunWith(RobolectricTestRunner.class)
public class ArticleImageContentProviderTest extends TestSupport {

    @Test
    public void servesInsideAndRefusesOutside() throws Exception {
        File inside = new File(app().getFilesDir(), "bilder/1/seite1.jpg");
        inside.getParentFile().mkdirs();
        Files.write(inside.toPath(), "bild".getBytes());
        File outside = new File(app().getCacheDir(), "fremd.txt");
        Files.write(outside.toPath(), "fremd".getBytes());

        String base = "content://de.obvenix.epaper.articleimages";
        // Both the descriptor and the stream are closed by try-with-resources, so the file is not
        // left open when the refusal checks run.
        try (ParcelFileDescriptor fd = app().getContentResolver().openFileDescriptor(Uri.parse(base + inside.getAbsolutePath()), "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertEquals("bild", new String(in.readAllBytes()));
        }
        assertThrows(FileNotFoundException.class, () -> app().getContentResolver().openFileDescriptor(Uri.parse(base + outside.getAbsolutePath()), "r"));
        // As text this path begins inside the files folder but resolves outside it, so the
        // assertion passes only if the provider resolves the path before comparing it with the
        // folder.
        assertThrows(FileNotFoundException.class, () -> app().getContentResolver().openFileDescriptor(Uri.parse(base + app().getFilesDir() + "/../cache/fremd.txt"), "r"));
    }
}
