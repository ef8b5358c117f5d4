/*
 * Hosts the e-paper app's single activity. It builds the side drawer, an optional tablet toolbar
 * row and a login popup, and swaps content fragments into the container view through runFragment,
 * which fragments also call through OnFragmentInteractionListener. Login state lives in
 * AppController's user model: the popup button either logs out through EvivaLoginHelper or starts
 * a SessionHelper, and the helper reports back through userIsLoggedIn, userLoginFailed and
 * aboveMaxAllowedSessions. onPause marks a pause and posts a session-pause request. onResume
 * restarts the session, reloads issues after a pause and purges expired issues in the background,
 * while resumeSession starts a repeating connectivity check that onPause and onStop cancel.
 */
package de.obvenix.epaper;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.volley.VolleyError;
import com.google.firebase.FirebaseApp;

import de.obvenix.epaper.ArrayAdapter.MenuListArrayAdapter;
import de.obvenix.epaper.CostomControls.CustomListView;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.EvivaLoginUtils.EvivaLoginHelper;
import de.obvenix.epaper.EvivaLoginUtils.SessionHelper;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.Interfaces.DelegateLoginWindow;
import de.obvenix.epaper.Interfaces.LoginHelperDelegate;
import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.MenuModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.FirebaseOpts;
import de.obvenix.epaper.util.M31JsonFetch;
import de.obvenix.epaper.util.M31Utils;
import de.obvenix.epaper.util.PostRequestWithVolley;
import de.obvenix.epaper.util.VolleyPostResponseDelegate;
import de.obvenix.epaper.util.billing.BillingUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements three callback interfaces so fragments and the login helper can drive navigation, the
 * login popup and the purchase dialog without holding references to these views themselves.
 */
public class MainActivity extends AppCompatActivity implements OnFragmentInteractionListener, LoginHelperDelegate, DelegateLoginWindow {
    private final static String TAG = "MainActivity";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9002;
    private static final int CAMERA_REQUEST = 1888;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private SharedPreferences mPref;
    private AppConfig config;
    private Uri savedImage;
    private Button anmelde_btn;
    private EditText benutzer_edittext, passwort_edittext;
    private Button restorePW_btn;
    private LayoutInflater layoutInflater;
    private PopupWindow popupWindowAccount;
    private ProgressBar loadingimage;
    private LinearLayout container;
    private EvivaLoginHelper mEvivaLoginHelper;
    private Menu mainToolbarMenu;
    private ScrollView menuscrollview;
    private LinearLayout toolbarbutton_container, logoutblocker;
    private BillingUtils mBillingClient;
    /**
     * Handler on the main thread that runs runnableOffline; the same instance must be used to post
     * and to remove it, or removeCallbacks in onPause and onStop would not find the pending run.
     */
    private Handler handlerOffline = new Handler();
    private Runnable runnableOffline;
    private DBConnect mDB;
    private Button einmonatInAppBTN;
    private Button einzelausgabeBTN;
    private IssuesModel mIssue;
    private boolean einzelartikelinview = true;

    /**
     * Only logs the trim level; nothing is released here, unlike onLowMemory, which closes the
     * activity.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d("MEMORY", "onTrimMemory: " + level);
    }

    private Toolbar mainToolbar;

    @Override
    protected void onResume() {
        super.onResume();
        // A session restart needs a network and a stored user model with both login and password;
        // mEvivaLoginHelper is null until onCreate has created it, so that case is skipped as
        // well.
        if (M31Utils.isOnline(this)) {
            AppController mapp = AppController.getInstance();

            if (mapp != null) {
                UserModel mu = mapp.getUserdatamodel();
                if (mu != null && mu.login != null && mu.passwort != null) {
                    if (mEvivaLoginHelper != null) {
                        SessionHelper s = new SessionHelper(mEvivaLoginHelper, false);
                        s.start();
                    }
                }
            }
        }
        // oneTimeOnPause is still false on the first resume after onCreate, so issues are reloaded
        // only when returning from onPause or onStop, not at initial start.
        if (oneTimeOnPause == true) {
            if (AppController.mIssueReloadDelegate != null) {
                AppController.mIssueReloadDelegate.reloadIssues();
            }
        }
        //Wenn Zeitlicher Wert von DB Records abgelaufen ist, dann Deletion ausführen
        mPref = getSharedPreferences("appconfig", MODE_PRIVATE);
        // The empty delegate means nothing happens after the purge; the preferences are passed in
        // so the task can drop per-issue reading positions.
        DBDeletetask deletetask = new DBDeletetask(() -> {

        }, mPref);
        deletetask.execute();

    }

    /**
     * Background purge of expired issues: for each id that DBConnect reports as old it deletes the
     * database rows, the files directly inside that issue's pdf and bilder folders, and its saved
     * last-page preference. Being static, it holds no reference to the activity and reaches
     * storage through AppController instead.
     */
    private static class DBDeletetask extends AsyncTask<String, Void, Void> {

        private DBTaskDelegate mDelegate;
        private DBConnect mDB;
        private SharedPreferences mPref;

