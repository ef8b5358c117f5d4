/*
 * Fetches a JSON list of issues from the server, stores it through DBAsyncTasks, reads it back and
 * binds it to a grid with filter buttons, purchase-checked opening and deletion. A fetch is
 * started from onCreate, loadIssues, a swipe refresh, a filter click or reloadIssues. Its result
 * goes through didfinishFetchingJson, then DBSavetask, then DBGettask, and only then is a new
 * IssueGridArrayAdapter bound and setFilter applied. A failed request or a parse failure goes to
 * didReceiveError, which binds whatever the database holds. State shared across these callbacks is
 * held in the fields list, adapter, displaymoreitems, rootView and the 'standardausgabe'
 * preference. While alive, the fragment is registered as AppController.mIssueReloadDelegate.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;

import de.obvenix.epaper.ArrayAdapter.IssueGridArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.IIssuesReload;
import de.obvenix.epaper.Interfaces.IPictureDownloader;
import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBAsyncTasks;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.FirebaseOpts;
import de.obvenix.epaper.util.ImageDownloader;
import de.obvenix.epaper.util.IssueViewAuthorization;
import de.obvenix.epaper.util.M31JsonFetch;
import de.obvenix.epaper.util.M31Utils;
import de.obvenix.epaper.util.billing.BillingUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own callback for item clicks, JSON fetches, picture downloads and external reload
 * requests. A fetch started in onCreate can finish before onCreateView has run or after detach, so
 * the callbacks check getContext() and null-check the views before touching them.
 */
public class uebersicht_ausgaben_gesamt extends M31FragmentExt implements IssueDelegate,M31JsonFetchDelegate,IPictureDownloader,IIssuesReload {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Chooses between the full issue list (true) and a list cut to the first
     * AppConfig.maxIssuesAtStart issues plus the older-issues button (false); it is also passed to
     * setConfiguration, where false forces three columns on tablets.
     */
    private boolean displaymoreitems = true;
    private int mParam1;
    private int mParam2;
    /**
     * Host activity set in onAttach; it opens the reader, Beilagen and subscription screens and is
     * handed to each new adapter. It is null before attach, after detach, or when attached to a
     * context that is not an Activity.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Supplies CompletePath, the base of every issues request made here.
     */
    private AppConfig conf;

    /**
     * The 'appconfig' preferences: 'standardview' picks the reader used when opening an issue, and
     * 'standardausgabe' holds the selected filter. Assigned only in onCreate, and only when a
     * context exists there.
     */
    private SharedPreferences pref;
    /**
     * Rebuilt on each successful fetch and on each fallback read in didReceiveError; setFilter and
     * the click handlers replace its list instead of replacing the adapter.
     */
    private IssueGridArrayAdapter adapter;
    /**
     * Unfiltered issues from the latest DB read that bound a grid; getFilteredList, the 'all'
     * filter and the older-issues button all read from it, not from the adapter's possibly
     * shortened copy.
     */
    private LinkedList<IssuesModel> list;
    private LinkedList<IssuesModel> newList;
    private float offset = 0f;

    /**
     * Database singleton, used here only to check whether an issue's structure is stored.
     */
    private DBConnect mDB;
    /**
     * Billing singleton, asked for existing purchases before an issue is opened.
     */
    private BillingUtils mBillingClient;

    private RecyclerView recyclerViewIssues;
    private GridLayoutManager gridLayoutManager;
    private LinearLayout filter_cont;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Inflated layout kept so that asynchronous callbacks can pass it to setFilter; until
     * onCreateView returns it is null and setFilter does nothing.
     */
    private View rootView;
    /**
     * Indeterminate progress bar shown while a fetch or DB read runs; hidden again by the
     * callbacks that bind the adapter.
     */
    private ProgressBar loadingimage;
    /**
     * Visible only when displaymoreitems is false; its click swaps in the full list.
     */
    private Button btn_oldissuesload;

    public uebersicht_ausgaben_gesamt() {
        // Required empty public constructor
    }

