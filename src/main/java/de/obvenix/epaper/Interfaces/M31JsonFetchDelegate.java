/*
 * Receives a fetched JSON object with its request id, or a Volley error.
 */
package de.obvenix.epaper.Interfaces;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface M31JsonFetchDelegate {
    boolean didfinishFetchingJson(JSONObject responseJSON, Integer requestId);

    void didReceiveError(VolleyError error);
}