        DBDeletetask(DBTaskDelegate delegate, SharedPreferences pref) {
            this.mDelegate = delegate;
            // DBConnect is initialized with the application object before the instance is fetched,
            // so the task does not rely on the initialize call made in onCreate with the activity.
            DBConnect.initialize(AppController.getInstance());
            mDB = DBConnect.getInstance();
            this.mPref = pref;
        }

        @Override
        protected Void doInBackground(String... issues) {
            // When the application or its files directory is unavailable, the whole purge is
            // skipped, so no database rows are removed without their files.
            if (AppController.getInstance() != null && AppController.getInstance().getFilesDir() != null) {
                List<Integer> mOldIssueIds = mDB.getListOldIssues();
                for (Integer itemid : mOldIssueIds) {
                    mDB.deleteByIssueID(itemid, true);
                    // listFiles returns null for a missing or unreadable folder, hence the null
                    // checks below. For issue 42 the folders are files/pdf/42/ and
                    // files/bilder/42/; only their direct entries are deleted, and the folders
                    // themselves remain.
                    File[] filesPDF = new File(AppController.getInstance().getFilesDir() + "/pdf/" + itemid + "/").listFiles();
                    File[] filesImage = new File(AppController.getInstance().getFilesDir() + "/bilder/" + itemid + "/").listFiles();


                    // Removes the stored reading position for this issue, keyed as lastsite_ plus
                    // the id, for example lastsite_42.
                    mPref.edit().remove("lastsite_" + itemid).apply();

                    if (filesPDF != null) {
                        for (File filedel : filesPDF) {
                            filedel.delete();
                        }
                    }
                    if (filesImage != null) {
                        for (File filedel1 : filesImage) {
                            filedel1.delete();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mDelegate != null) {
                mDelegate.didDeleteFromDB();
            }
        }
    }

    /**
     * Completion callback for DBDeletetask, called on the main thread once the purge has finished.
     */
    interface DBTaskDelegate {
        void didDeleteFromDB();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks that the activity left the foreground so the next onResume reloads issues, and
        // stops the connectivity loop before the activity becomes invisible.
        oneTimeOnPause = true;
        handlerOffline.removeCallbacks(runnableOffline);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The database and billing singletons are initialized first; mDB and mBillingClient keep
        // the shared instances for use by this activity.
        DBConnect.initialize(this);
        mDB = DBConnect.getInstance();
        BillingUtils.initialize(this);
        mBillingClient = BillingUtils.getInstance();

        FirebaseApp.initializeApp(MainActivity.this);
        mPref = getSharedPreferences("appconfig", MODE_PRIVATE);
        logoutblocker = findViewById(R.id.logoutblocker);
        // With startfirstsite the start page opens with art_steuerung 1; otherwise the issue
        // overview opens with 0. The value reaches the fragment in its arguments under
        // FRAGARGS1INT.
        if (AppConfig.startfirstsite == true) {
            runFragment(StartPage.class, 1, 0, null);
        } else {
            runFragment(uebersicht_aktuelle_ausgabe.class, 0, 0, null);
        }

        // Clears the back stack of the platform fragment manager; runFragment commits to the
        // support fragment manager, so the fragment just added there is not affected.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        mainToolbar = findViewById(R.id.mainToolbar);
        lockTextA = findViewById(R.id.lockTextA);
        lockTextB = findViewById(R.id.lockTextB);
        //Show pushmessage if there is any
        String pushmessage = mPref.getString("pushmessage", "");
        // A stored push text is shown once in a dialog and then reset to the empty default, so a
        // later start does not show it again.
        if (pushmessage.equalsIgnoreCase("") == false) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getResources().getString(R.string.app_name));
            builder.setMessage(pushmessage);

            // Set the action buttons
            builder.setPositiveButton("OK", (dialog, id) -> {
                dialog.dismiss();
            });

            AlertDialog dialog = builder.create();
            dialog.show();

            mPref.edit().putString("pushmessage", "").apply();
        }


        config = new AppConfig();

        CustomListView menulistview = findViewById(R.id.menulistview);
        menuscrollview = findViewById(R.id.menuscrollview);
        toolbarbutton_container = findViewById(R.id.toolbarbutton_container);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        CustomListView menueeinstellungenlistview = findViewById(
                R.id.menueinstellungenlistview);

        container = findViewById(R.id.container);
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.anmelde_flyout_layout, null);
        popupWindowAccount = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // A background drawable is set because PopupWindow on older platform versions dismisses on
        // outside touches only when it has one; the width is fixed at 350 dp converted to pixels.
        popupWindowAccount.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
        popupWindowAccount.setWidth(M31Utils.convertDpToPixels(350, this));
        popupWindowAccount.setOutsideTouchable(true);
        //with this I can close the PopUp by touching the space around it
        popupWindowAccount.setFocusable(true);
        // Applies the width, focus and outside-touch settings made above to the popup.
        popupWindowAccount.update();



        // Side drawer entries. Their order in menuModels fixes the positions handled by the item
        // click listener below, so adding or reordering entries means changing that switch as
        // well.
        MenuModel m1epaperstart = new MenuModel();
        m1epaperstart.itemtitel = "Start";
        m1epaperstart.itemthumb = R.drawable.ic_epapericon;

