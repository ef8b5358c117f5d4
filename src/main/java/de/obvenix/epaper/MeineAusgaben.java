/*
 * Shows, in a grid, the issues whose PDF pages are all present on the device, and lets the user
 * open or delete them. loadIssuesFromDB starts DBGettask, which reads issues with pages from
 * DBConnect on a worker thread and returns them through a DBTaskDelegate. The callback filters
 * them with allPDFPagesLoad and feeds the result to the IssueGridArrayAdapter. Clicks come back
 * through onItemClick: actions 0 and 1 open content via the attached listener, and action 2
 * confirms, then runs DBDeletetask, whose callback refilters the cached list. setConfiguration
 * picks the column count from screen size and orientation.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.obvenix.epaper.ArrayAdapter.IssueGridArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.FirebaseOpts;
import de.obvenix.epaper.util.M31Utils;

import java.io.File;
import java.util.LinkedList;

/**
 *
 *Die MeineAusgaben.java ist ein Fragment und dient dazu alle einsehbaren Ausgaben an zu zeigen.
 */
public class MeineAusgaben extends M31FragmentExt implements IssueDelegate{

    /**
     * Variablen, Listen und Adapter
     */
    private OnFragmentInteractionListener mListener;
    private DBConnect mDB;

    private RecyclerView recyclerViewIssues;
    private SwipeRefreshLayout swipeContainer;
    private TextView noContent_textview;
    private ProgressBar loadingimage;

    /**
     * Read from the fragment arguments in onCreate; both stay null when the fragment is created
     * without arguments.
     */
    private Integer mParam1;
    private Integer mParam2;

    private IssueGridArrayAdapter adapter;
    /**
     * Full result of the last database load, including issues whose files are incomplete;
     * didDeleteFromDB iterates it, so a load must have finished before a deletion completes.
     */
    private LinkedList<IssuesModel> list;
    /**
     * Subset of list whose PDF folder holds as many files as the issue has pages; this is what the
     * adapter shows, and each filter pass replaces it with a new instance.
     */
    private LinkedList<IssuesModel> newList = new LinkedList<>();
    private GridLayoutManager gridLayoutManager;

    private float offset = 0;
    /**
     * The app-private "appconfig" preferences, set in onCreate only when a context exists;
     * isAccessGranted reads the standard view from it and DBDeletetask removes per-issue keys from
     * it.
     */
    private SharedPreferences pref;

    /**
     * Callback both background tasks use to report back on the main thread: DBGettask calls
     * didGetFromDB, DBDeletetask calls didDeleteFromDB, and each anonymous implementation leaves
     * the other method empty.
     */
    interface DBTaskDelegate{
        void didGetFromDB(LinkedList<IssuesModel> list);
        void didDeleteFromDB();
    }

