/*
 * Landing page that shows a local HTML app in a WebView and turns messages from it into
 * navigation. The page is index.html from the directory passed to the activity as "unzippath",
 * loaded through a FileProvider URI. After the first finished load, appData.loadCards() is run in
 * the page. The page then calls Android.postMessage: card ids choose between the issues overview
 * fragment and a MyWebView activity, and plain links always open MyWebView.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.BuildRubrikenMenu;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.SectionModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.FirebaseOpts;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class StartPage extends M31FragmentExt implements BuildRubrikenMenu{

    private OnFragmentInteractionListener mListener;
    private Integer mParam1;
    private Integer mParam2;

    private WebView mWebview;
    private AppConfig mAppConfig;
    private SharedPreferences pref;
    /**
     * Makes sure loadCards runs only after the first finished load, not on later navigations in
     * the WebView.
     */
    private boolean first = true;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(AppConfig.FRAGARGS1INT);
            mParam2 = getArguments().getInt(AppConfig.FRAGARGS2INT);
        }

        pref = getActivity().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_landing_page, container, false);

        // Sends a screen-open analytics event for the landing page.
        FirebaseOpts.AnalyticsEvent event = new FirebaseOpts.AnalyticsEvent(0,
                "SCREEN",
                "SCREEN_OPEN",
                "Landingpage",
                1,
                "event_screen");
        FirebaseOpts.sendFirebaseAnalytics(event, getContext().getApplicationContext());

        mWebview = view.findViewById(R.id.landingpage_webview);
        mWebview.getSettings().setJavaScriptEnabled(true); // enable javascript
        mWebview.setWebChromeClient(new WebChromeClient());
        // Remote debugging of the WebViews only in a debuggable build.
        WebView.setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // LOAD_NO_CACHE makes the WebView read the content fresh on every load.
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (first) {
                    // A javascript: URL runs the snippet inside the loaded page.
                    mWebview.loadUrl("javascript:(function() { appData.loadCards();})()");
                    first = false;
                }
            }
        });
        // Exposes JSInterface to the page as the global object Android.
        mWebview.addJavascriptInterface(new JSInterface(), "Android");

        mAppConfig = new AppConfig();
        // The activity's extras must hold a File under "unzippath"; the page is its
        // files/index.html.
        File unzipdir = (File) getActivity().getIntent().getExtras().getSerializable("unzippath");
        File indexfile = new File(unzipdir + "/files/index.html");
        Uri fileURI = FileProvider.getUriForFile(getContext().getApplicationContext(),
                getActivity().getPackageName() + ".provider",indexfile);

        mWebview.loadUrl(fileURI.toString());


        return view;
    }


    public class JSInterface
    {
        @JavascriptInterface
        public boolean postMessage( String param )
        {
            JSONObject obj = null;

            try {
                // Expects either {"card": {"id": ..., "target": ...}} or {"link": ...}; other
                // messages are ignored.
                obj = new JSONObject(param);

                if(obj.has("card")){
                    JSONObject card = obj.getJSONObject("card");

                    int id = card.getInt("id");
                    String target = card.getString("target");
                    target = target.replace("vc::WebView::", "");

                    // Id 1 opens the issues overview, ids 2 to 6 open the target in MyWebView, and
                    // other ids do nothing.
                    switch (id){
                        case 1:
                            mListener.runFragment(uebersicht_ausgaben_gesamt.class,0,0,null);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            Intent intent = new Intent(getContext().getApplicationContext(), MyWebView.class);
                            intent.putExtra("url", target);
                            // targets on the login portal get a login field
                            intent.putExtra("login", target.contains("login-portal.example"));
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                }else if(obj.has("link")){
                    String link = obj.getString("link");

                    Intent intent = new Intent(getContext().getApplicationContext(), MyWebView.class);
                    intent.putExtra("url", link);
                    startActivity(intent);
                }
            } catch (JSONException e) {
                // Malformed JSON or missing fields are only logged.
                e.printStackTrace();
            }

            // Always returns false to the page.
            return false;
        }
    }

    @Override
    public void rubrikenGeladen(LinkedList<SectionModel> sections) {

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


}