        MenuModel m1epaper = new MenuModel();
        m1epaper.itemtitel = "E-Paper";
        m1epaper.itemthumb = R.drawable.ic_epapericon;

        MenuModel m2 = new MenuModel();
        m2.itemtitel = "Archiv";
        m2.itemthumb = R.drawable.ic_archivicon;

        MenuModel m4 = new MenuModel();
        m4.itemtitel = "Beilagen";
        m4.itemthumb = R.drawable.ic_extraicon;

        MenuModel m_prospekte = new MenuModel();
        m_prospekte.itemtitel = "Prospekte";
        m_prospekte.itemthumb = R.drawable.ic_extraicon;

        MenuModel m3 = new MenuModel();
        m3.itemtitel = "Meine Ausgaben";
        m3.itemthumb = R.drawable.ic_cloudicon;

        MenuModel m3_merkliste = new MenuModel();
        m3_merkliste.itemtitel = "Merkliste";
        m3_merkliste.itemthumb = R.drawable.ic_favoicon;

        MenuModel m7 = new MenuModel();
        m7.itemtitel = "Suche";
        m7.itemthumb = R.drawable.ic_searchicon;

        MenuModel menuModel8 = new MenuModel();
        menuModel8.itemtitel = "Lizenzen";
        menuModel8.itemthumb = R.drawable.clear;


        MenuModel menuModel11 = new MenuModel();
        menuModel11.itemtitel = "Einstellungen";
        menuModel11.itemthumb = R.drawable.clear;


        LinkedList<MenuModel> menuModels = new LinkedList<MenuModel>();
        menuModels.add(m1epaperstart);
        menuModels.add(m1epaper);
        menuModels.add(m3);
        menuModels.add(m4);
        menuModels.add(m_prospekte);
        menuModels.add(m7);
        menuModels.add(m3_merkliste);

        // Second drawer list: Einstellungen, then Impressum, Datenschutz, AGB and Lizenzen in the
        // order they are added below, which fixes positions 0 to 4 for its click listener.
        LinkedList<MenuModel> menueeinstellungenModels = new LinkedList<MenuModel>();
        menueeinstellungenModels.add(menuModel11);

        LinkedList<MenuModel> menueModels = new LinkedList<MenuModel>();
        MenuModel impressum_Item = new MenuModel();
        impressum_Item.itemtitel = "Impressum";
        impressum_Item.itemthumb = R.drawable.clear;

        MenuModel document_Item = new MenuModel();
        document_Item.itemtitel = "AGB";
        document_Item.itemthumb = R.drawable.clear;

        MenuModel info_Item = new MenuModel();
        info_Item.itemtitel = "Datenschutz";
        info_Item.itemthumb = R.drawable.clear;



        menueeinstellungenModels.add(impressum_Item);
        menueeinstellungenModels.add(info_Item);
        menueeinstellungenModels.add(document_Item);
        menueeinstellungenModels.add(menuModel8);

        MenuListArrayAdapter mAdapter = new MenuListArrayAdapter(this, menuModels);
        menulistview.setAdapter(mAdapter);

        // Only tablets get the extra row of text buttons in the toolbar; on phones navigation goes
        // through the drawer alone.
        boolean isTablet = M31Utils.isTablet(this);

        //Toolbarfillupwithbuttons
        if (isTablet) {
            // Each button dispatches on itemid rather than on its position, so the row order can
            // differ from the switch; E-Paper is second in the list but has id 6 and opens
            // uebersicht_ausgaben_gesamt.
            for (MenuModel menubutton : getToolbarMenuButtons()) {
                TextView textview = new TextView(this);

                textview.setText(menubutton.itemtitel);
                textview.setGravity(Gravity.CENTER);
                textview.setTextColor(getResources().getColor(R.color.textcolorofBackground));
                textview.setTextSize(15f);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // Weight 1 on every button splits the container's free width evenly among them.
                params.weight = 1.0f;
                textview.setLayoutParams(params);
                textview.setOnClickListener(view -> {

                    switch (menubutton.itemid) {
                        case 0: {
                            runFragment(StartPage.class, 0, 0, null);
                            break;
                        }
                        case 1: {
                            runFragment(MeineAusgaben.class, 0, 0, null);
                            break;
                        }
                        case 2: {
                            runFragment(Beilagen.class, 0, 0, null);
                            break;
                        }
                        case 3: {
                            runFragment(Prospekte.class, 0, 0, null);
                            break;
                        }
                        case 4: {
                            runFragment(SuchPage.class, 0, 0, null);
                            break;
                        }
                        case 5: {
                            runFragment(Lesezeichen_List.class, 0, 0, null);
                            break;
                        }
                        case 6: {
                            runFragment(uebersicht_ausgaben_gesamt.class, 0, 0, null);
                            break;
                        }
                    }

                });

                toolbarbutton_container.addView(textview);
            }
        }

        // Resets the drawer's scroll view to its top 50 ms later, after the current layout work,
        // so the scroll applies to the filled lists.
        new Handler().postDelayed(() -> {
            menuscrollview.smoothScrollTo(0, 0);
        }, 50);

