/*
 * Entry screen that hides the action bar and decides which activity comes next. When online it
 * downloads a landing-page archive, unzips it on a background task and hands the extract folder
 * on. In parallel it requests ad data and stores it in AdSingleton. When offline it reuses the
 * folder extracted on an earlier run after a 200 ms delay. The "firststartapp3.0" preference
 * chooses between the tutorial and the main screen.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;

import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Interfaces.PDFDownloadDelegate;
import de.obvenix.epaper.Models.Ads.ArticleBannerAd;
import de.obvenix.epaper.Models.Ads.IssueBannerAdModel;
import de.obvenix.epaper.Models.Ads.htmlAdData;
import de.obvenix.epaper.util.AdSingleton;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.M31DownloadFile;
import de.obvenix.epaper.util.M31JsonFetch;
import de.obvenix.epaper.util.M31Utils;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity{
    private SharedPreferences pref;



    private void hide() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        hide();


        AppConfig config = new AppConfig();
        // Private "appconfig" preferences, read later in setSplashScreen for the first-start flag.
        pref = getSharedPreferences("appconfig", Context.MODE_PRIVATE);
        M31JsonFetch jsonFetch = new M31JsonFetch(this, new M31JsonFetchDelegate() {

            @Override
            public boolean didfinishFetchingJson(JSONObject responseJSON, Integer requestId) {
                parseAdsJson(responseJSON);
                return false;
            }

            @Override
            public void didReceiveError(VolleyError error) {

            }
        },0);

        // Online, the next screen opens only after download and unzip finish; the ad request runs
        // alongside and does not hold the splash.
        if(M31Utils.isOnline(getApplicationContext())) {
            // Lädt das ZIP  Packet herunter und entpackt es
            downloadExtractPackage();
            // Request id 0 matches the id given to the fetcher. The response goes to parseAdsJson
            // through the delegate above.
            jsonFetch.getJsonResponse(config.CompletePath + "/getADData.php?appVersion=5.1:2500",0);
        } else
            setSplashScreen(200, new File(getFilesDir()+"/landingpage_extract/"));

    }

    /**
     * Posts the transition on the main looper after durationMillis, so with 0 it still runs
     * asynchronously after the current message.
     */
    private void setSplashScreen(final int durationMillis, final File unzippath) {
        new Handler().postDelayed(() -> {
            Intent i = null;
            // The flag defaults to true, so a fresh install goes to the tutorial; this code only
            // reads it and never clears it.
            if (pref.getBoolean("firststartapp3.0", true)) {
                // listFiles returns null if the "bilder" cache folder is missing, which the null
                // check covers.
                File[] children = new File(getCacheDir(), "bilder").listFiles();
                if (children != null) {
                    for (File child : children) {
                        child.delete();
                    }
                }
                i = new Intent(this, TutorialActivity.class);
            } else {
                i = new Intent(this, MainActivity.class);
            }
            // File is Serializable, so the extract folder travels as a serializable extra under
            // "unzippath".
            i.putExtra("unzippath", unzippath);
            startActivity(i);
            // Finishing removes the splash from the back stack, so Back in the next screen does
            // not return here.
            finish();
        }, durationMillis);
    }

    /**
     * optJSONObject yields null for any missing key, and that null is passed unchanged into the
     * model constructor. A null response leaves the singleton untouched.
     */
    private void parseAdsJson(JSONObject responseJSON) {
        if (responseJSON != null) {
            JSONObject jsonIssueAdBanner = responseJSON.optJSONObject("IssueBannerAd");
            JSONObject jsonArticleAd = responseJSON.optJSONObject("ArticleBannerAd");
            JSONObject jsonhtmlAdData = responseJSON.optJSONObject("htmlAdData");

            AdSingleton.getInstance().sethtmlAdData(new htmlAdData(jsonhtmlAdData));
            AdSingleton.getInstance().setArticleBannerAd(new ArticleBannerAd(jsonArticleAd));
            AdSingleton.getInstance().setIssueBannerAd(new IssueBannerAdModel(jsonIssueAdBanner));
        }
    }
    interface  ZipDelegate{
        void unzipped(File unzipPath);
    }
    /**
     * Static nested class, so it holds only the delegate and the two paths rather than an implicit
     * activity reference.
     */
    private static class UnzipTask extends AsyncTask<String, Void, Void>{
        private ZipDelegate  mDelegate;
        private File mZipArchiv,mUnzipPath;
        UnzipTask(ZipDelegate delegate, File zipArchiv,File unzipPath){
            mDelegate=delegate;
            mZipArchiv=zipArchiv;
            mUnzipPath=unzipPath;
        }
        @Override
        protected Void doInBackground(String... strings) {
            try {
                M31Utils.unzip(mZipArchiv,mUnzipPath);
            } catch (IOException e) {
                // An unzip failure is only logged; the delegate below still fires, so the next
                // screen opens with a partial or stale folder.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // onPostExecute runs on the UI thread, so the delegate can post the screen transition
            // directly.
            if (mDelegate!=null) {
                mDelegate.unzipped(mUnzipPath);
            }
        }
    }
    /**
     * Downloads the archive to files/landingpage/current3.arc, then unzips it into
     * files/landingpage_extract/ and opens the next screen with delay 0.
     */
    private void  downloadExtractPackage(){

        final String URL = new AppConfig().CompletePath +"landingpage/current3.arc";
        M31DownloadFile downloader;
        downloader = new M31DownloadFile(getApplicationContext());
        // One file is expected, so this single download completes the batch and triggers
        // didFinishDocumentDownload.
        downloader.setFilesCount(1);
        downloader.setDownloadParams(getFilesDir()+"/landingpage/current3.arc",URL,new PDFDownloadDelegate() {
            @Override
            public void didFinishDocumentDownload(Integer docId, String pdfPath) {
               // The unzip source repeats the download target path instead of using pdfPath, so
               // both must stay in sync.
               UnzipTask unzip = new UnzipTask(new ZipDelegate() {
                   @Override
                   public void unzipped(File unzipPath) {
                       setSplashScreen(0, unzipPath);
                   }
               },new File(getFilesDir()+"/landingpage/current3.arc"),new File(getFilesDir()+"/landingpage_extract/"));
               unzip.execute();
            }

            @Override
            public void onDownloadProgress(double progress) {

            }
        });
        downloader.execute();
    }
}
