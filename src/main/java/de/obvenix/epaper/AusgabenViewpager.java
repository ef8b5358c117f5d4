/*
 * Shows the pages of one issue as a grid of thumbnails and brings missing PDFs and thumbnails onto
 * the device. onCreate loads the issue by the id in mParam2. onCreateView either asks for the page
 * list (answered in didfinishFetchingJson or didReceiveError) or goes straight to zeigeSeiten.
 * zeigeSeiten probes each local PDF and builds the grid. The counters pdfstoload and pdfsloaded
 * link the downloads it starts to didFinishDocumentDownload, which starts the thumbnail task after
 * the last one; DownloadCompleted then refreshes the grid.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.VolleyError;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

import de.obvenix.epaper.ArrayAdapter.IssuePagesGridArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.IPictureDownloader;
import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Interfaces.PDFDownloadDelegate;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.ImageDownloader;
import de.obvenix.epaper.util.M31DownloadFile;
import de.obvenix.epaper.util.M31Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid of one issue's pages. Online it first fetches and saves the issue's full page list, as the
 * reader does. It downloads PDFs that cannot be opened locally, then loads the thumbnails and
 * refreshes the grid.
 */
public class AusgabenViewpager extends M31FragmentExt implements PDFDownloadDelegate, IPictureDownloader, M31JsonFetchDelegate {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Created in zeigeSeiten, so it stays null until the grid has been built; DownloadCompleted
     * only refreshes when it exists.
     */
    private IssuePagesGridArrayAdapter adapter;
    private DBConnect mDB;
    /**
     * Read from the database in onCreate and possibly replaced by the saved page list; zeigeSeiten
     * shortens its name in place, and onDetach sets it to null.
     */
    IssuesModel issue;

    private int mParam1;
    /**
     * The issue id that onCreate passes to GetIssueByID.
     */
    private int mParam2;

    private OnFragmentInteractionListener mListener;

    StaggeredGridLayoutManager mGridLayoutManager;
    RecyclerView gridviewissuepages;
    private TextView header_zeitungstitle;
    private LinearLayout btn_zureinzelartikel_ausgabe;
    TextView statustext;
    private ImageView loadingimage;
    /**
     * Sum of vertical scroll deltas, used to move the header with the grid.
     */
    private int offset;

    private AppConfig conf;

    /**
     * Starts at 1 so it is the number of the page named in the next status text. After the Nth
     * finished download it is N+1, so with 3 downloads the check pdfsloaded > pdfstoload holds
     * after the third (4 > 3).
     */
    Integer pdfsloaded = 1;
    /**
     * Raised once for each download started in zeigeSeiten.
     */
    int pdfstoload = 0;

