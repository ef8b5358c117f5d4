package de.obvenix.epaper.Models.Ads;

import org.json.JSONObject;

/**
 * Werbedaten aus getADData.php; das JSON-Objekt darf fehlen (null).
 */
public class IssueBannerAdModel {
    public JSONObject data;

    public IssueBannerAdModel(JSONObject json) {
        data = json;
    }
}
