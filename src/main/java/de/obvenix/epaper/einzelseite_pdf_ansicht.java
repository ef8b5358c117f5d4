/*
 * Fragment that shows one page image of an issue at a time, with back and forward buttons and a
 * page counter. onCreate picks the start index and asks the server for the issue list.
 * didfinishFetchingJson picks the issue by id, stores it with its pages, starts downloads for
 * missing page PDFs and a picture load task, then redraws. zeigeSeite runs again when pictures
 * complete, so an image appears once its cached file exists. ladeSeitenliste and
 * speichereSeitenliste are static so other callers can reuse the fetch and store steps.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.IPictureDownloader;
import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Interfaces.PDFDownloadDelegate;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.M31DownloadFile;
import de.obvenix.epaper.util.M31JsonFetch;
import de.obvenix.epaper.util.M31Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Leser: zeigt die Seiten einer Ausgabe einzeln als Bild. Die vollständige Seitenliste wird geladen
 * und gespeichert, PDFs und Bilder der Seiten werden heruntergeladen, die zuletzt gezeigte Seite
 * steht unter "lastsite_<id>".
 */
public class einzelseite_pdf_ansicht extends M31FragmentExt implements M31JsonFetchDelegate, PDFDownloadDelegate, IPictureDownloader {

    private OnFragmentInteractionListener mListener;
    private SharedPreferences mPref;
    private IssuesModel mIssue;
    /**
     * Zero-based index into mIssue.pages; the counter shows it plus one.
     */
    private int mSeite;
    private ImageView mSeitenbild;
    private TextView mSeitentext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mObject is inherited from M31FragmentExt and must hold an IssuesModel; another type
        // fails this cast, and null fails at mIssue.id below.
        mIssue = (IssuesModel) mObject;
        mPref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
        // Die Listen übergeben die id der Ausgabe (dann die zuletzt gelesene Seite), die
        // Seitenübersicht den Index der Seite.
        int param1 = getArguments() != null ? getArguments().getInt(AppConfig.FRAGARGS1INT) : 0;
        // E.g. for issue id 120, an argument of 120 resumes at the stored index (0 if none is
        // stored), while an argument of 3 opens index 3. A page index equal to the issue id is
        // therefore read as a resume.
        mSeite = param1 == mIssue.id ? mPref.getInt("lastsite_" + mIssue.id, 0) : param1;

