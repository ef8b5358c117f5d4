/*
 * Callbacks for a document download: completion with its id and path, and progress as a double.
 */
package de.obvenix.epaper.Interfaces;

public interface PDFDownloadDelegate {
    void didFinishDocumentDownload(Integer docId, String pdfPath);

    void onDownloadProgress(double progress);
}
