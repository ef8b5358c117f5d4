/*
 * Shows a list of registered devices, one row per Device with its id and system, and lets the user
 * remove any device other than the one the app runs on. getView builds a row or reuses one through
 * a view holder kept in the view's tag, then wires the row's delete button to a confirmation
 * dialog. Confirming sends a deleteDevice POST request. Only a reply whose response.status equals
 * REQUEST_SUCCESS removes the device from the list and refreshes the rows, while a failed request
 * shows a toast.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.Interfaces.DetaildViewDelegate;
import de.obvenix.epaper.Models.Device;
import de.obvenix.epaper.R;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.PostRequestWithVolley;
import de.obvenix.epaper.util.VolleyPostResponseDelegate;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class GerateListArrayAdapter extends BaseAdapter {
    /**
     * Status code the delete reply must carry in response.status for the row to be removed.
     */
    int REQUEST_SUCCESS = 257;
    int REQUEST_FAILURE = 4096;
    /**
     * Held by reference, not copied, and getCount and getItem read it directly, so changes the
     * caller makes appear only after notifyDataSetChanged.
     */
    private LinkedList<Device> devices;
    private Context context;
    private DetaildViewDelegate mdelegate;

    public GerateListArrayAdapter(Context c, LinkedList<Device> devices) {
        this.context = c;
        this.devices = devices;
    }

    public int getCount() {
        return this.devices.size();
    }

    public Device getItem(int pos) {
        return this.devices.get(pos);
    }

    /**
     * The position doubles as the id, so ids shift when a device before it is removed.
     */
    public long getItemId(int pos) {
        return pos;
    }

    public View getView(int position, View content, ViewGroup parent) {
        final Device item = getItem(position);
        normalContentViewHolder holder;
        // A null content means no recycled row is available, so one is inflated and its child
        // views are cached in a holder stored as the tag; otherwise the holder comes back from the
        // tag and the lookups are skipped.
        if (content == null) {
            content = View.inflate(this.context, R.layout.geraeteliste_row, null);
            holder = new normalContentViewHolder();
            holder.gerateid = content.findViewById(R.id.gerateid);
            holder.geratesystem = content.findViewById(R.id.geratesystem);
            holder.device_delete = content.findViewById(R.id.device_delete);
            content.setTag(holder);
        } else {
            holder = (normalContentViewHolder) content.getTag();
        }

        holder.gerateid.setText(item.deviceid);
        holder.geratesystem.setText(item.system);

        // the own device cannot be removed from the list
        String androidId = Settings.Secure.getString(AppController.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The match against this device's ANDROID_ID ignores case. Visibility is set in both
        // branches because a recycled row may still carry the previous row's state.
        if (item.deviceid.equalsIgnoreCase(androidId)) {
            holder.device_delete.setVisibility(View.GONE);
        } else {
            holder.device_delete.setVisibility(View.VISIBLE);
        }
        // The listener is set again on every bind, so a recycled button always refers to the
        // captured item of the current row.
        holder.device_delete.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle("Gerät löschen");
            builder.setMessage("Möchten sie das Gerät aus der Liste entfernen?");
            builder.setPositiveButton("Ja", (dialog, which) -> {

                Map<String, String> params = new HashMap<>();
                params.put("methodName", "deleteDevice");
                params.put("namespace", "m31\\API\\DeviceMethods");

                UserModel mUser = AppController.getInstance().getUserdatamodel();
                // Without a logged-in user no request is sent and the list stays unchanged.
                if (mUser != null) {
                    // args is JSON text built by string concatenation from the user's login, a
                    // clientID of 1 and this row's deviceid.
                    params.put("args", "{\"login\": \"" + mUser.login + "\", \"clientID\": \"1\", \"deviceID\": \"" + item.deviceid + "\"}");


                    new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), context, params, new VolleyPostResponseDelegate() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONObject responseRequestObject = new JSONObject(response);
                                JSONObject responseObject = responseRequestObject.getJSONObject("response");
                                // optInt gives 0 when status is missing or not a number, so such a
                                // reply removes nothing. A reply without a response object throws
                                // JSONException instead, which is only printed.
                                if (responseObject.optInt("status") ==REQUEST_SUCCESS) {
                                    // devices is the caller's list held by reference, so removing
                                    // here also changes the caller's list. Removal goes by
                                    // equality with the captured item, not by position.
                                    devices.remove(item);
                                    notifyDataSetChanged();
                                    dialog.dismiss();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(VolleyError error) {
                            // Reached only through onFailed. A reply that arrives but carries
                            // another status removes nothing and shows no message.
                            Toast.makeText(context, "Das Gerät konnte nicht gelöscht werden!", Toast.LENGTH_LONG).show();
                        }
                    }).startRequest();
                }
            });
            builder.setNegativeButton("Abbrechen", (dialog, id) -> dialog.cancel());
            AlertDialog alert = builder.create();
            alert.show();

        });
        return content;
    }

    /**
     * Caches a row's three child views so that getView avoids repeated findViewById calls on
     * reused rows.
     */
    static class normalContentViewHolder {
        Button device_delete;
        TextView gerateid;
        TextView geratesystem;


        normalContentViewHolder() {
        }
    }
}
