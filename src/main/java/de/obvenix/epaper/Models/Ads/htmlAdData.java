package de.obvenix.epaper.Models.Ads;

import org.json.JSONObject;

/**
 * Werbedaten aus getADData.php; das JSON-Objekt darf fehlen (null).
 */
public class htmlAdData {
    public JSONObject data;

    public htmlAdData(JSONObject json) {
        data = json;
    }
}
