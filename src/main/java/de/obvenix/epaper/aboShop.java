/*
 * A shop screen offers two purchases through the BillingUtils singleton: a subscription and a
 * single issue. Each button first asks checkPurchaseAccess for existing purchases. If any are
 * found, the subscription button is disabled and nothing is bought; if none are found, the
 * matching purchase flow starts. A one-time purchase passes the issue id from the fragment
 * arguments, while a subscription passes 0. The close icon pops this fragment off the back stack.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.billing.BillingUtils;

public class aboShop extends M31FragmentExt {

    /**
     * Read from the first fragment argument and used only by the one-time purchase.
     */
    private Integer mIssueID;
    private Integer mParam2;

    private OnFragmentInteractionListener mListener;

    private Button einmonatBTN, einzelausgabeBTN;
    private TextView premiumText;

    private DBConnect mDB;

    private BillingUtils mBillingClient;

    private ImageView close_btn;

    public aboShop() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIssueID = getArguments().getInt(AppConfig.FRAGARGS1INT);
            mParam2= getArguments().getInt(AppConfig.FRAGARGS2INT);
        }

        // Each singleton is initialised with the application context before getInstance is called.
        DBConnect.initialize(getContext().getApplicationContext());
        mDB = DBConnect.getInstance();

        BillingUtils.initialize(getContext().getApplicationContext());
        mBillingClient = BillingUtils.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_abo_shop, container, false);

        einmonatBTN = view.findViewById(R.id.einenmonat_btn);
        einzelausgabeBTN = view.findViewById(R.id.einzelausgabe_btn);
        premiumText = view.findViewById(R.id.premiumText);
        close_btn = view.findViewById(R.id.close_button);

        // The premium text uses a font loaded from the app's assets, and only when a context is
        // available.
        if(getContext() != null && getContext().getApplicationContext() != null) {
            premiumText.setTypeface(Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/georgia.ttf"));
        }

        // The product ids are passed to the billing code exactly as written; true selects the
        // subscription path.
        einmonatBTN.setOnClickListener(v -> startGooglePlayInappConnection("azepaperabowoche", true));
        einzelausgabeBTN.setOnClickListener(v -> startGooglePlayInappConnection("einzelausgabe99", false));
        // Closing relies on the host activity's fragment back stack.
        close_btn.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());

        return view;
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

    /**
     * The check covers every purchase returned, whichever button was tapped. For example, tapping
     * the single-issue button with one existing purchase disables the subscription button and
     * starts no purchase.
     */
    private void startGooglePlayInappConnection(String sku, Boolean isSubscription) {

        mBillingClient.checkPurchaseAccess(getContext(), purchases -> {

            if(purchases.size() > 0) {
                // The subscription button gets a fixed background colour and stays disabled for
                // the lifetime of this view.
                einmonatBTN.setBackgroundColor(0xFFDBDBDB);
                einmonatBTN.setEnabled(false);

            } else {

                if(isSubscription) {
                    starteAboKauf(sku);

                } else {
                    starteInappKauf(sku);
                }
            }
        });
    }

    /**
     * A one-time product of type INAPP, tied to mIssueID.
     */
    private void starteInappKauf(String sku) {

        mBillingClient.purchase(sku, BillingClient.ProductType.INAPP, mIssueID, getActivity(), getContext());
    }

    /**
     * A subscription of type SUBS, sent with 0 instead of an issue id.
     */
    private void starteAboKauf(String sku) {

        mBillingClient.purchase(sku, BillingClient.ProductType.SUBS, 0, getActivity(), getContext());
    }
}
