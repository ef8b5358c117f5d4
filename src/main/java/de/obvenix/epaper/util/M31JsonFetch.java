/*
 * Sends a GET request for a JSON object through the app's shared Volley queue and passes the
 * result or the error to the delegate.
 */
package de.obvenix.epaper.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;

/**
 * Lädt ein JSON-Objekt per GET über die Volley-Warteschlange des AppControllers.
 */
public class M31JsonFetch {

    private M31JsonFetchDelegate mDelegate;

    /**
     * context and requestId are not stored. Only the delegate is kept.
     */
    public M31JsonFetch(Context context, M31JsonFetchDelegate delegate, Integer requestId) {
        mDelegate = delegate;
    }

    public void getJsonResponse(String url, Integer requestId) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> mDelegate.didfinishFetchingJson(response, requestId),
                error -> mDelegate.didReceiveError(error));
        AppController.getInstance().getVolleyRequestQueue().add(request);
    }
}
