/*
 * A pager page of the tutorial that signs a user in and then swaps the login form for a greeting
 * panel. On opening, it tries to sign in on its own with a stored user from the user table, or
 * else with the older saved login data. Otherwise it waits for the login button. Each attempt
 * builds an EvivaLoginHelper with this fragment as delegate and runs it through a SessionHelper.
 * The result returns through userIsLoggedIn, userLoginFailed or aboveMaxAllowedSessions, which
 * write to the view fields set in onCreateView. The forward and back buttons only move pages after
 * setViewpager has been called.
 */
package de.obvenix.epaper;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.EvivaLoginUtils.EvivaLoginHelper;
import de.obvenix.epaper.EvivaLoginUtils.SessionHelper;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.EvivaLoginUtils.UserProductsModel;
import de.obvenix.epaper.Interfaces.LoginHelperDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.FirebaseOpts;

import java.util.ArrayList;
import java.util.Map;

public class TutorialPage3 extends M31FragmentExt implements LoginHelperDelegate {

    /**
     * Set from the host in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Both parameters stay null without arguments; with arguments, Bundle.getInt yields 0 for a
     * missing key.
     */
    private Integer mParam1;
    private Integer mParam2;

    private EditText benutzername_edit, passwort_edit;
    private ProgressBar prgbar_anmeldung;
    /**
     * Supplied from outside through setViewpager; while it is null the forward and back buttons
     * ignore taps.
     */
    private ViewPager mViewpager;

    private Button weiter_btn, anmelde_btn;

    private LinearLayout anmelden_layout, anmelden_layout_finished;
    private TextView textview_hallo, textview_salutation, textview_surname, textview_custid;

    private DBConnect mDB;

    /**
     * Replaced on every tap of the login button; the helpers for the automatic login in
     * onCreateView are locals and are not kept.
     */
    private EvivaLoginHelper loginHelper;

