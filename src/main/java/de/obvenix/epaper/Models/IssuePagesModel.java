package de.obvenix.epaper.Models;

/**
 * Eine Seite einer Ausgabe mit ihren Dateien (PDF und Bild).
 */
public class IssuePagesModel {
    public int id;
    public int pageno;
    public String pdfFile;
    public String jpegFile;
    public String hash;
    public int width;
    public int height;
    public String pageSection;
}
