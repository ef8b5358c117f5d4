/*
 * Shows four legal-information buttons and, on a tap, opens a dialog whose WebView is filled with
 * HTML fetched from the server. Each button passes a numeric code to openAlertWindow, which picks
 * the matching info query, starts an asynchronous JSON request and shows the dialog at once. When
 * the response arrives, the delegate writes its "content" field into that dialog's WebView. The
 * host activity must implement OnFragmentInteractionListener, or attaching fails.
 */
package de.obvenix.epaper;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.M31JsonFetch;

import org.json.JSONObject;

public class RechtlichesFragment extends M31FragmentExt {
    private OnFragmentInteractionListener mListener;
    private AppConfig config;
    private Integer mParam1;
    private Integer mParam2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt returns 0 for a missing key, so both params become 0 rather than staying
        // null when arguments exist without these keys.
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(AppConfig.FRAGARGS1INT);
            mParam2 = getArguments().getInt(AppConfig.FRAGARGS2INT);
        }
        // The config instance supplies CompletePath, the base URL for every info request built in
        // openAlertWindow.
        config=new AppConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rechtliches, container, false);
        RelativeLayout agb_btn, impressum_btn, datenschutz_btn, lizenzen_btn;
        agb_btn = view.findViewById(R.id.agb_btn);
        impressum_btn = view.findViewById(R.id.impressum_btn);
        datenschutz_btn = view.findViewById(R.id.datenschutz_btn);
        lizenzen_btn = view.findViewById(R.id.lizenzen_btn);
        // The codes do not follow layout order: 0 is AGB, 1 Datenschutz, 2 Impressum and 3 the
        // licence page, matching the branches in openAlertWindow.
        agb_btn.setOnClickListener(v->openAlertWindow(0));
        impressum_btn.setOnClickListener(v->openAlertWindow(2));
        datenschutz_btn.setOnClickListener(v->openAlertWindow(1));
        lizenzen_btn.setOnClickListener(v->openAlertWindow(3));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface throws here, so the fragment cannot be
        // attached to it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener on detach keeps the fragment from holding the activity after it is
        // gone.
        mListener = null;
    }

    /**
     * Builds a new WebView layout and dialog on every call, so repeated taps open independent
     * dialogs. An unknown code sends no request and leaves the WebView blank.
     */
    private void openAlertWindow(int ressource){
        LayoutInflater inflater=getLayoutInflater();

        View v = inflater.inflate(R.layout.fragment_webview,null);

        WebView webview = v.findViewById(R.id.webview);
        webview.setWebChromeClient(new WebChromeClient());
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webview.setWebViewClient(new WebViewClient());
        WebSettings settings=webview.getSettings();

        settings.setJavaScriptEnabled(true);
        // Without a context no request is made, but the dialog below still opens, with an empty
        // page.
        if (getContext()!=null && getContext().getApplicationContext()!=null) {
            M31JsonFetch jsonFetch = new M31JsonFetch(getContext().getApplicationContext(), new M31JsonFetchDelegate() {

                @Override
                public boolean didfinishFetchingJson(JSONObject responseJSON, Integer id) {
                    // The base URL is null and the HTML comes straight from the response. A
                    // response without a "content" key gives an empty page.
                    webview.loadDataWithBaseURL(null, responseJSON.optString("content"), "text/html", "UTF-8", null);
                    return false;
                }

                @Override
                public void didReceiveError(VolleyError error) {

                }
            },1);
            if (ressource == 0) {
                jsonFetch.getJsonResponse(config.CompletePath + "getInfoData.php?info=agb",1);
            } else if (ressource == 1) {
                jsonFetch.getJsonResponse(config.CompletePath + "getInfoData.php?info=datenschutz",1);
            } else if (ressource == 2) {
                jsonFetch.getJsonResponse(config.CompletePath + "getInfoData.php?info=impressum",1);
            } else if ( ressource ==3){
                jsonFetch.getJsonResponse(config.CompletePath + "getInfoData.php?info=infoandroid",1);
            }
        }

        // The dialog is shown before the response arrives; the page appears in it once the
        // callback above runs.
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Light_Dialog_Alert);
            builder.setView(v);
            builder.setPositiveButton("Schließen", (dialog, id) -> {
                dialog.dismiss();
            }).create().show();
        }
    }
}
