/*
 * Full-screen activity that loads the URL from the intent extra "url" into a WebView with
 * JavaScript enabled. When the "login" extra is true, it builds a form-encoded body from the
 * current user's login and passwort fields and sends it as a POST; otherwise it issues a plain
 * GET. A WebViewClient shows the progress bar during each page load and keeps followed links
 * inside the WebView.
 */
package de.obvenix.epaper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.util.AppController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 *
 *Die MyWebView.java ist eine WebView Activity.
 */
public class MyWebView extends AppCompatActivity {

    private WebView webview;

    private ProgressBar progressbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_web_view);
        hide();
        webview = findViewById(R.id.webview);

        ImageButton goBack = findViewById(R.id.webGoBack);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps back only within the WebView history; it never finishes the activity.
                webview.goBack();
            }
        });
        progressbar = findViewById(R.id.progressbar);

        Intent intent = getIntent();
        String url = "";
        String postData = "";
        Boolean login = false;
        if(intent.getExtras() != null){
            url = intent.getExtras().getString("url");
            login = intent.getExtras().getBoolean("login");
            if(login){
                UserModel model = AppController.getInstance().getUserdatamodel();
                try {
                    // URLEncoder with UTF-8 escapes each value, so characters such as & or =
                    // inside them cannot split the form fields.
                    postData = "username=" + URLEncoder.encode(model.login, "UTF-8") + "&pass=" + URLEncoder.encode(model.passwort, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressbar.setVisibility(View.GONE);
                progressbar.setIndeterminate(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressbar.setVisibility(View.VISIBLE);
                progressbar.setIndeterminate(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every followed link inside this
                // WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        if(login){
            // getBytes uses the platform default charset, which is harmless here because the
            // URL-encoded body contains only ASCII characters.
            webview.postUrl(url, postData.getBytes());
        }else{
            webview.loadUrl(url);
        }
    }

    /**
     * Hides the action bar when the theme supplies one; the layout provides its own back button.
     */
    private void hide() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.hide();
        }
    }
}