    public AusgabenViewpager() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(AppConfig.FRAGARGS1INT);
            mParam2 = getArguments().getInt(AppConfig.FRAGARGS2INT);
        }

        // Initialises the PDF library before zeigeSeiten opens any Document.
        Global.Init(getActivity());

        // The database singleton must be initialised before getInstance is called.
        DBConnect.initialize(getContext().getApplicationContext());
        mDB = DBConnect.getInstance();
        // Yields null if no issue has this id; zeigeSeiten then skips the grid and only stops the
        // animation.
        issue = mDB.GetIssueByID(mParam2);

        conf = new AppConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_issue_page_view, container, false);

        gridviewissuepages = view.findViewById(R.id.gridviewissuepages);
        header_zeitungstitle = view.findViewById(R.id.header_zeitungstitle);
        btn_zureinzelartikel_ausgabe = view.findViewById(R.id.btn_zureinzelartikel_ausgabe);
        loadingimage = view.findViewById(R.id.loadingimage);
        statustext = view.findViewById(R.id.statustext);
        final LinearLayout header_cont = view.findViewById(R.id.header_cont);

        ((AnimationDrawable) loadingimage.getBackground()).start();
        // The animation runs until the end of zeigeSeiten, which may be called later from a
        // network callback.
        loadingimage.setVisibility(View.VISIBLE);

        // The database holds only the first page of an issue that was never opened in the reader.
        if (issue != null && M31Utils.isOnline(getContext().getApplicationContext())) {
            // The fragment is the delegate, so the grid is built in didfinishFetchingJson or
            // didReceiveError.
            einzelseite_pdf_ansicht.ladeSeitenliste(getContext(), issue, this);
        } else {
            zeigeSeiten();
        }

        // Opens the issue overview for this issue's id.
        btn_zureinzelartikel_ausgabe.setOnClickListener((view1) -> mListener.runFragment(uebersicht_aktuelle_ausgabe.class, 0, issue.id, null));

        gridviewissuepages.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // When the sum drops below zero it is replaced by the last delta rather than kept
                // as the sum; for example, offset 10 and dy -15 give -5, which becomes -15.
                offset += dy;

                if(offset < 0){
                    offset = dy;
                }

                // Move the header along with the scrolled content
                header_cont.setTranslationY(-offset);
            }
        });



        return view;
    }

    /** Takes the saved full page list, or on an error or a missing issue what the database holds. */
    @Override
    public boolean didfinishFetchingJson(JSONObject jObj, Integer requestType) {
        // A null view means the view was destroyed before the response arrived, so no UI work is
        // done.
        if (getView() != null) {
            try {
                // A null result or a JSONException keeps the issue from onCreate; in every case
                // the grid is still filled from whatever issue holds.
                IssuesModel geladen = einzelseite_pdf_ansicht.speichereSeitenliste(getContext().getApplicationContext(), jObj, issue.id);
                if (geladen != null) {
                    issue = geladen;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            zeigeSeiten();
        }
        return false;
    }

    @Override
    public void didReceiveError(VolleyError error) {
        // On a network failure the grid is built from the pages already in the database.
        if (getView() != null) {
            zeigeSeiten();
        }
    }

    /** Starts the missing downloads and fills the grid from issue's pages. */
    private void zeigeSeiten() {
        if(issue != null){
            if(issue.pages != null){

                if(getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext().getFilesDir() != null){

                    for (IssuePagesModel page : issue.pages){

                        // Split pdf filename from url
                        String pdfname = page.pdfFile;
                        // Keeps the text after the last '/', so "a/b/p1.pdf" becomes "p1.pdf";
                        // with no '/', lastIndexOf gives -1 and the whole string is kept.
                        pdfname = pdfname.substring(pdfname.lastIndexOf('/') + 1);
                        File file = new File(getContext().getApplicationContext().getFilesDir() + "/pdf/" + issue.id + "/" + pdfname);
                        Document pdfDocument = new Document();
                        // The file is opened with an empty password only to probe it and is closed
                        // right away; the result codes -3 and -10 are the ones this code treats as
                        // needing a download.
                        int res = pdfDocument.Open(file.getAbsolutePath(), "");
                        pdfDocument.Close();
                        if (res == -3 || res == -10) {
                            statustext.setVisibility(View.VISIBLE);
                            if (M31Utils.isOnline(getContext().getApplicationContext())) {
                                pdfstoload = pdfstoload+1;
                                M31DownloadFile task = new M31DownloadFile(getContext().getApplicationContext());
                                // Downloads into files/pdf/<issue id>/ from the page's URL, with
                                // this fragment receiving didFinishDocumentDownload.
                                task.setDownloadParams(getContext().getApplicationContext().getFilesDir() + "/pdf/" + issue.id + "/", page.pdfFile, this);
                                // Passes the total page count, not the number of downloads
                                // started.
                                task.setFilesCount(issue.pages.size());
                                task.execute();

                            } else {
                                statustext.setText("Kein Download möglich (OFFLINE)!");
                            }
                        } else {
                            if (M31Utils.isOnline(getContext().getApplicationContext())) {
                                statustext.setText("Lade Vorschaubilder...");
                                // One task is started for each page whose PDF opens, so with N
                                // readable pages N tasks run for the same issue.
                                new PictureLoadTask(this, issue).execute();
                            }
                        }

                    }

                    if(getActivity() != null){
                        // Stores the shown issue's id in the activity's private preferences under
                        // "issueid".
                        getActivity().getPreferences(Context.MODE_PRIVATE).edit().putInt("issueid", issue.id).apply();
                    }

                    String[] cleanedname = issue.name.split("-");
                    // Removes the first "-" part together with "- ", e.g. "X - Title_abc" splits
                    // to "X " and becomes "Title_abc"; a name without "-" is left unchanged.
                    issue.name = issue.name.replace(cleanedname[0] +"- ", "");


                    String[] uebersetztername = issue.name.split("_");
                    // Keeps the text before the first "_", so "Title_abc" becomes "Title"; the
                    // result is written back into issue.
                    issue.name = uebersetztername[0];

                    header_zeitungstitle.setText(issue.name);

                    adapter = new IssuePagesGridArrayAdapter(getContext().getApplicationContext(), issue.pages, false, issue.id);

                    adapter.setOnItemClickListener((itemView, pos) -> {

                        if(getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext().getFilesDir() != null){

                            // The file is probed again at click time because a download may have
                            // finished after the grid was built.
                            String pdfname = issue.pages.get(pos).pdfFile;
                            pdfname = pdfname.substring(pdfname.lastIndexOf('/') + 1);

                            File fil = new File(getContext().getApplicationContext().getFilesDir() + "/pdf/" + issue.id + "/" + pdfname);
                            Document pdfDocument = new Document();
                            int re = pdfDocument.Open(fil.getAbsolutePath(), "");
                            pdfDocument.Close();

                            if(!fil.exists() || re == -3 || re == -10){
                                Toast.makeText(getContext().getApplicationContext(), "Diese Seite ist noch nicht geladen!", Toast.LENGTH_LONG).show();
                            }else{
                                // Opens the reader at the tapped position with the whole issue.
                                mListener.runFragment(einzelseite_pdf_ansicht.class, pos, 0, issue);
                            }
                        }
                    });

                    // Sets the column layout before the adapter is attached.
                    setConfiguration(getResources().getConfiguration());

                    gridviewissuepages.setAdapter(adapter);
                }


            }
        }

        ((AnimationDrawable) loadingimage.getBackground()).stop();
        // Reached on every path, including a null issue or page list, so the animation always
        // stops.
        loadingimage.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity){
            activity = (Activity) context;
        }
        try {
            // Casting a null activity succeeds and leaves mListener null; only a non-listener
            // Activity raises the rethrown ClassCastException.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        issue = null;
        // Callbacks arriving after detach see a null grid; setConfiguration checks for this.
        gridviewissuepages = null;
        super.onDetach();
        mListener = null;
    }

    @Override
    public void zuruebersicht() {
        if(getFragmentManager() != null){
            // Returns to the fragment below on the back stack.
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newconfig){
        super.onConfigurationChanged(newconfig);
        setConfiguration(newconfig);
    }

    /**
     * Tablets get 4 columns in landscape and 2 in portrait, phones always 1; any other orientation
     * on a tablet keeps the previous layout manager.
     */
    private void setConfiguration(Configuration newConfig){

        if(getContext() != null && getContext().getApplicationContext() != null){
            if(M31Utils.isTablet(getContext().getApplicationContext())){
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mGridLayoutManager = new StaggeredGridLayoutManager(4 , StaggeredGridLayoutManager.VERTICAL);
                } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
                    mGridLayoutManager = new StaggeredGridLayoutManager(2 , StaggeredGridLayoutManager.VERTICAL);
                }
            }else{
                mGridLayoutManager = new StaggeredGridLayoutManager(1 , StaggeredGridLayoutManager.VERTICAL);
            }

            if(gridviewissuepages != null){
                gridviewissuepages.setLayoutManager(mGridLayoutManager);
            }
        }
    }

    /**
     * Called once per finished PDF, and id and path are not used. The call for the last of the
     * PDFs to load starts the thumbnail task.
     */
    @Override
    public void didFinishDocumentDownload(Integer id, String path)
    {
        if(getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext().getFilesDir() != null){

            if(statustext != null){
                // With 3 downloads the texts run "Seite 1 von 3 geladen!" to "Seite 3 von 3
                // geladen!".
                statustext.setText("Seite "+pdfsloaded+ " von " + (pdfstoload)+ " geladen!");
                pdfsloaded++;

                if(pdfsloaded > pdfstoload){
                    if(getContext() != null && getContext().getApplicationContext() != null && M31Utils.isOnline(getContext().getApplicationContext())){
                        new PictureLoadTask(this, issue).execute();
                    }
                }
            }
        }
    }

    @Override
    public void DownloadProgessUpdated(int progress) {
        if (getActivity() != null) {
            // Progress may arrive from a background thread, so the text is set on the UI thread.
            getActivity().runOnUiThread(() -> statustext.setText("Bilder herunterladen: "+progress+" %"));
        }
    }

    @Override
    public void onDownloadProgress(double value) {}

    @Override
    public void DownloadCompleted() {

        if(adapter != null && statustext != null){
            // Runs after the thumbnail task, so new images in the grid are shown.
            adapter.notifyDataSetChanged();
            statustext.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so the task holds no hidden reference to the fragment and reaches it only through
     * mDelegate.
     */
    static class PictureLoadTask extends AsyncTask<Integer, Void, Void>
    {
        private IPictureDownloader mDelegate;
        private IssuesModel mIssue;

        PictureLoadTask(IPictureDownloader delegate, IssuesModel issue) {
            mDelegate = delegate;
            mIssue = issue;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            ImageDownloader task = new ImageDownloader(mIssue, AppController.getInstance(), mDelegate);
            // The download runs on the task's background thread, using the application object as
            // context.
            task.executeDownload();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread, so DownloadCompleted may touch views.
            if(mDelegate != null){
                mDelegate.DownloadCompleted();
            }
        }
    }
}