        //Seitliches Menü
        menulistview.setOnItemClickListener((arg0, view, position, arg3) -> {
            // Positions follow menuModels: 0 Start, 1 E-Paper, 2 Meine Ausgaben, 3 Beilagen, 4
            // Prospekte, 5 Suche, 6 Merkliste. The drawer is closed before the fragment is swapped
            // in.
            switch (position) {

                case 0:
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    runFragment(StartPage.class, 0, 0, null);
                    break;
                case 1:
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    runFragment(uebersicht_ausgaben_gesamt.class, 0, 0, null);
                    break;
                case 2:
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    runFragment(MeineAusgaben.class, 0, 0, null);
                    break;
                case 3:
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    runFragment(Beilagen.class, 0, 0, null);
                    break;
                case 4:
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    runFragment(Prospekte.class, 0, 0, null);
                    break;
                case 5:
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    runFragment(SuchPage.class, 0, 0, null);
                    break;
                case 6:
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    runFragment(Lesezeichen_List.class, 0, 0, null);
                    break;
                case 7://Trennbalken
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    break;
            }
        });

        MenuListArrayAdapter menueEinstellungenAdapter = new MenuListArrayAdapter(this, menueeinstellungenModels);
        menueeinstellungenlistview.setAdapter(menueEinstellungenAdapter);

        //Seitliches Menü 2
        menueeinstellungenlistview.setOnItemClickListener((arg0, view, position, arg3) -> {
            // Maps list positions to openAlertWindow cursors, which use another order: position 1
            // Impressum passes 2, position 2 Datenschutz passes 1, position 3 AGB passes 0 and
            // position 4 Lizenzen passes 3 for infoandroid. Only position 0 opens a fragment.
            switch (position) {
                case 0:
                    runFragment(EinstellungenFragment.class, 0, 0, null);
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    break;
                case 1:
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    openAlertWindow(2);
                    break;
                case 2:
                    mDrawerLayout.closeDrawer(GravityCompat.START);


                    openAlertWindow(1);
                    break;
                case 3:
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    openAlertWindow(0);
                    break;
                case 4:
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    openAlertWindow(3);
                    break;
            }
        });

        // Title and subtitle are blanked so the toolbar shows only the navigation icon and the
        // menu items.
        mainToolbar.setNavigationIcon(R.drawable.ic_menu_black_24dp);
        mainToolbar.setTitle("");
        mainToolbar.setSubtitle("");

        setSupportActionBar(mainToolbar);


        // The toggle links the toolbar's navigation icon to the drawer; the overridden callbacks
        // add nothing beyond super.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mainToolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }

        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // A transparent scrim keeps the content at full brightness while the drawer is open.
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);

        //Popupwindow

        final Button abbrechen_btn = popupView.findViewById(R.id.abbrechen_btn);
        loadingimage = popupView.findViewById(R.id.loadingimage);
        anmelde_btn = popupView.findViewById(R.id.anmelde_btn);
        Switch betrieberdaten_speichern_switch = popupView.findViewById(R.id.datenspeichern_switch);
        benutzer_edittext = popupView.findViewById(R.id.benutzer_edittext);
        passwort_edittext = popupView.findViewById(R.id.passwort_edittext);
        restorePW_btn = popupView.findViewById(R.id.restorePWButton);
        betrieberdaten_speichern_switch.setChecked(true);

