/*
 * Fragment that shows the page at AppConfig.weekliUrl in a WebView. One online check at view
 * creation picks between two states. When online, the spinner stays visible until the page
 * finishes loading. When offline, the WebView and the spinner are hidden and the no-WiFi icon is
 * shown. The check runs only when the view is created, so a connection that appears later needs a
 * new view.
 */
package de.obvenix.epaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.M31Utils;

/**
 * Die Prospekte der Woche als Webseite; ohne Internet das Symbol "kein WLAN".
 */
public class Prospekte extends M31FragmentExt {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.weekli_inserts_layout, container, false);
        WebView webview = view.findViewById(R.id.webview);
        ProgressBar loadingimage = view.findViewById(R.id.loadingimage);
        ImageView nowifi_icon = view.findViewById(R.id.nowifi_icon);

        // The application context is used for the check; getContext must still be non-null while
        // the view is being created.
        if (M31Utils.isOnline(getContext().getApplicationContext())) {
            nowifi_icon.setVisibility(View.GONE);
            loadingimage.setVisibility(View.VISIBLE);
            // JavaScript is enabled only in the online branch, before the load starts.
            webview.getSettings().setJavaScriptEnabled(true);
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Hiding an already hidden spinner has no effect, so repeated page-finished
                    // calls do no harm.
                    loadingimage.setVisibility(View.GONE);
                }
            });
            webview.loadUrl(AppConfig.weekliUrl);
        } else {
            webview.setVisibility(View.GONE);
            loadingimage.setVisibility(View.GONE);
            nowifi_icon.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