    /**
     * Sets up the singletons and starts the first fetch before any view exists, so its result may
     * arrive before onCreateView; the callbacks cope with that through their null checks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mParam1 = getArguments().getInt(AppConfig.FRAGARGS1INT);
            mParam2 = getArguments().getInt(AppConfig.FRAGARGS2INT);
        }

        // Each singleton is initialized with the application context before getInstance is called
        // on it.
        DBConnect.initialize(this.getContext().getApplicationContext());
        mDB = DBConnect.getInstance();

        BillingUtils.initialize(this.getContext().getApplicationContext());
        mBillingClient = BillingUtils.getInstance();

        conf = new AppConfig();

        // On the first onCreate this field is still null, because it is assigned in onCreateView,
        // so the check skips the call.
        if (loadingimage != null) {
            loadingimage.setVisibility(View.GONE);
        }

        if (getContext() != null && getContext().getApplicationContext() != null) {
            // The timestamp query parameter makes every request URL differ from the previous one.
            M31JsonFetch jsonFetch = new M31JsonFetch(getContext().getApplicationContext(), this, 200);
            jsonFetch.getJsonResponse(conf.CompletePath + "getIssuesV3.php?issuename=" + AppConfig.getIssuename(getContext().getApplicationContext()) + "&timestamp=" + System.currentTimeMillis(), 0);

            pref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
        }
        // Registers for reloadIssues calls from elsewhere in the app; onDetach and onDestroy clear
        // the registration again.
        AppController.mIssueReloadDelegate = this;

        if (this.getActivity() != null) {
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(0, "SCREEN", "SCREEN_OPEN", "Übersicht - Startseite", 1, "event_screen"), this.getActivity());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the grid and wires the swipe refresh and the older-issues button. If an adapter
     * already exists, the view is being rebuilt for a fragment that has data, so the grid is
     * refilled without waiting for a new fetch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_uebersicht_ausgaben_gesamt, container, false);
        recyclerViewIssues = view.findViewById(R.id.recyclerViewIssues);

        // The layout manager is set right after finding the RecyclerView, before any adapter is
        // attached; its span count depends on screen size, orientation and displaymoreitems.
        setConfiguration(getResources().getConfiguration(), displaymoreitems);

        this.loadingimage = view.findViewById(R.id.loadingimage);
        this.btn_oldissuesload = view.findViewById(R.id.btn_oldissuesload);

        this.swipeContainer = view.findViewById(R.id.swipeContainer);
        this.filter_cont = view.findViewById(R.id.filter_cont);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once and loadIssues shows loadingimage instead;
                // when offline, loadIssues does nothing, so a swipe then only stops the spinner.
                swipeContainer.setRefreshing(false);
                loadIssues();
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();

        if (getActivity() != null && M31Utils.isTablet(this.getActivity().getApplicationContext())) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            TypedArray actionBarSize = getActivity().getTheme().obtainStyledAttributes(new int[]{
                    android.R.attr.actionBarSize
            });
            actionBarSize.getDimension(0, 0);
            actionBarSize.recycle();
        }

        // With the full list shown, the older-issues button is hidden and the grid's margins and
        // top padding are set to zero.
        if (displaymoreitems) {
            btn_oldissuesload.setVisibility(View.GONE);
            if (getContext() != null && getContext().getApplicationContext() != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerViewIssues.getLayoutParams();
                params.setMargins(0, 0, 0, 0);

                recyclerViewIssues.setPadding(0, M31Utils.convertDpToPixels(0, getContext().getApplicationContext()), 0, 0);
            }
        } else {
            btn_oldissuesload.setVisibility(View.VISIBLE);
        }

        this.loadingimage.setVisibility(View.VISIBLE);
        this.loadingimage.setIndeterminate(true);

        if (adapter != null && getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext().getFilesDir() != null) {
            // Only the first issue decides whether the list is reloaded from the server or the database
            Iterator<IssuesModel> iterator = list.iterator();
            if (iterator.hasNext()) {
                final IssuesModel item = iterator.next();
                boolean isissuesavedtoDB = mDB.isIssueStructureSaved(item.id);

                // If the first issue's structure is not stored, a fresh fetch is started;
                // otherwise the stored list is read back.
                if (!isissuesavedtoDB) {
                    if (loadingimage != null) {
                        loadingimage.setVisibility(View.VISIBLE);
                        loadingimage.setIndeterminate(true);
                    }
                    M31JsonFetch jsonFetch = new M31JsonFetch(getContext().getApplicationContext(), this, 200);
                    jsonFetch.getJsonResponse(conf.CompletePath + "getIssuesV3.php?issuename=" + AppConfig.getIssuename(getContext().getApplicationContext()) + "&timestamp=" + System.currentTimeMillis(), 0);
                } else {
                    DBAsyncTasks.DBGettask get = new DBAsyncTasks.DBGettask(this.getContext().getApplicationContext(), new DBAsyncTasks.DBTaskDelegate() {
                        @Override
                        public void didGetFromDB(LinkedList<IssuesModel> result) {
                            if (result != null) {
                                // The field list is replaced only when the read returns a non-null
                                // result, so a null result leaves the previous grid and the
                                // spinner as they are.
                                list = result;
                                if (!displaymoreitems) {
                                    if (list.size() >= AppConfig.maxIssuesAtStart) {
                                        List<IssuesModel> shortlist = list.subList(0, AppConfig.maxIssuesAtStart);
                                        LinkedList<IssuesModel> shortnewlist = new LinkedList<>();
                                        shortnewlist.addAll(shortlist);

                                        insertAdInList(shortnewlist);

                                        if (adapter != null) {
                                            adapter.setList(shortnewlist);
                                        }
                                    }
                                } else {
                                    if (adapter != null) {
                                        adapter.setList(list);
                                    }
                                }

                                // The adapter is set again because recyclerViewIssues is a freshly
                                // inflated view that has no adapter yet.
                                if (adapter != null) {
                                    recyclerViewIssues.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                }

                                // Re-applies the saved filter, which can replace the adapter's
                                // list with a filtered subset of list.
                                setFilter(rootView);

                                loadingimage.setVisibility(View.GONE);
                                loadingimage.setIndeterminate(false);
                            }
                        }

                        @Override
                        public void didSaveToDB() {

                        }

                        @Override
                        public void didDeleteFromDB() {

                        }
                    });
                    get.execute();

                }
            }
        }

        // Switches from the shortened grid to the full list; it only acts once a fetch or DB read
        // has produced both list and adapter.
        this.btn_oldissuesload.setOnClickListener(v -> {
            if (list != null && adapter != null) {
                if (adapter != null) {
                    insertAdInList(list);

                    adapter.setList(list);
                    adapter.notifyDataSetChanged();
                }
                // The flag is set before setConfiguration is called, so the tablet override to
                // three columns no longer applies to the rebuilt grid.
                displaymoreitems = true;

                setConfiguration(getResources().getConfiguration(), displaymoreitems);

                if (displaymoreitems) {
                    btn_oldissuesload.setVisibility(View.GONE);
                    if (v.getContext() != null && v.getContext().getApplicationContext()!=null) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerViewIssues.getLayoutParams();
                        params.setMargins(0, 0, 0, 0);
                        recyclerViewIssues.setPadding(0, M31Utils.convertDpToPixels(0, v.getContext().getApplicationContext()), 0, 0);
                    }
                } else {
                    btn_oldissuesload.setVisibility(View.VISIBLE);
                    if (v.getContext() != null && getContext().getApplicationContext()!=null) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerViewIssues.getLayoutParams();
                        params.setMargins(0, 0, 0, M31Utils.convertDpToPixels(0, v.getContext().getApplicationContext()));
                    }
                }
            }
        });

        rootView = view;

        // Covers data that arrived before the view existed: the earlier callbacks saw rootView as
        // null and skipped setFilter.
        if (list != null) {
            setFilter(rootView);
        }

        return view;
    }

    /**
     * Refetches only when online; offline it leaves the current grid untouched. The grid is hidden
     * here and made visible again by didfinishFetchingJson's DB read or by didReceiveError once a
     * new adapter is bound.
     */
    private void loadIssues() {
        if (this.getContext() != null && this.getContext().getApplicationContext() != null && M31Utils.isOnline(this.getContext().getApplicationContext())) {
            if (recyclerViewIssues != null) {
                recyclerViewIssues.setVisibility(View.GONE);
            }
            if (loadingimage != null) {
                loadingimage.setVisibility(View.VISIBLE);
                loadingimage.setIndeterminate(true);
            }
            M31JsonFetch jsonFetch = new M31JsonFetch(this.getContext().getApplicationContext(), this, 200);
            jsonFetch.getJsonResponse(conf.CompletePath + "getIssuesV3.php?issuename=" + AppConfig.getIssuename(this.getContext().getApplicationContext()) + "&timestamp=" + System.currentTimeMillis(), 0);
        }
    }