    public TutorialPage3() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(AppConfig.FRAGARGS1INT);
            mParam2= getArguments().getInt(AppConfig.FRAGARGS2INT);
        }
        // initialize must run before getInstance. getContext is non-null here because onCreate
        // follows onAttach.
        DBConnect.initialize(getContext().getApplicationContext());
        mDB = DBConnect.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tutorial_page3, container, false);

        benutzername_edit = view.findViewById(R.id.benutzername_edit);
        passwort_edit = view.findViewById(R.id.passwort_edit);

        prgbar_anmeldung = view.findViewById(R.id.prgbar_anmeldung);

        weiter_btn = view.findViewById(R.id.weiter_btn);
        anmelde_btn = view.findViewById(R.id.anmelde_btn);

        anmelden_layout = view.findViewById(R.id.anmelden_layout);
        anmelden_layout_finished = view.findViewById(R.id.anmelden_layout_finished);

        textview_hallo = view.findViewById(R.id.textview_hallo);
        textview_salutation = view.findViewById(R.id.textview_salutation);
        textview_surname = view.findViewById(R.id.textview_surname);
        textview_custid = view.findViewById(R.id.textview_custid);

        Button zurueck_btn = view.findViewById(R.id.zurueck_btn);

        // Two sources of credentials: the user record in the new table and a key/value map from
        // the older store, read with the keys "login" and "password".
        UserModel mUserModel = mDB.getUser();
        Map<String, String> loginMap = mDB.getLegacyLoginData();

        /**
         * Wenn in der neuen UserDB kein Eintrag für einen User vorhanden ist, wird versucht uns aus der alten DB einzuloggen
         */
        if(mUserModel == null && !loginMap.isEmpty()) {

            // The fields show the credentials being tried, so after a failure they are still there
            // to edit and send again.
            benutzername_edit.setText(loginMap.get("login"));
            passwort_edit.setText(loginMap.get("password"));
            // Passing this makes the fragment the delegate, so the outcome arrives in one of the
            // callbacks below.
            EvivaLoginHelper helper = new EvivaLoginHelper(AppController.getInstance(), loginMap.get("login"), loginMap.get("password"), true, this);
            // The spinner stays visible until a callback hides it.
            prgbar_anmeldung.setIndeterminate(true);
            prgbar_anmeldung.setVisibility(View.VISIBLE);
            new SessionHelper(helper, false).start();
        } else if(mUserModel != null && AppController.getInstance() != null){

            // A stored user takes precedence over the older data. With neither source, or without
            // an AppController instance, nothing starts and the form stays empty.
            benutzername_edit.setText(mUserModel.login);
            passwort_edit.setText(mUserModel.passwort);
            EvivaLoginHelper helper = new EvivaLoginHelper(AppController.getInstance(), mUserModel.login, mUserModel.passwort, true, this);
            prgbar_anmeldung.setIndeterminate(true);
            prgbar_anmeldung.setVisibility(View.VISIBLE);
            new SessionHelper(helper, false).start();
        }

        // One button both signs in and signs out: userIsLoggedIn relabels it "Abmelden" and the
        // logout branch sets it back to "Anmelden".
        anmelde_btn.setOnClickListener(v -> {

            String login = benutzername_edit.getText().toString();
            String password = passwort_edit.getText().toString();
            if(AppController.getInstance() != null) {
                // A helper is created for any input. A stored user is logged out and the form shown
                // again. Otherwise a session only starts when both fields are non-empty, so empty
                // fields do nothing and show no message.
                loginHelper = new EvivaLoginHelper(AppController.getInstance(), login, password, true, this);
                UserModel storedUser = AppController.getInstance().getUserdatamodel();
                if(storedUser != null) {
                    // The form is cleared and shown again right after the logout call, without
                    // waiting for any answer.
                    loginHelper.logOutUser(storedUser.session, true, "", "");
                    benutzername_edit.setText("");
                    passwort_edit.setText("");
                    anmelde_btn.setText("Anmelden");
                    anmelden_layout_finished.setVisibility(View.GONE);
                    anmelden_layout.setVisibility(View.VISIBLE);
                } else if(!login.equals("") && !password.equals("")) {
                    prgbar_anmeldung.setIndeterminate(true);
                    prgbar_anmeldung.setVisibility(View.VISIBLE);
                    new SessionHelper(loginHelper, false).start();
                }
            }
        });

        // The forward button goes to page 1 and the back button to page 0, both with smooth
        // scrolling.
        weiter_btn.setOnClickListener(v -> {

            if(mViewpager != null) {
                mViewpager.setCurrentItem(1, true);
            }
        });

        zurueck_btn.setOnClickListener(v -> {

            if(mViewpager != null) {
                mViewpager.setCurrentItem(0, true);
            }
        });

        // A touch on the page background hides the keyboard. Returning false leaves the event
        // unconsumed, so other handling still gets it.
        view.setOnTouchListener((view1, motionEvent) -> {
            hideKeyboard(view1);
            return false;
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // The host must implement the listener; otherwise attaching fails at once with a
        // RuntimeException.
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

    public void setViewpager(ViewPager viewpager) {
        mViewpager = viewpager;
    }

    // region Login Delegate

    @Override
    public void resumeSession() {
        
    }

    /**
     * A successful login first sends an analytics event, then switches the button labels, hides
     * the spinner and shows the greeting panel filled from the user model.
     */
    @Override
    public void userIsLoggedIn(UserModel userModel) {

        if(getActivity() != null) {
            try {
                // The customer id is parsed as a number, for example "12345" gives 12345. A value
                // that does not parse, such as an empty string, raises NumberFormatException and
                // the event is sent with 0.
                FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(Integer.parseInt(userModel.custid), "LOGIN", "USER_LOGIN", userModel.login, 1, "event_login"), getActivity());
            } catch (NumberFormatException e) {
                FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(0, "LOGIN", "USER_LOGIN", userModel.login, 1, "event_login"), getActivity());
            }
        }

        anmelde_btn.setText("Abmelden");
        weiter_btn.setText("Weiter");

        prgbar_anmeldung.setIndeterminate(false);
        prgbar_anmeldung.setVisibility(View.GONE);

        anmelden_layout.setVisibility(View.GONE);
        anmelden_layout_finished.setVisibility(View.VISIBLE);

        // The subscription number is what fills the customer-id label.
        if(userModel != null) {

            textview_hallo.setText("Hallo, " + userModel.givenname + " " + userModel.surname);
            textview_salutation.setText(userModel.salutation);
            textview_surname.setText(userModel.givenname + " " + userModel.surname);
            textview_custid.setText(userModel.subscriptionnumber);

            // Each product name is added followed by a newline; two products "A" and "B" give
            // "A\nB\n".
            String products = "";
            for(UserProductsModel productsModel : userModel.userProducts) {

                products += productsModel.productname + "\n";
            }
        }
    }

    @Override
    public void userLoginFailed(String username, int loginStatus) {

        // The stored user is deleted through AppController before anything is shown.
        if(AppController.getInstance() != null) {
            AppController.getInstance().deleteUser();
        }

        // The error toast appears only when the helper reports a non-empty user name.
        if (!username.isEmpty()) {
            Toast.makeText(getActivity(), "Benutzername oder/und Passwort nicht korrekt!", Toast.LENGTH_LONG).show();
        }

        prgbar_anmeldung.setIndeterminate(false);
        prgbar_anmeldung.setVisibility(View.GONE);
    }

    @Override
    public void aboveMaxAllowedSessions(ArrayList<String> products, boolean allAborted, EvivaLoginHelper loginHelper, String subsNumber, String login, String password) {

        // When every session was aborted, the stored user is deleted and the spinner hidden.
        // Otherwise a dialog shows subsNumber as its message.
        if(allAborted) {

            AppController.getInstance().deleteUser();

            prgbar_anmeldung.setIndeterminate(false);
            prgbar_anmeldung.setVisibility(View.GONE);

        } else {

            if(getActivity() != null) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle("Maximale Geräte");
                dialog.setMessage(subsNumber);
                // The dialog cannot be cancelled, so only the OK button closes it.
                dialog.setCancelable(false);
                dialog.setPositiveButton("OK", (dialogInterface, i) -> dialogInterface.dismiss());
                AlertDialog alert = dialog.create();
                alert.show();
            }
        }
    }
    // endregion

    protected void hideKeyboard(View view)
    {
        // The keyboard is hidden using the touched view's window token. HIDE_NOT_ALWAYS leaves it
        // open if it was forced open.
        if(getActivity() != null) {
            InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (in != null) {
                in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
