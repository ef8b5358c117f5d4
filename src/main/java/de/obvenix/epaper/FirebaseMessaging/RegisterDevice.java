/*
 * Sends a device record to the server's device registration endpoint as a form POST and logs the
 * server's reply. Each sendData call copies the DeviceModel's four fields into a fresh map and
 * appends the endpoint name to AppConfig's DevAppPath. It hands both to PostRequestWithVolley. The
 * reply arrives later through the delegate, whose success handler parses it as JSON and logs its
 * MSG entry.
 */
package de.obvenix.epaper.FirebaseMessaging;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;

import de.obvenix.epaper.Models.DeviceModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.PostRequestWithVolley;
import de.obvenix.epaper.util.VolleyPostResponseDelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class  RegisterDevice {

    private AppConfig config = new AppConfig();
    private Context mContext;

    /**
     * Holds the last parsed reply; it is written from the response callback after sendData has
     * already returned.
     */
    private JSONObject json;

    public RegisterDevice(Context context){
        mContext = context;
    }

    public void sendData(DeviceModel senddata){

        // A null model sends nothing. Otherwise each field is sent as given, including null
        // values.
        if(senddata != null){

            Map<String,String> postdata = new HashMap<>();
            postdata.put("name",senddata.devicename);
            postdata.put("data",senddata.data);
            postdata.put("deviceType",senddata.deviceType);
            postdata.put("active",senddata.active);



            String url = config.DevAppPath + "/deviceRegister.php";

            new PostRequestWithVolley(url, mContext, postdata, new VolleyPostResponseDelegate() {
                @Override
                public void onSuccess(String response) {

                    try {
                            // A reply that is not JSON, or that lacks MSG, only prints the
                            // JSONException; nothing is logged under the RegisterDevice tag.
                            json = new JSONObject(response);
                            Log.d("RegisterDevice",json.getString("MSG"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailed(VolleyError error) {

                }

            }).startRequest();

        }


    }


}