        // The request starts before the view exists; zeigeSeite returns early if the answer
        // arrives before onCreateView.
        ladeSeitenliste(getContext(), mIssue, this);
    }

    /** Fragt die Ausgaben der Zeitung ab, zu der die Ausgabe gehört; die Antwort geht an delegate. */
    static void ladeSeitenliste(Context context, IssuesModel issue, M31JsonFetchDelegate delegate) {
        // The fetcher gets request id 200 and the call gets 0. Spaces in the raw issue name become
        // %20, e.g. "Morgen Post" gives issuename=Morgen%20Post. The timestamp parameter differs
        // on every call.
        new M31JsonFetch(context.getApplicationContext(), delegate, 200).getJsonResponse(new AppConfig().CompletePath
                + "getIssuesV3.php?issuename=" + issue.getRawIssueName().replace(" ", "%20") + "&timestamp=" + System.currentTimeMillis(), 0);
    }

    /**
     * Nimmt aus der Antwort von ladeSeitenliste die Ausgabe mit der id und speichert sie mit allen
     * Seiten; null, wenn die Antwort sie nicht enthält.
     */
    static IssuesModel speichereSeitenliste(Context context, JSONObject jObj, int id) throws JSONException {
        // A missing "issues" array, or a required field missing in the matching entry, throws
        // JSONException to the caller. Entries with other ids are skipped before their pages are
        // read.
        JSONArray issues = jObj.getJSONArray("issues");
        for (int i = 0; i < issues.length(); i++) {
            JSONObject loopObj = issues.getJSONObject(i);
            if (loopObj.getInt("id") != id) {
                continue;
            }
            IssuesModel geladen = new IssuesModel(loopObj);
            JSONArray pagesarray = loopObj.getJSONArray("pages");
            for (int p = 0; p < pagesarray.length(); p++) {
                JSONObject pageloopObj = pagesarray.getJSONObject(p);
                IssuePagesModel pageobj = new IssuePagesModel();
                pageobj.pdfFile = pageloopObj.getString("pdfFile");
                pageobj.jpegFile = pageloopObj.getString("jpegFile");
                pageobj.hash = pageloopObj.getString("hash");
                pageobj.height = pageloopObj.getInt("height");
                pageobj.width = pageloopObj.getInt("width");
                pageobj.pageno = pageloopObj.getInt("pageno");
                pageobj.id = pageloopObj.getInt("id");
                // The section is optional and defaults to an empty string; every other page field
                // is required.
                pageobj.pageSection = pageloopObj.optString("section", "");
                geladen.pages.add(pageobj);
            }
            DBConnect.initialize(context);
            DBConnect.getInstance().saveIssues(Collections.singletonList(geladen));
            // Only the first entry with the id is saved and returned; later entries with the same
            // id are never reached.
            return geladen;
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_einzelseite_pdf_ansicht, container, false);
        mSeitenbild = view.findViewById(R.id.seitenbild);
        mSeitentext = view.findViewById(R.id.seitentext);
        view.findViewById(R.id.btn_zurueck).setOnClickListener(v -> {
            if (mSeite > 0) {
                mSeite--;
                zeigeSeite();
            }
        });
        view.findViewById(R.id.btn_weiter).setOnClickListener(v -> {
            // The two buttons keep the index within 0 to size-1. With an empty page list, forward
            // does nothing because size-1 is -1.
            if (mSeite < mIssue.pages.size() - 1) {
                mSeite++;
                zeigeSeite();
            }
        });
        // The issue id is passed as the second int and the issue itself as the object.
        view.findViewById(R.id.btn_seitenuebersicht).setOnClickListener(v -> mListener.runFragment(AusgabenViewpager.class, 0, mIssue.id, mIssue));
        // Draws once with whatever pages the model already has, which may be nothing before the
        // fetch answers.
        zeigeSeite();
        return view;
    }

    private void zeigeSeite() {
        // Skips drawing while the view is not created, while the fragment is detached, or while
        // the index is past the loaded pages. E.g. a saved index 12 on a model with 10 pages waits
        // for the full list.
        if (mSeitentext == null || getContext() == null || mSeite >= mIssue.pages.size()) {
            return;
        }
        mSeitentext.setText("Seite " + (mSeite + 1) + " von " + mIssue.pages.size());
        // The index is saved on every display, including the first, so reopening from a list
        // returns to this page.
        mPref.edit().putInt("lastsite_" + mIssue.id, mSeite).apply();
        try {
            // The image is read only from this issue's picture cache. A missing file clears the
            // image instead of loading it, and a later DownloadCompleted call draws it.
            File bild = M31Utils.getCachePictureFile(Uri.parse(mIssue.pages.get(mSeite).jpegFile), getContext().getApplicationContext(), mIssue.id);
            mSeitenbild.setImageBitmap(bild.exists() ? BitmapFactory.decodeFile(bild.getPath()) : null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** Lädt zur gespeicherten vollständigen Seitenliste fehlende PDFs und die Seitenbilder. */
    @Override
    public boolean didfinishFetchingJson(JSONObject jObj, Integer requestType) {
        // A response that arrives after the fragment is detached is dropped.
        if (getContext() == null) {
            return false;
        }
        Context context = getContext().getApplicationContext();
        try {
            // If the response lacks this id, the old model stays and no downloads start.
            IssuesModel geladen = speichereSeitenliste(context, jObj, mIssue.id);
            if (geladen == null) {
                return false;
            }
            mIssue = geladen;
            for (IssuePagesModel page : mIssue.pages) {
                // A page's PDF path is the files directory plus /pdf/<issue id>/ plus the last
                // segment of its URL, e.g. .../pdf/120/seite1.pdf for a URL ending in seite1.pdf.
                // A download task starts only for a missing file, one task per such page.
                if (!new File(context.getFilesDir() + "/pdf/" + mIssue.id + "/" + Uri.parse(page.pdfFile).getLastPathSegment()).exists()) {
                    M31DownloadFile task = new M31DownloadFile(context);
                    task.setDownloadParams(context.getFilesDir() + "/pdf/" + mIssue.id + "/", page.pdfFile, this);
                    // Each task gets the total page count, not the number of missing files.
                    task.setFilesCount(mIssue.pages.size());
                    task.execute();
                }
            }
            // This fragment is passed as the picture callback, and its DownloadCompleted redraws
            // the current page.
            new AusgabenViewpager.PictureLoadTask(this, mIssue).execute();
            zeigeSeite();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns false in every case, including after a successful load.
        return false;
    }

    /**
     * Fetch errors and PDF progress and completion are ignored; the reader keeps showing what it
     * already has.
     */
    @Override
    public void didReceiveError(VolleyError error) {
    }

    @Override
    public void didFinishDocumentDownload(Integer docId, String pdfPath) {
    }

    @Override
    public void onDownloadProgress(double progress) {
    }

    @Override
    public void DownloadProgessUpdated(int progress) {
    }

    @Override
    public void DownloadCompleted() {
        zeigeSeite();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is unchecked, so a host that does not implement OnFragmentInteractionListener
        // fails here with ClassCastException.
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