    /**
     * For a context that is not an Activity, activity stays null; casting null succeeds, so
     * mListener becomes null instead of throwing. An Activity that does not implement
     * OnFragmentInteractionListener makes attach fail with a ClassCastException naming that
     * activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Drops the view, adapter and listener references and unregisters the global reload delegate,
     * so that AppController no longer calls into this fragment. onDestroy repeats the same steps,
     * and each step is harmless when run a second time.
     */
    @Override
    public void onDetach() {
        recyclerViewIssues = null;
        adapter = null;
        mListener = null;
        AppController.mIssueReloadDelegate = null;
        if (btn_oldissuesload != null) {
            btn_oldissuesload.setOnClickListener(null);
            btn_oldissuesload = null;
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        recyclerViewIssues = null;
        adapter = null;
        mListener = null;
        AppController.mIssueReloadDelegate = null;
        if (btn_oldissuesload != null) {
            btn_oldissuesload.setOnClickListener(null);
            btn_oldissuesload = null;
        }
        super.onDestroy();
    }

    /**
     * Mode 0 opens the issue and mode 1 opens the Beilagen view, both after an access check; mode
     * 2 asks for confirmation and deletes the issue. Any other mode, or a missing context, does
     * nothing.
     */
    @Override
    public void onItemClick(final IssuesModel issue, final Integer mode, final ProgressBar prgbar, final ImageView loeschenbtn) {
        if (getContext() != null && getContext().getApplicationContext()!=null) {
            if (mode == 0 || mode == 1) {
                // Created before the asynchronous purchase check so the callback lambda can
                // capture it.
                IssueViewAuthorization ivAuth = new IssueViewAuthorization(this.getContext().getApplicationContext());

                // Access is granted if any purchase is found, otherwise if the user's access level
                // covers the issue or the issue has no paywall; failing both,
                // isAccessGranted(false) shows the subscription dialog.
                mBillingClient.checkPurchaseAccess(this.getContext(), purchases -> {
                    if (purchases.size() > 0) {
                        isAccessGranted(true, issue, mode);
                    } else if (ivAuth.UserMinAccessLevelAuth(issue) || !issue.paywall) {
                        isAccessGranted(true, issue, mode);
                    } else {
                        isAccessGranted(false, issue, mode);
                    }
                });
            } else if (mode == 2 && this.getActivity() != null) {
                new AlertDialog.Builder(this.getActivity())
                        .setTitle("Löschen")
                        .setMessage("Ausgabe wirklich löschen?")
                        .setPositiveButton("Ja", (dialog, which) -> {
                            if (this.getContext() != null && this.getContext().getApplicationContext()!=null) {
                                // The row's spinner replaces its delete icon while the delete
                                // runs, and is swapped back once the list has been read again.
                                if (prgbar != null && loeschenbtn != null) {
                                    prgbar.setVisibility(View.VISIBLE);
                                    loeschenbtn.setVisibility(View.GONE);
                                }

                                // The list is read again only from didDeleteFromDB, so that read
                                // happens after the delete has finished and reflects it.
                                DBAsyncTasks.DBDeletetask delete = new DBAsyncTasks.DBDeletetask(new DBAsyncTasks.DBTaskDelegate() {
                                    @Override
                                    public void didDeleteFromDB() {
                                        if (getContext() != null && getContext().getApplicationContext()!=null) {
                                            DBAsyncTasks.DBGettask getTask = new DBAsyncTasks.DBGettask(getContext().getApplicationContext(), new DBAsyncTasks.DBTaskDelegate() {
                                                @Override
                                                public void didGetFromDB(LinkedList<IssuesModel> result) {
                                                    if (!displaymoreitems) {
                                                        // Math.min keeps subList in range when fewer issues
                                                        // remain than the limit: 2 stored issues with a
                                                        // limit of 3 gives subList(0, 2).
                                                        List<IssuesModel> shortlist = result.subList(0, Math.min(AppConfig.maxIssuesAtStart, result.size()));
                                                        LinkedList<IssuesModel> shortnewlist = new LinkedList<>();
                                                        shortnewlist.addAll(shortlist);

                                                        insertAdInList(shortnewlist);

                                                        if (adapter != null) {
                                                            adapter.setList(shortnewlist);
                                                        }
                                                    } else {
                                                        insertAdInList(result);

                                                        if (adapter != null) {
                                                            adapter.setList(result);
                                                        }
                                                    }

                                                    if (adapter != null) {
                                                        adapter.notifyDataSetChanged();
                                                    }

                                                    // Re-applies the saved filter; it filters the field
                                                    // list, which this path does not reassign.
                                                    setFilter(rootView);

                                                    if (prgbar != null && loeschenbtn != null) {
                                                        prgbar.setVisibility(View.GONE);
                                                        loeschenbtn.setVisibility(View.VISIBLE);
                                                    }
                                                }

                                                @Override
                                                public void didSaveToDB() {

                                                }

                                                @Override
                                                public void didDeleteFromDB() {

                                                }
                                            });
                                            getTask.execute();

                                        }
                                    }

                                    @Override
                                    public void didSaveToDB() {

                                    }

                                    @Override
                                    public void didGetFromDB(LinkedList<IssuesModel> result) {

                                    }
                                }, issue, pref);

                                delete.execute();
                            }
                        })
                        .setNegativeButton("Nein", (dialog, which) -> {
                            dialog.cancel();
                        }).show();
            }
        }
    }

    /**
     * Acts once access is settled. For mode 0, 'standardview' 0 opens einzelseite_pdf_ansicht with
     * the issue id as the first int, and 1 opens AusgabenViewpager with it as the second; other
     * values open nothing. Mode 1 opens Beilagen. Without access the listener's openAboDialog is
     * called instead.
     */
    private void isAccessGranted(boolean isGranted, IssuesModel issue, int mode) {
        if (isGranted) {
            if (mListener != null) {
                if (mode == 0) {
                    int standardViewStatus = pref.getInt("standardview", 0);
                    if (standardViewStatus == 0) {
                        mListener.runFragment(einzelseite_pdf_ansicht.class, issue.id, 0, issue);
                    } else if (standardViewStatus == 1) {
                        mListener.runFragment(AusgabenViewpager.class, 0, issue.id, issue);
                    }
                } else if (mode == 1) {
                    mListener.runFragment(Beilagen.class, issue.id, 0, issue);
                }
            }
        } else {
            if (mListener != null) {
                mListener.openAboDialog(issue);
            }
        }
    }

    /**
     * Left empty; cover download progress does not change this screen.
     */
    @Override
    public void DownloadProgessUpdated(int progress) {

    }

    /**
     * Left empty; PictureLoadTask still calls it when its download finishes.
     */
    @Override
    public void DownloadCompleted() {

    }

    /**
     * Turns the fetched JSON into IssuesModel objects, saves them, and then binds the grid from
     * the database rather than from the parsed list. Any JSON or date format error discards the
     * whole response and falls back to the stored issues.
     */
    @Override
    public boolean didfinishFetchingJson(JSONObject jObj, Integer requestType) {
        try {
            Log.d("Speedtest","JSON Download Finish");
            LinkedList<IssuesModel> issueslist = new LinkedList<IssuesModel>();

            // The 'issues' array is looked up again on every pass; a missing 'issues' key throws
            // JSONException before the loop body runs.
            for (int i = 0; i < jObj.getJSONArray("issues").length(); i++) {
                IssuesModel obj = new IssuesModel();

                JSONObject loopObj = jObj.getJSONArray("issues").getJSONObject(i);
                // id, height, name, width, pages and pubdate are required, and a missing one
                // aborts the whole batch, not just this issue; valid, isBeilage, beilagen and
                // paywall fall back to the defaults given.
                obj.id = loopObj.getInt("id");
                obj.height = loopObj.getInt("height");
                obj.name = loopObj.getString("name");
                obj.width = loopObj.getInt("width");
                obj.valid = loopObj.optString("valid", "0000-00-00 00:00:00");
                obj.isBeilage = loopObj.optInt("isBeilage", 0);
                obj.beilagen = loopObj.optString("beilagen", "[]");
                obj.paywall = loopObj.optBoolean("paywall", false);

                JSONArray pagesarray = loopObj.getJSONArray("pages");
                LinkedList<IssuePagesModel> pages = new LinkedList<>();

                // Only the first page is needed for the overview
                IssuePagesModel pageobj = new IssuePagesModel();
                // isNull(0) is also true for an empty pages array, so an issue without pages gets
                // an empty pages list instead of an exception.
                if (!pagesarray.isNull(0)) {
                    JSONObject pageloopObj = pagesarray.getJSONObject(0);

                    pageobj.pdfFile = pageloopObj.getString("pdfFile");
                    pageobj.jpegFile = pageloopObj.getString("jpegFile");
                    pageobj.hash = pageloopObj.getString("hash");
                    pageobj.height = pageloopObj.getInt("height");
                    pageobj.width = pageloopObj.getInt("width");
                    pageobj.pageno = pageloopObj.getInt("pageno");
                    pageobj.id = pageloopObj.getInt("id");
                    pageobj.pageSection = pageloopObj.optString("section", "");

                    pages.add(pageobj);
                }

                obj.pages = pages;
                obj.pubdate = loopObj.getString("pubdate");

                // The parse result is discarded; the call only checks that valid fits the pattern,
                // and a string it can't parse throws ParseException, which drops the batch to
                // didReceiveError.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
                format.parse(obj.valid);

                issueslist.add(obj);
            }

            // Saving and the picture download run in parallel on the thread pool. The grid is
            // bound only after the save completes and the list has been read back, so it shows
            // what the database holds.
            if (getContext() != null && getContext().getApplicationContext()!=null) {
                DBAsyncTasks.DBSavetask save = new DBAsyncTasks.DBSavetask(getContext().getApplicationContext(), new DBAsyncTasks.DBTaskDelegate() {
                    @Override
                    public void didSaveToDB() {
                        if (getContext() != null && getContext().getApplicationContext()!=null) {
                            DBAsyncTasks.DBGettask getTask = new DBAsyncTasks.DBGettask(getContext().getApplicationContext(), new DBAsyncTasks.DBTaskDelegate() {
                                @Override
                                public void didGetFromDB(LinkedList<IssuesModel> result) {
                                    // list keeps the full DB result even when the adapter gets a
                                    // shortened copy, so that filters and the older-issues button
                                    // can reach every issue.
                                    list = result;

                                    if (getContext() != null && getContext().getApplicationContext()!=null && getContext().getApplicationContext().getFilesDir() != null) {
                                        if (!displaymoreitems) {
                                            List<IssuesModel> shortlist = result.subList(0, Math.min(AppConfig.maxIssuesAtStart, result.size()));
                                            LinkedList<IssuesModel> shortnewlist = new LinkedList<>();
                                            shortnewlist.addAll(shortlist);

                                            insertAdInList(shortnewlist);

                                            // A new adapter is built on each fetch, replacing
                                            // whatever adapter was bound before.
                                            adapter = new IssueGridArrayAdapter(getContext().getApplicationContext(), shortnewlist, uebersicht_ausgaben_gesamt.this, true, true, false, true, mListener);
                                        } else {
                                            insertAdInList(result);

                                            adapter = new IssueGridArrayAdapter(getContext().getApplicationContext(), result, uebersicht_ausgaben_gesamt.this, true, true, false, true, mListener);
                                        }

                                        if (adapter != null && recyclerViewIssues != null) {
                                            recyclerViewIssues.setAdapter(adapter);
                                        }

                                        if (loadingimage != null) {
                                            loadingimage.setVisibility(View.GONE);
                                            loadingimage.setIndeterminate(false);
                                        }
                                    }

                                    // With a filter other than 'all' saved, this replaces the
                                    // adapter's list with getFilteredList, which draws from the
                                    // full list and not from the shortened copy.
                                    setFilter(rootView);

                                    if (recyclerViewIssues != null) {
                                        recyclerViewIssues.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void didSaveToDB() {

                                }

                                @Override
                                public void didDeleteFromDB() {

                                }
                            });
                            // executeOnExecutor runs the read on the thread pool instead of the
                            // serial executor that execute() uses.
                            getTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }

                    @Override
                    public void didGetFromDB(LinkedList<IssuesModel> result) {

                    }

                    @Override
                    public void didDeleteFromDB() {

                    }
                }, issueslist);
                save.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // The pictures are loaded for the freshly parsed issues, not for the list read
                // back from the database.
                PictureLoadTask task = new PictureLoadTask(this, issueslist);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
            // A parse failure is handled like a request error, so the stored issues are shown
            // instead.
            didReceiveError(null);
        }
        return false;
    }

    /**
     * On a failed request the grid is filled from the database instead and shown again. This path
     * always shows the three-issue preview, regardless of displaymoreitems, or fewer when fewer
     * issues are stored.
     */
    @Override
    public void didReceiveError(VolleyError error) {
        if (getContext() != null && getContext().getApplicationContext()!=null) {
            DBAsyncTasks.DBGettask getTask = new DBAsyncTasks.DBGettask(getContext().getApplicationContext(), new DBAsyncTasks.DBTaskDelegate() {
                @Override
                public void didGetFromDB(LinkedList<IssuesModel> result) {
                    // The read result is dropped if the fragment lost its context while the read
                    // ran.
                    if (getContext() != null && getContext().getApplicationContext()!=null&& getContext().getApplicationContext().getFilesDir() != null) {
                        list = result;
                        // An empty database gives subList(0, 0), which binds an empty grid.
                        List<IssuesModel> shortlist = list.subList(0, Math.min(AppConfig.maxIssuesAtStart, list.size()));
                        LinkedList<IssuesModel> shortnewlist = new LinkedList<>();
                        shortnewlist.addAll(shortlist);

                        insertAdInList(shortnewlist);

                        adapter = new IssueGridArrayAdapter(getContext().getApplicationContext(), shortnewlist, uebersicht_ausgaben_gesamt.this, true, true, false, true, mListener);
                        if (recyclerViewIssues != null) {
                            recyclerViewIssues.setAdapter(adapter);
                            // The grid is made visible here because loadIssues hid it before
                            // fetching.
                            recyclerViewIssues.setVisibility(View.VISIBLE);
                        }

                        setFilter(rootView);

                        if (loadingimage != null) {
                            loadingimage.setVisibility(View.GONE);
                            loadingimage.setIndeterminate(false);
                        }
                    }
                }
                @Override
                public void didSaveToDB() {

                }

                @Override
                public void didDeleteFromDB() {

                }
            });
            // Runs on AsyncTask's default serial executor, unlike the reads in
            // didfinishFetchingJson.
            getTask.execute();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the grid's layout manager for the new orientation, keeping the current
        // displaymoreitems choice.
        setConfiguration(newConfig, displaymoreitems);
    }

    /**
     * Picks the column count from M31Utils.getDisplayInch and the orientation. Below 6.5 inches: 2
     * in landscape, otherwise 1. From 6.5 to under 8.0: 3 landscape, 2 portrait. From 8.0 to 9.6:
     * 4 and 2. Above 9.6: 4 and 3. An orientation that is neither landscape nor portrait gives 1.
     * Example: a 7.0-inch screen in landscape gets 3 columns.
     */
    private void setConfiguration(Configuration newConfig, boolean displayall) {
        int spanCount = 1;

        if (getContext() != null && getContext().getApplicationContext()!=null) {
            if (M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 6.5 && M31Utils.getDisplayInch(getContext().getApplicationContext()) < 8.0) {
                spanCount = 2;
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    spanCount = 3;
                } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    spanCount = 2;
                } else {
                    spanCount = 1;
                }
            } else if (M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 8.0 && M31Utils.getDisplayInch(getContext().getApplicationContext()) <= 9.6) {
                spanCount = 3;
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    spanCount = 4;
                } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    spanCount = 2;
                } else {
                    spanCount = 1;
                }
            } else if (M31Utils.getDisplayInch(getContext().getApplicationContext()) > 9.6) {
                spanCount = 3;
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    spanCount = 4;
                } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    spanCount = 3;
                } else {
                    spanCount = 1;
                }
            } else {
                spanCount = 1;
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    spanCount = 2;
                } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    spanCount = 1;
                } else {
                    spanCount = 1;
                }
            }

