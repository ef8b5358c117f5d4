package de.obvenix.epaper.Models;

/**
 * Ein Gerät aus der Geräteliste des Benutzers.
 */
public class Device {
    public String deviceid;
    public String system;
}