        // The helper is created first and then given the stored user's credentials, so onResume
        // can restart the session with them. A stored user also fills the form and labels the
        // button Abmelden, so the popup opens in logged-in state.
        mEvivaLoginHelper = new EvivaLoginHelper(this, null, null, true, this);
        AppController appController = AppController.getInstance();
        if (appController != null) {
            UserModel mu = appController.getUserdatamodel();
            if (mu != null) {
                mEvivaLoginHelper.setUsername(mu.login);
                mEvivaLoginHelper.setPassword(mu.passwort);
                benutzer_edittext.setText(mu.login);
                passwort_edittext.setText(mu.passwort);
                anmelde_btn.setText("Abmelden");
            }
        }
        // Opens the password reset page in an external app through ACTION_VIEW.
        restorePW_btn.setOnClickListener(v -> {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.zeitung.example/passwortvergessen"));
            startActivity(it);
        });
        // One button serves both actions, chosen by whether AppController holds a user model: with
        // one it logs out, without one it logs in. In both cases the current field texts are
        // copied into the helper first.
        anmelde_btn.setOnClickListener(v -> {

            AppController mappCon = AppController.getInstance();

            if (mappCon != null) {
                UserModel mUserData = mappCon.getUserdatamodel();
                mEvivaLoginHelper.setUsername(benutzer_edittext.getText()
                        .toString());
                mEvivaLoginHelper.setPassword(passwort_edittext.getText()
                        .toString());


                if (M31Utils.isOnline(this) == true) {
                    if (mUserData != null) {

                        // custid is a string; when it does not parse as an integer, the analytics
                        // event is still sent, with customer id 0.
                        try {
                            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(Integer.parseInt(mUserData.custid), "LOGIN", "USER_LOGOFF", mUserData.login, 1, "event_login"), this);
                        } catch (NumberFormatException ignored) {
                                FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(0, "LOGIN", "USER_LOGOFF", mUserData.login, 1, "event_login"), this);
                        }

                        loadingimage.setVisibility(View.VISIBLE);
                        loadingimage.setIndeterminate(true);
                        // Fields and label are reset right after the logout call, without waiting
                        // for a reply, and the spinner shown above is hidden again in the same
                        // pass.
                        mEvivaLoginHelper.logOutUser(mUserData.session, true, "", "");
                        benutzer_edittext.setText("");
                        passwort_edittext.setText("");//Nochmal zur sicherheit den Usernamen und Passwort leeren, aus sicherheitsgründen
                        anmelde_btn.setText("Anmelden");
                        loadingimage.setVisibility(View.GONE);
                        loadingimage.setIndeterminate(false);


                    } else {
                        loadingimage.setVisibility(View.VISIBLE);
                        loadingimage.setIndeterminate(true);
                        // The label changes to Abmelden before the result is known; userIsLoggedIn
                        // keeps it, userLoginFailed resets it to Anmelden, and both stop the
                        // spinner.
                        anmelde_btn.setText("Abmelden");
                        SessionHelper s = new SessionHelper(mEvivaLoginHelper, false);
                        s.start();


                    }
                } else
                    Toast.makeText(this, "Für diese Aktion benötigen Sie Internet!", Toast.LENGTH_SHORT).show();

            }

        });

        abbrechen_btn.setOnClickListener(v -> popupWindowAccount.dismiss());
        // Every dismissal, whether by the cancel button, an outside touch or a successful login,
        // fades the content back in, reversing the fade-out started when the popup opened.
        popupWindowAccount.setOnDismissListener(() -> {
            // Do something when popup is dismissed
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fadein);
            animation.setFillAfter(true);
            container.startAnimation(animation);
        });


        final LinearLayout inet_info_container = findViewById(R.id.inet_info_container);
        final TextView inet_info_textview = findViewById(R.id.inet_info_textview);

        // Connectivity check that reposts itself every 6 s once started. Within this class it is
        // started only by resumeSession and stopped in onPause and onStop.
        runnableOffline = () -> {

            boolean mOnline = M31Utils.isOnline(getApplicationContext());

            // When the device is online again, the banner is hidden.
            if (mOnline) {
                inet_info_container.setBackgroundColor(getResources().getColor(R.color.greenColor));
                inet_info_textview.setText("Internetverbindung wurde wiederhergestellt!");
                inet_info_container.setVisibility(View.GONE);

            } else {
                inet_info_container.setBackgroundColor(getResources().getColor(R.color.redColor));
                // A new outage shows the full banner with its text again.
                if (inet_info_container.getVisibility() != View.VISIBLE) {
                    inet_info_textview.setVisibility(View.VISIBLE);
                    inet_info_container.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                inet_info_textview.setText("Keine Verbindung zum Internet!");
                inet_info_container.setVisibility(View.VISIBLE);
                // Seven seconds after it appears, the text is hidden and the banner shrinks to a
                // 10 dp red strip. Because of the visibility check above, later offline ticks keep
                // that strip: an outage at 0 s shows the full text, the strip appears at 7 s, and
                // the checks at 6 s and 12 s do not enlarge it again.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inet_info_textview.setVisibility(View.GONE);
                        inet_info_container.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, M31Utils.convertDpToPixels(10f, getApplicationContext())));

                    }
                }, 7000);
            }
            // Reposted at the end of both branches, so the loop continues until removeCallbacks
            // stops it.
            handlerOffline.postDelayed(runnableOffline, 6000);
        };

    }

    /**
     * Builds the tablet toolbar buttons. itemid selects the fragment in the click handler in
     * onCreate (0 StartPage, 6 uebersicht_ausgaben_gesamt, 1 MeineAusgaben, 2 Beilagen, 3
     * Prospekte, 4 SuchPage, 5 Lesezeichen_List), whatever the list order.
     */
    private LinkedList<MenuModel> getToolbarMenuButtons() {
        LinkedList<MenuModel> menuModels = new LinkedList<MenuModel>();
        MenuModel m1epaperstart = new MenuModel();
        m1epaperstart.itemtitel = "Start";
        m1epaperstart.itemid = 0;
        menuModels.add(m1epaperstart);

        MenuModel m1epaper = new MenuModel();
        m1epaper.itemtitel = "E-Paper";
        m1epaper.itemid = 6;
        menuModels.add(m1epaper);

        MenuModel m3 = new MenuModel();
        m3.itemtitel = "Meine Ausgaben";
        m3.itemid = 1;
        menuModels.add(m3);

        MenuModel m4 = new MenuModel();
        m4.itemtitel = "Beilagen";
        m4.itemid = 2;
        menuModels.add(m4);

        MenuModel m_prospekte = new MenuModel();
        m_prospekte.itemtitel = "Prospekte";
        m_prospekte.itemid = 3;
        menuModels.add(m_prospekte);

        MenuModel m7 = new MenuModel();
        m7.itemtitel = "Suche";
        m7.itemid = 4;
        menuModels.add(m7);

        MenuModel m3_merkliste = new MenuModel();
        m3_merkliste.itemtitel = "Merkliste";
        m3_merkliste.itemid = 5;
        menuModels.add(m3_merkliste);

        return menuModels;
    }

    //Actionbar Menu

    private boolean oneTimeOnPause = false;
    /**
     * Text views inside logoutblocker that show the title and message passed to
     * aboveMaxAllowedSessions.
     */
    private TextView lockTextA;
    private TextView lockTextB;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.global, menu);
        // Keeps a reference to the inflated menu; its login item opens the account popup through
        // onOptionsItemSelected.
        this.mainToolbarMenu = menu;
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The login item fades the content out and shows the account popup at the top end of the
        // toolbar, 82 dp down; the dismiss listener fades the content back in. Every item still
        // falls through to super.
        if (item.getItemId() == R.id.loginout) {

            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
            animation.setFillAfter(true);
            container.startAnimation(animation);

            popupWindowAccount.showAtLocation(mainToolbar, Gravity.TOP | Gravity.END, M31Utils.convertDpToPixels(0, this), M31Utils.convertDpToPixels(82f, this));
        }


        // Handle item selection
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows an info page in a dialog. The dialog appears at once with an empty WebView, and the
     * HTML from the response's content field loads when the JSON fetch completes. Cursor 0 is agb,
     * 1 datenschutz, 2 impressum and 3 infoandroid; any other value sends no request. Fetch errors
     * are ignored, so the page then stays blank.
     */
    private void openAlertWindow(int cursor) {

        WebView wv;

        final View view = getLayoutInflater().inflate(R.layout.fragment_webview, null);
        wv = view.findViewById(R.id.webview);

        wv.setWebChromeClient(new WebChromeClient());
        wv.setWebViewClient(new WebViewClient());

        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);

        M31JsonFetch mjf = new M31JsonFetch(this, new M31JsonFetchDelegate() {
            @Override
            public boolean didfinishFetchingJson(JSONObject resp, Integer requestCode) {
                // A null base URL loads the HTML as inline data; optString avoids an exception
                // when the content field is missing.
                wv.loadDataWithBaseURL(null, resp.optString("content"), "text/html", "UTF-8", null);
                return false;
            }

            @Override
            public void didReceiveError(VolleyError error) {

            }
        }, 1);
        if (cursor == 0) //agb
        mjf.getJsonResponse(config.CompletePath+"getInfoData.php?info=agb", 1);
        else if (cursor == 1) //datenschutz
        mjf.getJsonResponse(config.CompletePath+"getInfoData.php?info=datenschutz", 1);
        else if (cursor == 2) //impressum
        mjf.getJsonResponse(config.CompletePath+"getInfoData.php?info=impressum", 1);
        else if (cursor == 3) mjf.getJsonResponse(config.CompletePath+"getInfoData.php?info=infoandroid", 1);

        AlertDialog.Builder builder = new AlertDialog.Builder(this,android.R.style.Theme_Material_Light_Dialog_Alert);

        builder.setView(view);
        builder.setPositiveButton("Schließen", (dialog, id) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        finish();
    }

    /**
     * Class name of the fragment last committed by runFragment, or of the one uncovered by the
     * back key; used to ignore a request for the fragment already on screen.
     */
    private String simplenamefrag = "";

    @Override
    public void runFragment(Class newFragment, int art_steuerung, int zoestruktur_steuerung, Object o) {


    	try { 
        M31FragmentExt fragment = (M31FragmentExt) newFragment.newInstance();
        Bundle args = new Bundle();
        args.putInt(AppConfig.FRAGARGS1INT, art_steuerung);
        args.putInt(AppConfig.FRAGARGS2INT, zoestruktur_steuerung);
        fragment.setArguments(args);
        fragment.mObject = o;

        FragmentManager fm = getSupportFragmentManager();

        String simplenewfrag = fragment.getClass().getName();

        if (simplenewfrag.equalsIgnoreCase(simplenamefrag) && !simplenewfrag.equalsIgnoreCase("de.obvenix.epaper.AusgabenViewpager")
                && !simplenewfrag.equalsIgnoreCase("de.obvenix.epaper.einzelseite_pdf_ansicht")) {

            // do nothing if the class names match.
        } else {
            fm
                    .beginTransaction()
                    .addToBackStack(newFragment.getName())
                    .replace(R.id.container, fragment)
                    .commit();
        	
            simplenamefrag = fragment.getClass().getName();
            // Any successful navigation hides the session-limit blocker shown by
            // aboveMaxAllowedSessions.
            this.logoutblocker.setVisibility(View.GONE);

        }

        
    	} catch (Exception e) {
    		Log.d("ddd", e.getMessage()); 
    	}
    	
    }


    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public void openLoginDialog() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        animation.setFillAfter(true);
        container.startAnimation(animation);

        popupWindowAccount.showAtLocation(mainToolbar, Gravity.TOP | Gravity.END, M31Utils.convertDpToPixels(0, this), M31Utils.convertDpToPixels(82f, this));

    }

    @Override
    public void openAboDialog(IssuesModel issComing) {
        openAboAlertDialog(issComing);
    }

    @Override
    public void userIsLoggedIn(UserModel mUserData) {

        anmelde_btn.setText("Abmelden");
        benutzer_edittext.setText(mUserData.login);
        passwort_edittext.setText(mUserData.passwort);
        popupWindowAccount.dismiss();
        this.logoutblocker.setVisibility(View.GONE);

        try {
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(Integer.parseInt(mUserData.custid), "LOGIN", "USER_LOGIN", mUserData.login, 1, "event_login"), this);
        } catch (NumberFormatException ignored) {
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(0, "LOGIN", "USER_LOGIN", mUserData.login, 1, "event_login"), this);
        }

        loadingimage.setVisibility(View.GONE);
        loadingimage.setIndeterminate(false);
    }

    @Override
    public void userLoginFailed(String wrongpwornamewarning, int flag) {

        anmelde_btn.setText("Anmelden");
        AppController ac = AppController.getInstance();
        if (ac != null) ac.deleteUser();

        if (wrongpwornamewarning.isEmpty() == false)
            Toast.makeText(this, "Benutzername oder/und Passwort nicht korrekt!", Toast.LENGTH_LONG).show();
        loadingimage.setVisibility(View.GONE);
        loadingimage.setIndeterminate(false);
    }


    @Override
    public void aboveMaxAllowedSessions(ArrayList<String> arrayList, boolean popup, EvivaLoginHelper interface_loginreceiver, String title, String msg, String ok) {

        if (popup) {

            M31Utils.setLoginViewNull(anmelde_btn, benutzer_edittext, passwort_edittext, loadingimage);
            this.logoutblocker.setVisibility(View.VISIBLE);
            lockTextA.setText(title);
            lockTextB.setText(msg);

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Maximale Geräte");
            builder.setMessage(title);
            builder.setCancelable(false);
            // Set the action buttons
            builder.setPositiveButton("OK", (dialog, id) -> {

                dialog.dismiss();
            });

            if (!isFinishing()) {
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }


    }

    @Override
    public void resumeSession() {
        handlerOffline.removeCallbacks(runnableOffline);
        handlerOffline.postDelayed(runnableOffline, 3000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Offer dialog for an issue: log in, open the trial subscription page, or buy in the app. A
     * user below AppConfig.minaccesslevel sees the no-permission note instead of the login card,
     * and with no stored user the login card shows. The purchase card swaps the shop layout into
     * the same dialog, so its close button simply cancels that dialog.
     */
    private void openAboAlertDialog(IssuesModel iss) {
        this.mIssue = iss;
        AlertDialog.Builder alertadd = new AlertDialog.Builder(this);
        View zwischenpage = layoutInflater.inflate(R.layout.fragment_abo_zwische_page, null);
        zwischenpage.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        alertadd.setView(zwischenpage);
        final AlertDialog dialog = alertadd.create();


        LinearLayout anmelde_card = zwischenpage.findViewById(R.id.anmelde_card);
        LinearLayout probeabo_card = zwischenpage.findViewById(R.id.probeabo_card);
        LinearLayout inappkauf_card = zwischenpage.findViewById(R.id.inappkauf_card);
        ImageView return_button = zwischenpage.findViewById(R.id.return_button);

        TextView keineBerechtigung = zwischenpage.findViewById(R.id.keineBerechtigung);


       AppController ap = AppController.getInstance();
        UserModel mUserData = ap.getUserdatamodel();
        if (mUserData != null) {
            if (mUserData.accesslevel < AppConfig.minaccesslevel) {
                keineBerechtigung.setVisibility(View.VISIBLE);
                anmelde_card.setVisibility(View.GONE);
            } else {
                keineBerechtigung.setVisibility(View.GONE);
                anmelde_card.setVisibility(View.VISIBLE);
            }

        } else {
            keineBerechtigung.setVisibility(View.GONE);
            anmelde_card.setVisibility(View.VISIBLE);
        }


        return_button.setOnClickListener(view -> {
            if (dialog != null) {
                dialog.cancel();
            }
        });
        anmelde_card.setOnClickListener(view -> {
            if (dialog != null) {
                dialog.cancel();
                openLoginDialog();
            }
        });
        inappkauf_card.setOnClickListener(view -> {

            View shop = layoutInflater.inflate(R.layout.fragment_abo_shop, null);
            shop.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            dialog.setContentView(shop);

            einmonatInAppBTN = shop.findViewById(R.id.einenmonat_btn);
            einzelausgabeBTN = shop.findViewById(R.id.einzelausgabe_btn);
            TextView einzelausgabeaboname = shop.findViewById(R.id.einzel_name_txtview);
            TextView einzelausgabedesc = shop.findViewById(R.id.einzel_desc_txtview);
            TextView txtview = shop.findViewById(R.id.premiumText);
            ImageView close_button = shop.findViewById(R.id.close_button);


            close_button.setOnClickListener(view1 -> {
                if (dialog != null) {
                    dialog.cancel();
                }
            });
            dialog.setOnCancelListener(dialog1 -> {

            });

            Typeface mTypeface = Typeface.createFromAsset(getAssets(), "fonts/georgia.ttf");
            txtview.setTypeface(mTypeface);

            if (iss != null) {
                einzelausgabeaboname.setText("Einzelausgabe: " + iss.getRawIssueName() + " vom " + iss.getDEFormattedPubDate());
                einzelausgabedesc.setText("Sie erhalten die Einzelausgabe vom " + iss.getDEFormattedPubDate());
            }

            // The subscription price comes from the first product's first offer and that offer's
            // first pricing phase. Prices load asynchronously, so each button shows its layout
            // text until its callback sets the formatted price.
            mBillingClient.getProducts(this, "azepaperabowoche", true, (responseCode, productDetailsList) -> {
                if (productDetailsList != null) {
                    if (productDetailsList.size() > 0) {
                        List<ProductDetails.PricingPhase> pricingPhaseList = productDetailsList.get(0).getSubscriptionOfferDetails()
                                .get(0).getPricingPhases().getPricingPhaseList();
                        einmonatInAppBTN.setText(pricingPhaseList.get(0).getFormattedPrice());
                    }
                }
            });

            // Both purchase buttons pass iss.id on to BillingUtils.purchase, via
            // startNewBillingConnection.
            einmonatInAppBTN.setOnClickListener(view11 -> startNewBillingConnection("azepaperabowoche", true, iss.id));


            mBillingClient.getProducts(this, "einzelausgabe99", false, (responseCode, productDetailsList) -> {
                if (productDetailsList != null && productDetailsList.size() > 0) {
                    einzelausgabeBTN.setText(productDetailsList.get(0).getOneTimePurchaseOfferDetails().getFormattedPrice());
                }
            });

            einzelausgabeBTN.setOnClickListener(view112 -> startNewBillingConnection("einzelausgabe99", false, iss.id ));

            dialog.show();
        });
        probeabo_card.setOnClickListener(view -> {
            // Opens the trial subscription page in an external app and closes the offer dialog.
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://abo.zeitung.example/abos"));
            startActivity(it);
            dialog.cancel();
        });
        dialog.show();

    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        super.applyOverrideConfiguration(overrideConfiguration);
    }


    /**
     * Checks existing purchases first. Any existing purchase greys out and disables the
     * subscription button, and the requested purchase starts in either case, as SUBS for a
     * subscription or INAPP for a single issue.
     */
    private void startNewBillingConnection(String mProductId, boolean mIsSubscription, Integer mIssueId) {
        //pre-check of already existings subscriptions or log

        mBillingClient.checkPurchaseAccess(this, purchases -> {
            if (purchases.size() > 0) {
                einmonatInAppBTN.setBackgroundColor(0xffdbdbdb);
                einmonatInAppBTN.setEnabled(false);
            }
            if (mIsSubscription)
                startAboKauf(mProductId, mIssueId);
            else
                startInAppKauf(mProductId, mIssueId);
        });
    }

    private void startAboKauf(String mProductId, Integer mIssueId) {
        mBillingClient.purchase(mProductId, BillingClient.ProductType.SUBS, mIssueId, this, this.getApplicationContext());
    }

    private void startInAppKauf(String mProductId, Integer mIssueId) {
        mBillingClient.purchase(mProductId, BillingClient.ProductType.INAPP, mIssueId, this, this.getApplicationContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onPause() {
        super.onPause();
        oneTimeOnPause = true;
        handlerOffline.removeCallbacks(runnableOffline);

        if (M31Utils.isOnline(this)) {
            pauseSession();
        }

    }

    /**
     * Posts evivaSessionPause for the stored session and only logs the reply or the error; without
     * a stored user nothing is sent.
     */
    private void pauseSession() {

        AppController appController = AppController.getInstance();

        if (appController != null) {

            UserModel mUserData = appController.getUserdatamodel();

            if (mUserData != null) {


                String session = mUserData.session;

// Post params to be sent to the server

                HashMap<String, String> params = new HashMap<String, String>();

                params.put("methodName", "evivaSessionPause");
                params.put("namespace", "m31\\API\\EvivaMethods");
                // args is a JSON string built by concatenation: session abc with client id 7 gives
                // {"sessionID": "abc", "clientID": 7}, with the client id written without quotes.
                params.put("args", "{\"sessionID\": " + "\"" + session + "\"" + ", \"clientID\": " + AppConfig.clientID + "}");


                PostRequestWithVolley mReq = new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), this, params, new VolleyPostResponseDelegate() {


                    @Override
                    public void onSuccess(String string) {

                        Log.d("pauseSession", string);
                    }

                    @Override
                    public void onFailed(VolleyError error) {

                        error.printStackTrace();
                    }
                });

                mReq.startRequest();
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (keyCode) {

                case KeyEvent.KEYCODE_BACK:

                    if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    	
                    	
                        getSupportFragmentManager().popBackStack();
                        this.logoutblocker.setVisibility(View.GONE);
                        // popBackStack is asynchronous, so the count still includes the entry
                        // being removed, and index count minus 2 is the entry that becomes
                        // visible. With entries A, B, C this is index 1, B, whose name is the
                        // class name runFragment stored.
                        simplenamefrag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 2).getName(); // 0

                    } else {

                        finish();
                    }

                    return true;

            }

        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    public void openLoginIn() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        animation.setFillAfter(true);
        container.startAnimation(animation);

        popupWindowAccount.showAtLocation(mainToolbar, Gravity.TOP | Gravity.END, M31Utils.convertDpToPixels(0, this), M31Utils.convertDpToPixels(82f, this));

    }


}
