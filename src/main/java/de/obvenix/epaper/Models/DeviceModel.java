package de.obvenix.epaper.Models;

/**
 * Daten für die Push-Registrierung eines Geräts.
 */
public class DeviceModel {
    public String devicename;
    public String data;
    public String deviceType;
    public String active;
}
