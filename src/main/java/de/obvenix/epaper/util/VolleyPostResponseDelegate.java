/*
 * A pair of callbacks that receives the outcome of a PostRequestWithVolley call.
 */
package de.obvenix.epaper.util;

import com.android.volley.VolleyError;

public interface VolleyPostResponseDelegate {
    void onSuccess(String response);

    void onFailed(VolleyError error);
}
