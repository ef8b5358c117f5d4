/*
 * Sends mParams as a form-encoded POST to mUrl on the app's shared Volley queue and passes the
 * reply to the delegate. onSuccess gets the response body as text, and onFailed gets the
 * VolleyError.
 */
package de.obvenix.epaper.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * Sendet die Formularfelder per POST und gibt die Antwort als Text an den Delegate.
 */
public class PostRequestWithVolley {

    private String mUrl;
    private Map<String, String> mParams;
    private VolleyPostResponseDelegate mDelegate;

    public PostRequestWithVolley(String url, Context context, Map<String, String> params, VolleyPostResponseDelegate delegate) {
        mUrl = url;
        mParams = params;
        mDelegate = delegate;
    }

    public void startRequest() {
        StringRequest request = new StringRequest(Request.Method.POST, mUrl,
                response -> mDelegate.onSuccess(response), error -> mDelegate.onFailed(error)) {
            // Volley asks this override for the form fields when it builds the request body, so
            // the stored map becomes the POST body.
            @Override
            protected Map<String, String> getParams() {
                return mParams;
            }
        };
        AppController.getInstance().getVolleyRequestQueue().add(request);
    }
}