            // A tablet showing the shortened grid is forced to 3 columns, whatever its size and
            // orientation.
            if (!displayall && M31Utils.isTablet(getContext().getApplicationContext())) {
                spanCount = 3;
            }

            // A fresh manager replaces the old one on each call; if the RecyclerView is not
            // inflated yet, the new manager is only stored in gridLayoutManager.
            gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), spanCount);

            if (recyclerViewIssues != null) {
                recyclerViewIssues.setLayoutManager(gridLayoutManager);
            }
        }
    }

    /**
     * Called through AppController.mIssueReloadDelegate; behaves like a swipe refresh.
     */
    @Override
    public void reloadIssues() {
        loadIssues();
    }

    /**
     * Highlights the button for the saved 'standardausgabe' value and, for values other than '-1',
     * replaces the adapter's list with a subset: '0' uses mask 1, '1' mask 2 and '2' mask 4. An
     * unknown value changes neither buttons nor list. It also sets the four click listeners,
     * replacing the ones set on any earlier call.
     */
    private void setFilter(View rootView) {
        if (rootView != null) {
            final TextView filter_btn_alle = rootView.findViewById(R.id.filter_btn_alle);
            final TextView filter_btn_az = rootView.findViewById(R.id.filter_btn_az);
            final TextView filter_btn_ba = rootView.findViewById(R.id.filter_btn_ba);
            final TextView filter_btn_gz = rootView.findViewById(R.id.filter_btn_gz);

            String issuefilterstring = pref.getString("standardausgabe", "-1");

            if (issuefilterstring.equals("-1")) {
                filter_btn_az.setBackgroundResource(R.color.defaultcolordark);
                filter_btn_ba.setBackgroundResource(R.color.defaultcolordark);
                filter_btn_gz.setBackgroundResource(R.color.defaultcolordark);
                filter_btn_alle.setBackgroundResource(R.color.defaultcolorlight);
            } else if (issuefilterstring.equals("0")) {
                filter_btn_alle.setBackgroundResource(R.color.defaultcolordark);
                filter_btn_ba.setBackgroundResource(R.color.defaultcolordark);
                filter_btn_gz.setBackgroundResource(R.color.defaultcolordark);
                filter_btn_az.setBackgroundResource(R.color.defaultcolorlight);

                if (this.adapter != null) {
                    this.adapter.setList(getFilteredList(1));
                }
            } else if (issuefilterstring.equals("1")) {
                filter_btn_az.setBackgroundResource(R.color.defaultcolordark);
                filter_btn_alle.setBackgroundResource(R.color.defaultcolordark);
                filter_btn_gz.setBackgroundResource(R.color.defaultcolordark);
                filter_btn_ba.setBackgroundResource(R.color.defaultcolorlight);

                if (this.adapter != null) {
                    this.adapter.setList(getFilteredList(2));
                }
            } else if (issuefilterstring.equals("2")) {
                filter_btn_az.setBackgroundResource(R.color.defaultcolordark);
                filter_btn_ba.setBackgroundResource(R.color.defaultcolordark);
                filter_btn_alle.setBackgroundResource(R.color.defaultcolordark);
                filter_btn_gz.setBackgroundResource(R.color.defaultcolorlight);

                if (this.adapter != null) {
                    this.adapter.setList(getFilteredList(4));
                }
            }

            // Each button starts a refetch, then highlights itself, saves its value and filters
            // the current list at once. Saving the value before the fetch returns lets setFilter
            // re-apply the same filter to the new adapter when the fetch completes.
            filter_btn_alle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadIssues();
                    filter_btn_az.setBackgroundResource(R.color.defaultcolordark);
                    filter_btn_ba.setBackgroundResource(R.color.defaultcolordark);
                    filter_btn_gz.setBackgroundResource(R.color.defaultcolordark);
                    filter_btn_alle.setBackgroundResource(R.color.defaultcolorlight);
                    pref.edit().putString("standardausgabe", "-1").apply();
                    if (adapter != null) {
                        // 'all' shows the whole list, even when the grid had been cut to
                        // maxIssuesAtStart.
                        adapter.setList(list);
                    }
                }
            });
            filter_btn_az.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadIssues();
                    filter_btn_alle.setBackgroundResource(R.color.defaultcolordark);
                    filter_btn_ba.setBackgroundResource(R.color.defaultcolordark);
                    filter_btn_gz.setBackgroundResource(R.color.defaultcolordark);
                    filter_btn_az.setBackgroundResource(R.color.defaultcolorlight);
                    pref.edit().putString("standardausgabe", "0").apply();
                    if (adapter != null) {
                        adapter.setList(getFilteredList(1));
                    }
                }
            });
            filter_btn_ba.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadIssues();
                    filter_btn_az.setBackgroundResource(R.color.defaultcolordark);
                    filter_btn_alle.setBackgroundResource(R.color.defaultcolordark);
                    filter_btn_gz.setBackgroundResource(R.color.defaultcolordark);
                    filter_btn_ba.setBackgroundResource(R.color.defaultcolorlight);
                    pref.edit().putString("standardausgabe", "1").apply();
                    if (adapter != null) {
                        adapter.setList(getFilteredList(2));
                    }
                }
            });
            filter_btn_gz.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadIssues();
                    filter_btn_az.setBackgroundResource(R.color.defaultcolordark);
                    filter_btn_ba.setBackgroundResource(R.color.defaultcolordark);
                    filter_btn_alle.setBackgroundResource(R.color.defaultcolordark);
                    filter_btn_gz.setBackgroundResource(R.color.defaultcolorlight);
                    pref.edit().putString("standardausgabe", "2").apply();
                    if (adapter != null) {
                        adapter.setList(getFilteredList(4));
                    }
                }
            });
        }
    }

    /**
     * Keeps each issue whose name ends in a number equal to the value of a category selected by
     * the mask, or equal to AppConfig.BEILAGEN_GESAMT, or whose last part is not a number. For
     * mask 1 the categories are A, AB and AG (values 1, 3 and 5), so 'x_3' is kept and 'x_2' is
     * dropped unless 2 equals BEILAGEN_GESAMT. Output is ordered by category first: list [x_3,
     * x_1] with mask 1 gives [x_1, x_3].
     */
    private LinkedList<IssuesModel> getFilteredList(int filterint) {
        List<AusgabenBeilagen> filterlist = AusgabenBeilagen.parseAusgabenBeilagen(filterint);
        LinkedList<IssuesModel> newlist = new LinkedList<>();

        for (AusgabenBeilagen filterlistelem : filterlist) {
            for (IssuesModel item : list) {
                // Only the part after the last '_' is parsed; a name without '_' is parsed whole.
                String[] split = item.name.split("_");
                boolean isNan = false;
                int toParse = 0;

                if (split.length > 0) {
                    try {
                        toParse = Integer.parseInt(split[(split.length - 1)]);
                    } catch (NumberFormatException nfe) {
                        isNan = true;
                    }
                }

                // contains, which relies on IssuesModel.equals, stops an issue that matches
                // several categories from being added twice.
                if ((filterlistelem._val == toParse || toParse == AppConfig.BEILAGEN_GESAMT || isNan) && !newlist.contains(item)) {
                    newlist.add(item);
                }
            }
        }

        return newlist;
    }

    private void insertAdInList(LinkedList<IssuesModel> list) {
    }

    /**
     * Static, so the task holds no implicit reference to the fragment; it reaches the fragment
     * only through mDelegate. It hands the issues to ImageDownloader in the background, then calls
     * DownloadCompleted on the main thread.
     */
    private static class PictureLoadTask extends AsyncTask<Integer, Integer, Void> {
        private IPictureDownloader mDelegate;
        private LinkedList<IssuesModel> mIssues;

        PictureLoadTask(IPictureDownloader delegate, LinkedList<IssuesModel> issues) {
            this.mDelegate = delegate;
            this.mIssues = issues;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Without an AppController instance nothing is downloaded, but onPostExecute still
            // reports completion.
            if (AppController.getInstance() != null) {
                ImageDownloader downloader = new ImageDownloader(this.mIssues, AppController.getInstance(), this.mDelegate);
                downloader.executeDownload();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (this.mDelegate != null) {
                this.mDelegate.DownloadCompleted();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Each value is a bit or a sum of two bits, so a single-bit mask passed to
     * parseAusgabenBeilagen selects every constant that contains that bit.
     */
    private enum AusgabenBeilagen {
        A(1),
        B(2),
        G(4),
        AB(1 + 2),
        AG(1 + 4),
        BG(2 + 4);

        private int _val;

        AusgabenBeilagen(int index) {
            _val = index;
        }

        public int getValue() {
            return _val;
        }

        /**
         * Returns the matching constants in declaration order: bit 2 gives B(2), AB(3) and BG(6),
         * and bit 0 gives an empty list.
         */
        public static List<AusgabenBeilagen> parseAusgabenBeilagen(int bit) {
            List<AusgabenBeilagen> result = new ArrayList<>();

            // Collect every value sharing at least one bit with the given mask
            for (AusgabenBeilagen category : values()) {
                if ((category.getValue() & bit) != 0)
                    result.add(category);
            }

            return result;
        }
    }
}
