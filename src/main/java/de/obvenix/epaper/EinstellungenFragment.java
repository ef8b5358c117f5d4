/*
 * Builds the settings screen. Two radio buttons store the default issue view in the "appconfig"
 * preferences, and two buttons open the help and legal screens. A list shows the logged-in user's
 * devices. The device list is bound to its adapter while still empty and is filled later by a POST
 * request, whose success handler refills the shared list and refreshes the adapter. The hosting
 * activity must implement OnFragmentInteractionListener, which onAttach checks.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.android.volley.VolleyError;

import de.obvenix.epaper.ArrayAdapter.GerateListArrayAdapter;
import de.obvenix.epaper.CostomControls.CustomListView;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.Device;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.PostRequestWithVolley;
import de.obvenix.epaper.util.VolleyPostResponseDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Einstellungen: Standardansicht einer Ausgabe (0 Leser, 1 Seitenübersicht), Hilfe, Rechtliches
 * und die Geräte des angemeldeten Benutzers.
 */
public class EinstellungenFragment extends M31FragmentExt {

    private OnFragmentInteractionListener mListener;
    /**
     * Created with the fragment, so it outlives each view; the adapter is handed this same list,
     * and loadDevices fills it in place.
     */
    private LinkedList<Device> mDevices = new LinkedList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_einstellungen, container, false);

        SharedPreferences pref = getContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
        RadioButton einzelseiten = view.findViewById(R.id.einzelseiten_radio);
        // A stored value of 1 checks the overview button; 0, a missing key or any other value
        // checks the single-page button.
        RadioButton seitenuebersicht = view.findViewById(R.id.seitenuebersicht_radio);
        (pref.getInt("standardview", 0) == 1 ? seitenuebersicht : einzelseiten).setChecked(true);
        // A click stores its value right away through apply, which writes to disk asynchronously.
        einzelseiten.setOnClickListener(v -> pref.edit().putInt("standardview", 0).apply());
        seitenuebersicht.setOnClickListener(v -> pref.edit().putInt("standardview", 1).apply());

        // mListener is set in onAttach and cleared in onDetach.
        view.findViewById(R.id.hilfe_btn).setOnClickListener(v -> mListener.runFragment(HilfeFragment.class, 0, 0, null));
        view.findViewById(R.id.rechtliches_btn).setOnClickListener(v -> mListener.runFragment(RechtlichesFragment.class, 0, 0, null));

        CustomListView geraete = view.findViewById(R.id.geraete_listview);
        GerateListArrayAdapter adapter = new GerateListArrayAdapter(getContext(), mDevices);
        geraete.setAdapter(adapter);
        // Runs after the adapter is attached, so a response refreshes a list that is already
        // shown.
        loadDevices(adapter);
        return view;
    }

    /** Holt die Geräte des angemeldeten Benutzers; ohne Benutzer bleibt die Liste leer. */
    private void loadDevices(GerateListArrayAdapter adapter) {
        UserModel user = AppController.getInstance().getUserdatamodel();
        // Without a logged-in user no request is sent and the list keeps its entries, empty on a
        // first visit.
        if (user == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("methodName", "getDevices");
        params.put("namespace", "m31\\API\\DeviceMethods");
        // The args value is JSON text built by hand. JSONObject.quote turns the login into a
        // quoted, escaped JSON string, e.g. a"b becomes "a\"b".
        params.put("args", "{\"login\": " + JSONObject.quote(user.login) + ", \"clientID\": \"1\"}");
        new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), getContext().getApplicationContext(), params, new VolleyPostResponseDelegate() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Expects {"response": {"devices": [...]}}. A missing key throws JSONException
                    // here and leaves the list unchanged.
                    JSONArray list = new JSONObject(response).getJSONObject("response").getJSONArray("devices");
                    // Cleared first, so a repeated load does not duplicate entries. If a later
                    // entry lacks deviceID, the loop stops with the list partly filled and no
                    // refresh.
                    mDevices.clear();
                    for (int i = 0; i < list.length(); i++) {
                        Device device = new Device();
                        device.deviceid = list.getJSONObject(i).getString("deviceID");
                        // optString gives "" when system is missing, while a missing deviceID
                        // throws.
                        device.system = list.getJSONObject(i).optString("system");
                        mDevices.add(device);
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // On a failed request the list keeps its previous entries.
            @Override
            public void onFailed(VolleyError error) {
            }
        }).startRequest();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails during attach when the activity cannot open other screens.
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
}
