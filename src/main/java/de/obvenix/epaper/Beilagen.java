/*
 * Shows a grid of supplement issues that belong to one issue, or every supplement when no issue is
 * set, and lets the user open or delete them. onCreateView takes the issue from mObject and calls
 * loadIssuesFromDB. That method runs DBGettask on the thread pool, and its delegate then builds an
 * IssueGridArrayAdapter with the returned list. Taps come back through onItemClick: type 0 checks
 * purchases and the paywall, then opens the PDF view or the subscription dialog; type 2 asks for
 * confirmation, deletes the issue and reloads the grid. The host activity must implement
 * OnFragmentInteractionListener, because onAttach throws otherwise.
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
import de.obvenix.epaper.util.DBAsyncTasks;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.IssueViewAuthorization;
import de.obvenix.epaper.util.M31Utils;
import de.obvenix.epaper.util.billing.BillingUtils;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Beilagen extends M31FragmentExt implements IssueDelegate{

    /**
     * Read from the fragment arguments in onCreate; getInt yields 0 for a missing key, and both
     * stay null without arguments.
     */
    private Integer mParam1;
    private Integer mParam2;

    private  RecyclerView recyclerViewIssues;
    private IssueGridArrayAdapter adapter;
    private GridLayoutManager gridLayoutManager;

    /**
     * Host callback set in onAttach and cleared on detach and destroy, so every use checks it for
     * null first.
     */
    private OnFragmentInteractionListener mListener;
    private BillingUtils mBillingClient;
    private SharedPreferences mPref;
    private ProgressBar loadingimage;
    private TextView noContent_textview;
    private IssuesModel issue;
    private SwipeRefreshLayout swipeContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(AppConfig.FRAGARGS1INT);
            mParam2 = getArguments().getInt(AppConfig.FRAGARGS2INT);
        }
        //Set sharedpreferences file
        mPref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
        // BillingUtils must be initialized with the application context before getInstance is
        // called.
        BillingUtils.initialize(getContext().getApplicationContext());
        mBillingClient = BillingUtils.getInstance();
    }

    /**
     * Picks the column count from screen diagonal and orientation, e.g. 7 inch landscape gives 3
     * columns, 9 inch portrait gives 2, 10 inch portrait gives 3, and 5 inch landscape gives 2.
     * The bands are [6.5, 8), [8, 9.6] and above 9.6, and anything else falls to the small-screen
     * case.
     */
    private void setConfiguration(Configuration mConfiguration) {
        int ncols = 1;
        if (getContext() != null && getContext().getApplicationContext() != null) {
            if(M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 6.5 && M31Utils.getDisplayInch(getContext().getApplicationContext()) < 8) {
                if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ncols = 3;
                } else if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ncols = 2;
                } else {
                    ncols = 1;
                }
            }else if(M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 8 && M31Utils.getDisplayInch(getContext().getApplicationContext()) <= 9.6){
                if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ncols = 4;
                } else if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ncols = 2;
                } else {
                    ncols = 1;
                }
            }else if(M31Utils.getDisplayInch(getContext().getApplicationContext()) > 9.6) {
                if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ncols = 4;
                } else if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ncols = 3;
                } else {
                    ncols = 1;
                }
            }else {
                if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ncols = 2;
                } else {
                    ncols = 1;
                }
            }

            // A new manager replaces the old one on each call; it is applied only when the
            // RecyclerView has been found, so onCreateView looks it up first.
            gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), ncols);
            if(recyclerViewIssues != null){
                recyclerViewIssues.setLayoutManager(gridLayoutManager);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_prospekte, container, false);

        recyclerViewIssues = view.findViewById(R.id.recyclerViewIssues);
        setConfiguration(getResources().getConfiguration());
        // A null mObject passes through and makes the loader query all supplements; any
        // non-IssuesModel value fails this cast.
        issue = (IssuesModel)mObject;
        swipeContainer = view.findViewById(R.id.swipeContainer);
        loadingimage = view.findViewById(R.id.loadingimage);
        noContent_textview = view.findViewById(R.id.noContent_textview);
        loadIssuesFromDB(issue);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe indicator is cleared at once because loadingimage serves as the
                // progress display during the reload.
                swipeContainer.setRefreshing(false);
                if(getContext() != null && getContext().getApplicationContext() != null) {
                    // When offline the refresh does nothing, and the current grid stays visible.
                    if (M31Utils.isOnline(getContext().getApplicationContext()) == true) {
                        recyclerViewIssues.setVisibility(View.GONE);
                        loadIssuesFromDB(issue);
                    }
                }
            }
        });

        return view;
    }

    /**
     * Start Async-Task to load data from DB.
     * @param requestedIssue - issue whose supplements are loaded; if null, GetBeilagen(-1) is queried
     */
    private void loadIssuesFromDB(IssuesModel requestedIssue) {
        // The spinner stays visible until the delegate hides it after the query returns.
        loadingimage.setVisibility(View.VISIBLE);
        loadingimage.setIndeterminate(true);

        DBTaskDelegate onTaskFinished = new DBTaskDelegate() {
            @Override
            public void didGetFromDB(LinkedList<IssuesModel> items) {

                // Runs on the main thread from onPostExecute; if the fragment has lost its context
                // by then, the result is dropped and the views are left unchanged.
                if(getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext().getFilesDir() != null) {
                    adapter = new IssueGridArrayAdapter(getContext().getApplicationContext(), items, Beilagen.this, false, true, false,true, mListener);

                    recyclerViewIssues.setAdapter(adapter);

                    loadingimage.setVisibility(View.GONE);
                    loadingimage.setIndeterminate(false);
                    recyclerViewIssues.setVisibility(View.VISIBLE);
                    // An empty list shows the no-content text over the (empty) grid instead of
                    // hiding it.
                    if(items.size() <= 0){
                        noContent_textview.setVisibility(View.VISIBLE);
                    }else {
                        noContent_textview.setVisibility(View.GONE);
                    }
                }
            }
        };

        // Without a context no task is started, so the spinner just shown remains visible.
        if(getContext() != null && getContext().getApplicationContext() != null) {
            DBGettask dbGettask = new DBGettask(getContext().getApplicationContext(), onTaskFinished, requestedIssue);
            dbGettask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
    }

   @Override
    public void onItemClick(IssuesModel issue, Integer clicktype, ProgressBar bar, ImageView icon) {
       // Click types: 0 opens the issue, 2 deletes it; other values are ignored.
       if (clicktype == 0) {
           //Check for access
           IssueViewAuthorization authorization = new IssueViewAuthorization(getContext().getApplicationContext());

           //If there is a subscribtion return true immediately
           mBillingClient.checkPurchaseAccess(getContext(), list -> {
               // A non-empty purchase list is treated as an active subscription, which grants
               // access without looking at the issue.
               if (list.size() > 0) {
                   isAccessGranted(true, issue);
               } else {
                   //Check for Issue paywall and user privilege
                   if (authorization.UserMinAccessLevelAuth(issue) == false && issue.paywall == true) {
                       isAccessGranted(false, issue);
                   } else {
                       isAccessGranted(true, issue);
                   }
               }
           });
       }else if (clicktype == 2 && getActivity() != null){
           //delete called
           new AlertDialog.Builder(getActivity())
                   .setTitle("Löschen")
                   .setMessage("Ausgabe wirklich löschen?")
                   .setPositiveButton("Ja", (dialog, which) -> {

                        if(getContext() != null && getContext().getApplicationContext() != null) {
                            // The item's icon is swapped for its progress bar while the deletion
                            // runs.
                            if (bar != null && icon != null) {
                                bar.setVisibility(View.VISIBLE);
                                icon.setVisibility(View.GONE);
                            }
                            new DBAsyncTasks.DBDeletetask(new DBAsyncTasks.DBTaskDelegate() {
                                @Override
                                public void didDeleteFromDB() {
                                    // Reloads using the fragment's issue field, not the deleted
                                    // issue passed to onItemClick, so the grid shows the same
                                    // parent's supplements again.
                                    loadIssuesFromDB(Beilagen.this.issue);
                                }

                                @Override
                                public void didSaveToDB() {

                                }

                                @Override
                                public void didGetFromDB(LinkedList<IssuesModel> items) {

                                }
                            }, issue, mPref).execute();
                        }
                   })
                   .setNegativeButton("Nein", (dialog, which) -> {
                       dialog.cancel();
                   })
                   .show();
       }

    }

    /**
     * Routes the access decision: granted opens einzelseite_pdf_ansicht with the issue id and 0,
     * refused opens the subscription dialog; both need a live listener.
     */
    private void isAccessGranted(boolean isAccessGranted, IssuesModel issue){

        if(isAccessGranted == true){
            if(mListener != null) {
                mListener.runFragment(einzelseite_pdf_ansicht.class, issue.id, 0, issue);
            }
        }else {
            if(mListener != null){
                mListener.openAboDialog(issue);
            }
        }
    }

    /**
     * Callback that receives the loaded list on the main thread.
     */
    interface DBTaskDelegate{
        void didGetFromDB(LinkedList<IssuesModel> items);
    }

    /**
     * Static nested class, so it holds no implicit fragment reference; results reach the fragment
     * only through mDelegate.
     */
    private static class DBGettask extends AsyncTask<String, Void, Void> {


        DBGettask(Context context, DBTaskDelegate delegate, IssuesModel issue){
            mDelegate = delegate;
            // DBConnect is initialized with the context before getInstance so the shared instance
            // is ready for the background query.
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
            mIssue = issue;
        }

        private DBConnect mDB;
        private LinkedList<IssuesModel> mList;
        private IssuesModel mIssue;

        private DBTaskDelegate mDelegate;

        @Override
        protected Void doInBackground(String... strings) {
            // With an issue, its beilagen JSON lists the supplement ids; without one,
            // GetBeilagen(-1) supplies the whole list.
            if(mIssue != null){
                mList = new LinkedList<>();

                try {
                    // Null, "" or "[]" leave mList empty, which the delegate shows as the
                    // no-content state.
                    if(mIssue.beilagen != null && !mIssue.beilagen.equalsIgnoreCase("[]") && !mIssue.beilagen.equalsIgnoreCase("")) {
                        JSONArray jsonArray = new JSONArray(mIssue.beilagen);
                        JSONObject jsonObject;

                        // For example, [{"id":12},{"id":15}] triggers two lookups; each id adds
                        // only the first model found, and an id with no rows is skipped.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            LinkedList<IssuesModel> found = mDB.GetBeilagen(jsonObject.getInt("id"));
                            if(found.size() > 0){
                                mList.add(found.getFirst());
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed entry stops the loop, but models added before it stay in mList
                    // and are still delivered.
                    e.printStackTrace();
                }
            }else{
                mList = mDB.GetBeilagen(-1);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(mDelegate != null){
                // onPostExecute runs on the main thread, so the delegate can touch views directly.
                mDelegate.didGetFromDB(mList);
            }
        }
    }

}
