package de.obvenix.epaper.Models.Ads;

import org.json.JSONObject;

/**
 * Werbedaten aus getADData.php; das JSON-Objekt darf fehlen (null).
 */
public class ArticleBannerAd {
    public JSONObject data;

    public ArticleBannerAd(JSONObject json) {
        data = json;
    }
}
