// Stand-in for the Radaee PDF library (com.radaee.pdf), which no registry here serves.
package com.radaee.pdf;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Prüft nur den Dateikopf: 0 für ein lesbares PDF, -10 wenn die Datei nicht zu öffnen ist, -3 wenn
 * sie nicht mit "%PDF-" beginnt.
 */
public class Document {

    public int Open(String path, String password) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            byte[] head = new byte[5];
            in.readFully(head);
            return "%PDF-".equals(new String(head, StandardCharsets.US_ASCII)) ? 0 : -3;
        } catch (EOFException e) {
            return -3;
        } catch (IOException e) {
            return -10;
        }
    }

    /** Open hält nichts offen. */
    public void Close() {
    }
}