    public MeineAusgaben() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(AppConfig.FRAGARGS1INT);
            mParam2 = getArguments().getInt(AppConfig.FRAGARGS2INT);
        }

        // initialize is called before getInstance, the same order the background tasks use.
        DBConnect.initialize(getActivity());
        mDB = DBConnect.getInstance();

        // Preferences and the screen-open analytics event both need an application context, so
        // both are skipped without one and pref then stays null.
        if(this.getContext() != null && getContext().getApplicationContext() != null) {
            pref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
            FirebaseOpts.sendFirebaseAnalytics(
                    new FirebaseOpts.AnalyticsEvent(0, "SCREEN", "SCREEN_OPEN", "Übersicht - Meine Ausgaben", 1, "event_screen"),
                    getContext().getApplicationContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_meine_ausgaben, container, false);

        recyclerViewIssues = v.findViewById(R.id.recyclerViewIssues);
        loadingimage = v.findViewById(R.id.loadingimage);
        noContent_textview = v.findViewById(R.id.noContent_textview);
        // Loading can start before the swipe container and layout manager are set up because
        // onPostExecute runs on the main thread, so it can only run after this method has
        // returned.
        loadIssuesFromDB();

        swipeContainer = v.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped immediately and loadingimage shows progress
                // instead; a reload happens only when M31Utils.isOnline reports true, and the grid
                // stays hidden until didGetFromDB makes it visible again.
                swipeContainer.setRefreshing(false);
                if(getContext() != null && getContext().getApplicationContext() != null){
                    if(M31Utils.isOnline(getContext().getApplicationContext())){
                        recyclerViewIssues.setVisibility(View.GONE);
                        loadIssuesFromDB();
                    }
                }
            }
        });

        // Applied here, after recyclerViewIssues is assigned, so that setConfiguration can attach
        // the layout manager to it.
        setConfiguration(getResources().getConfiguration());

        return v;
    }

    /**
     * Wenn die Berechtigung für das Anzeigen der Ausgabe besteht, dann wird sie geöffnet, sonst wird der Abo-Dialog angezeigt.
     *
     * @param isGranted     Berechtingung
     * @param issueModel    Ausgabe
     * @param action        0 = Ausgabe öffnen, 1 = Beilagen öffnen
     */
    private void isAccessGranted(boolean isGranted, IssuesModel issueModel, int action){
        if(isGranted){
            if(mListener != null){
                if(action == 0){
                    // A standardview of 0 opens the single-page PDF view with the issue id as
                    // first argument, and 1 opens the pager with the id as second argument; any
                    // other value opens nothing. Reading pref needs onCreate to have set it.
                    int standardView = pref.getInt("standardview", 0);
                    if(standardView == 0){
                        mListener.runFragment(einzelseite_pdf_ansicht.class, issueModel.id, 0, issueModel);
                    }else if(standardView == 1){
                        mListener.runFragment(AusgabenViewpager.class, 0, issueModel.id, issueModel);
                    }
                }else if(action == 1){
                    mListener.runFragment(Beilagen.class, issueModel.id, 0, issueModel);
                }
            }
        }else{
            if(mListener != null){
                mListener.openAboDialog(issueModel);
            }
        }
    }

    /**
     * In dieser Funktion werden alle Ausgaben aus der Datenbank geladen. Außerdem wird überprüft ob Ausgaben bereits geladen wurden, damit diese in dem RecyclerView angezeigt werden.
     */
    private void loadIssuesFromDB(){
        loadingimage.setVisibility(View.VISIBLE);
        loadingimage.setIndeterminate(true);
        if(this.getContext() != null && getContext().getApplicationContext() != null) {
            DBGettask dbGettask = new DBGettask(getContext().getApplicationContext(), new DBTaskDelegate() {
                @Override
                public void didGetFromDB(LinkedList<IssuesModel> list) {
                    if (getActivity() != null) {
                        // The adapter is rebuilt only while the fragment still has an activity; it
                        // starts with the previous newList and is switched to the freshly filtered
                        // list further down.
                        adapter = new IssueGridArrayAdapter(getActivity(), newList, MeineAusgaben.this, false, true, false, true, mListener);
                        recyclerViewIssues.setAdapter(adapter);
                    }
                    MeineAusgaben.this.list = list;
                    newList = new LinkedList<>();
                    // Example: an issue with 12 page records is kept only if files/pdf/<id> holds
                    // exactly 12 entries; 11 or 13 entries drop it from the grid.
                    for (IssuesModel model : MeineAusgaben.this.list) {
                        if (allPDFPagesLoad(model)) {
                            newList.add(model);
                        }
                    }
                    // An empty filtered list shows the no-content text instead of an empty grid.
                    if(newList.size() <= 0){
                        noContent_textview.setVisibility(View.VISIBLE);
                    }else{
                        noContent_textview.setVisibility(View.GONE);
                    }
                    if (adapter != null) {
                        adapter.setList(newList);
                        adapter.notifyDataSetChanged();
                    }
                    if (loadingimage != null) {
                        loadingimage.setVisibility(View.GONE);
                        loadingimage.setIndeterminate(false);
                    }
                    if(recyclerViewIssues != null){
                        recyclerViewIssues.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void didDeleteFromDB() {

                }
            });
            // THREAD_POOL_EXECUTOR lets this load run in parallel with other AsyncTasks, whereas
            // the deletion uses the serial execute().
            dbGettask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; any other host fails at
        // attach time with a RuntimeException.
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
        // Dropping the listener and adapter and detaching the adapter from the RecyclerView
        // releases references held by the views; onDestroy repeats this cleanup, and the null
        // checks make the second pass harmless.
        mListener = null;
        adapter = null;
        if(recyclerViewIssues != null){
            recyclerViewIssues.setAdapter(null);
            recyclerViewIssues = null;
        }
        if(getActivity() != null){
            FirebaseOpts.sendFirebaseAnalytics(
                    new FirebaseOpts.AnalyticsEvent(0, "SCREEN", "SCREEN_CLOSE", "Übersicht - Meine Ausgaben", 1, "event_screen"),
                    getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
        adapter = null;
        if(recyclerViewIssues != null){
            recyclerViewIssues.setAdapter(null);
            recyclerViewIssues = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the grid columns after rotation or a size change.
        this.setConfiguration(newConfig);
    }

    /**
     * In dieser Funktion wird überprüft ob alle PDf geladen wurden und sich auch wirklich noch auf dem Gerät befinden, da sie auch gelöscht werden können.
     *
     * @param model     IssueModel
     * @return 			Rückgabe ist ein Bool. Je nach dem ob alles stimmt wird "true" oder "false" zurückgegeben.
     */
    private boolean allPDFPagesLoad(IssuesModel model){
        // Counts the entries in files/pdf/<id> and compares that count with the number of page
        // records; a missing context, files directory, model, directory listing or page list
        // yields false. Only the count is compared, not the file names.
        if(getContext() != null && getContext().getApplicationContext() != null) {
            if (getContext().getApplicationContext().getFilesDir() != null) {
                if (model != null) {
                    String dir = getContext().getApplicationContext().getFilesDir() + "/pdf/" + model.id;
                    File[] files = new File(dir).listFiles();
                    if (files != null && model != null && model.pages != null && files.length == model.pages.size()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * In dieser Funktion wird die Ansicht für das geöffnete Gerät konfiguriert und angepasst. Hierbei wird geprüft ob das Handy oder das Tablet im hoch oder querformat ist. So wird die Ansicht angepasst.
     * Mit der Funktion "M31Utils.getDisplayInch(this.getContext().getApplicationContext())" wird die Größe des Endgerätes bestimmt. Es wird eine Anzahl von Spalten übergeben.
     * Die Layout-Manager werden in einer "if"-Verzweigung gesetzt. Die Ausgaben werden hierbei in einem Raster dargestellt.
     *
     * @param config    Konfiguration
     */
    private void setConfiguration(Configuration config) {
        if(this.getContext() != null && getContext().getApplicationContext() != null) {
            // Columns by screen diagonal in inches: 6.5 up to 8 gives 3 landscape and 2 portrait,
            // 8 to 9.6 gives 4 and 2, above 9.6 gives 4 and 3, any other size gives 2 and 1.
            // Example: a 7-inch device in landscape gets 3 columns.
            if (M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 6.5 && M31Utils.getDisplayInch(getContext().getApplicationContext()) < 8) {
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), 3);
                } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), 2);
                }
            } else if (M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 8 && M31Utils.getDisplayInch(getContext().getApplicationContext()) <= 9.6) {
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), 4);
                } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), 2);
                }
            } else if (M31Utils.getDisplayInch(getContext().getApplicationContext()) > 9.6) {
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), 4);
                } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), 3);
                }
            } else {
                // column starts at 1, so an orientation that is neither landscape nor portrait
                // still gets one column here; in the branches above, such an orientation leaves
                // the previous layout manager in place.
                int column = 1;
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    column = 2;
                } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    column = 1;
                }
                gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), column);
            }


            // recyclerViewIssues is null after onDetach or onDestroy, and the manager is then only
            // stored in the field.
            if (recyclerViewIssues != null) {
                recyclerViewIssues.setLayoutManager(gridLayoutManager);
            }
        }
    }

    @Override
    public void onItemClick(IssuesModel issueModel, Integer action, ProgressBar prgbar, ImageView loeschenbtn) {
        // Actions 0 and 1 pass true, so isAccessGranted goes straight to opening content and its
        // subscription-dialog branch is not reached from this path.
        if(action == 0 || action == 1){
            if(this.getContext() != null && getContext().getApplicationContext() != null) {
                isAccessGranted(true, issueModel, action);
            }
        }else if(action == 2){
            // Action 2 asks for confirmation first; only the "Ja" button starts the deletion.
            if(getActivity() != null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Löschen")
                        .setMessage("Ausgabe wirklich löschen?")
                        .setPositiveButton("Ja", (dialog, which) -> {
                            if(getContext() != null && getContext().getApplicationContext() != null) {
                                // The item's spinner replaces its delete button while the task
                                // runs, and didDeleteFromDB swaps them back.
                                if (prgbar != null && loeschenbtn != null) {
                                    prgbar.setVisibility(View.VISIBLE);
                                    loeschenbtn.setVisibility(View.GONE);
                                }
                                DBDeletetask dbDeletetask = new DBDeletetask(new DBTaskDelegate() {
                                    @Override
                                    public void didGetFromDB(LinkedList<IssuesModel> list) {

                                    }

                                    @Override
                                    public void didDeleteFromDB() {
                                        // The cached list is refiltered rather than reloaded from
                                        // the database; for an issue with pages, the deleted issue
                                        // drops out because its PDF folder is now empty and the
                                        // count check fails.
                                        newList = new LinkedList<>();
                                        for (IssuesModel model : MeineAusgaben.this.list) {
                                            if (allPDFPagesLoad(model)) {
                                                newList.add(model);
                                            }
                                        }
                                        if(newList.size() <= 0){
                                            noContent_textview.setVisibility(View.VISIBLE);
                                        }else{
                                            noContent_textview.setVisibility(View.GONE);
                                        }
                                        if (adapter != null) {
                                            adapter.setList(newList);
                                        }
                                        if (prgbar != null && loeschenbtn != null) {
                                            prgbar.setVisibility(View.GONE);
                                            loeschenbtn.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }, issueModel, pref);
                                // execute() runs on AsyncTask's serial executor.
                                dbDeletetask.execute();
                            }
                        })
                        .setNegativeButton("Nein", (dialog, which) -> {
                            dialog.cancel();
                        })
                        .show();
            }
        }

    }

    /**
     * Static, so it holds no implicit reference to the fragment, although the delegate it is given
     * does. doInBackground reads all issues with their pages via GetIssuesWithPages(true), and
     * onPostExecute passes them to the delegate on the main thread.
     */
    private static class DBGettask extends AsyncTask<String, Void, Void>{

        private DBConnect mDB;
        private DBTaskDelegate mDelegate;
        private LinkedList<IssuesModel> mList;

        DBGettask(Context context, DBTaskDelegate delegate){
            mDelegate = delegate;
            // The context only initializes DBConnect before the singleton is fetched.
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
        }

        @Override
        protected Void doInBackground(String... voids){
            mList = mDB.GetIssuesWithPages(true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            if(mDelegate != null){
                mDelegate.didGetFromDB(mList);
            }
        }
    }

    /**
     * Removes the issue's database rows, its "lastsite_" and "firstbeilage_" preference keys, and
     * the files in its pdf and bilder folders on a worker thread, then notifies the delegate on
     * the main thread.
     */
    private static class DBDeletetask extends AsyncTask<String, Void, Void>{

        private DBConnect mDB;
        private DBTaskDelegate mDelegate;
        private IssuesModel mModel;
        private SharedPreferences mPref;

        DBDeletetask(DBTaskDelegate delegate, IssuesModel issueModel, SharedPreferences pref){
            mDelegate = delegate;
            // Initializes with the AppController instance instead of a passed context, so the task
            // needs nothing from the fragment except the delegate, model and preferences.
            DBConnect.initialize(AppController.getInstance());
            mDB = DBConnect.getInstance();
            mModel = issueModel;
            mPref = pref;
        }

        @Override
        protected Void doInBackground(String... voids){
            mDB.deleteByIssueID(mModel.id, false);
            // Only the entries inside each folder are deleted and the folders themselves remain;
            // File.delete does not remove a directory that still has contents.
            File pdfDeleteFile = new File(AppController.getInstance().getFilesDir() + "/pdf/" + mModel.id + "/");
            File[] deleteFiles = pdfDeleteFile.listFiles();
            File pdfImageDeleteFile = new File(AppController.getInstance().getFilesDir() + "/bilder/" + mModel.id + "/");
            File[] deleteImageFiles = pdfImageDeleteFile.listFiles();

            // Two separate edits, each applied asynchronously; removing a key that does not exist
            // has no effect.
            mPref.edit().remove("lastsite_" + mModel.id).apply();
            mPref.edit().remove("firstbeilage_" + mModel.id).apply();

            if(deleteFiles != null) {
                for (File file : deleteFiles) {
                    file.delete();
                }
            }
            if(deleteImageFiles != null) {
                for (File file : deleteImageFiles) {
                    file.delete();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            if(mDelegate != null){
                mDelegate.didDeleteFromDB();
            }
        }
    }
}
