/*
 * Picture-download callbacks for progress as an int and for completion; the single-page reader
 * redraws its page on completion.
 */
package de.obvenix.epaper.Interfaces;

public interface IPictureDownloader {
    void DownloadProgessUpdated(int progress);

    void DownloadCompleted();
}
