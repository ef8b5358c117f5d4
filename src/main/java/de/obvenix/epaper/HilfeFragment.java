/*
 * Help screen that shows the app version, the device's ANDROID_ID and the support website. It asks
 * the device API whether this device is registered for the logged-in user and writes the answer
 * into status. Buttons open an FAQ dialog whose HTML is fetched from the server, a mail chooser
 * addressed to the help address, and the website in a browser.
 */
package de.obvenix.epaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.M31JsonFetch;
import de.obvenix.epaper.util.PostRequestWithVolley;
import de.obvenix.epaper.util.VolleyPostResponseDelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HilfeFragment extends M31FragmentExt {

    private Integer mParam1;
    private Integer mParam2;
    /**
     * The response status this code treats as "not registered"; every other value counts as
     * registered.
     */
    private final int DEVICE_NOT_FOUND = 272;

    private OnFragmentInteractionListener mListener;
    private TextView status;
    /**
     * Supplies CompletePath, the base of the info page URLs in openAlertWindow.
     */
    private AppConfig config;

    public HilfeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(AppConfig.FRAGARGS1INT);
            mParam2 = getArguments().getInt(AppConfig.FRAGARGS2INT);
        }

        config = new AppConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_hilfe, container, false);

        final TextView androidversion   = view.findViewById(R.id.androidversion);
        final TextView urlwebsite       = view.findViewById(R.id.urlwebsite_textview);
        status                          = view.findViewById(R.id.status);
        final TextView geraeteid        = view.findViewById(R.id.geraeteid);
        urlwebsite.setText(AppConfig.urlWebsite);
        RelativeLayout faq_btn          = view.findViewById(R.id.faq_btn);
        RelativeLayout emailsend_btn    = view.findViewById(R.id.emailsend_btn);
        RelativeLayout url_btn          = view.findViewById(R.id.url_btn);

        if(getActivity() != null && getActivity().getPackageManager() != null){
            try {
                // Shows the installed versionName; if the package is not found, the text view
                // keeps its layout text.
                androidversion.setText(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Position 3 selects the FAQ page in openAlertWindow.
        faq_btn.setOnClickListener((View v) -> openAlertWindow(3));
        // The same ANDROID_ID is sent as deviceID in isDeviceRegistered.
        geraeteid.setText(Settings.Secure.getString(AppController.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID));

        // status is assigned above, before this request can write to it.
        isDeviceRegistered();

        emailsend_btn.setOnClickListener((View v) ->{
            Intent i = new Intent(Intent.ACTION_SEND);
            // The rfc822 type makes the chooser offer apps that handle e-mail.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL  , new String[]{AppConfig.helpMailAdress});
            try {
                // With no matching app, the exception is caught and nothing happens.
                startActivity(Intent.createChooser(i, "E-Mail senden..."));
            } catch (android.content.ActivityNotFoundException ex) {}
        });

        url_btn.setOnClickListener((View v) ->{
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.urlWebsite));
            startActivity(browserIntent);
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        mListener = null;
    }

    private void isDeviceRegistered(){

        // Without a logged-in user no request is made and the device is shown as not registered.
        UserModel user = AppController.getInstance().getUserdatamodel();

        if(user != null){

            Map<String, String> postparams = new HashMap<>();
            postparams.put("methodName", "isDeviceRegistered");
            postparams.put("namespace", "m31\\API\\DeviceMethods");

            // Gives args such as {"deviceID": "<id>", "login": "<login>", "clientID": "1"}; the
            // login is escaped with JSONObject.quote.
            postparams.put("args", "{\"deviceID\": \""+ Settings.Secure.getString(AppController.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID)+ "\", \"login\": " + JSONObject.quote(user.login) + ", \"clientID\": \"1\"}");

            if(getContext() != null && getContext().getApplicationContext() != null){
                PostRequestWithVolley req = new PostRequestWithVolley(AppConfig.getDeviceRequestURL(),
                        getContext().getApplicationContext(), postparams, new VolleyPostResponseDelegate() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject responseObject = new JSONObject(result);
                            // optInt gives 0 for a missing status, which counts as registered; a
                            // missing "response" object throws, is caught, and status stays
                            // unchanged.
                            if(responseObject.getJSONObject("response").optInt("status") == DEVICE_NOT_FOUND){
                                status.setText("Gerät nicht registriert");
                            }else{
                                status.setText("Gerät registriert");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(VolleyError error) {
                        // Any network or server error shows a fetch error rather than a
                        // registration state.
                        status.setText("Fehler beim Abruf der Information!");
                    }
                });
                req.startRequest();
            }

        }else{
            status.setText("Gerät nicht registriert");
        }


    }

    /**
     * Positions 0 to 3 load the agb, datenschutz, impressum and faq pages; any other position
     * shows an empty dialog.
     */
    private void openAlertWindow(int position){

        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.fragment_webview, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);

        final WebView webview = alertLayout.findViewById(R.id.webview);
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webview.getSettings();
        // JavaScript is enabled for the HTML loaded into the dialog.
        webSettings.setJavaScriptEnabled(true);

        // The last argument and the request id passed below are both 1.
        M31JsonFetch jsonFetch = new M31JsonFetch(getContext().getApplicationContext(), new M31JsonFetchDelegate() {
            @Override
            public boolean didfinishFetchingJson(JSONObject result, Integer requestId) {
                // The "content" field is shown as HTML without a base URL; a missing field gives
                // an empty page.
                webview.loadDataWithBaseURL(null, result.optString("content"), "text/html", "UTF-8", null);
                return false;
            }

            @Override
            public void didReceiveError(VolleyError error) {

            }
        }, 1);

        if(position == 0){
            jsonFetch.getJsonResponse(config.CompletePath+"getInfoData.php?info=agb", 1);
        }else if(position == 1){
            jsonFetch.getJsonResponse(config.CompletePath+"getInfoData.php?info=datenschutz", 1);
        }else if(position == 2){
            jsonFetch.getJsonResponse(config.CompletePath+"getInfoData.php?info=impressum", 1);
        }else if(position == 3){
            jsonFetch.getJsonResponse(config.CompletePath+"getInfoData.php?info=faq", 1);
        }

        // The dialog is shown at once, and the HTML fills in when the fetch returns.
        alert.setView(alertLayout);
        alert.setPositiveButton("Schließen", (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = alert.create();
        dialog.show();
    }
}
