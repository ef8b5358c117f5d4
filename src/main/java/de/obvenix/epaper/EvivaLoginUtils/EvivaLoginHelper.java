/*
 * Talks to the portal's session API. startSession logs in with the held credentials and this
 * device's ID, checkSession revalidates a stored session, and logOutUser ends one. All three send
 * a POST through post(), which wraps a method name and JSON arguments in form parameters.
 * Responses to start and check go through answer(), which maps the returned status to one delegate
 * callback and, on success, stores the user in AppController. The setters let a caller change the
 * credentials before another start.
 */
package de.obvenix.epaper.EvivaLoginUtils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.VolleyError;

import de.obvenix.epaper.Interfaces.LoginHelperDelegate;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.PostRequestWithVolley;
import de.obvenix.epaper.util.VolleyPostResponseDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Meldet den Benutzer am Portal an (über SessionHelper), prüft die Sitzung und meldet ab. Der
 * angemeldete Benutzer wird über den AppController gespeichert, das Ergebnis geht an den Delegate
 * (Volley antwortet auf dem Main-Thread).
 */
public class EvivaLoginHelper {

    /**
     * Compared with response.status; any other value reaches userLoginFailed together with that
     * value.
     */
    private static final int STATUS_OK = 257;
    private static final int STATUS_FAILED = 4096;
    private static final int STATUS_MAX_DEVICES = 275;
    private static final int STATUS_SESSION_ENDED = 276;

    private Context mContext;
    private String mUsername;
    private String mPassword;
    /**
     * When true, a successful login also stores the user through setUserdata with true.
     */
    private boolean mSave;
    private LoginHelperDelegate mDelegate;

    public EvivaLoginHelper(Context context, String login, String password, boolean save, LoginHelperDelegate delegate) {
        mContext = context;
        mUsername = login;
        mPassword = password;
        mSave = save;
        mDelegate = delegate;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    String getUsername() {
        return mUsername;
    }

    /**
     * Beendet die Sitzung am Portal und löscht den gespeicherten Benutzer, gleich wie der Server
     * antwortet. Die übrigen Parameter braucht der Stand-in-Ablauf nicht.
     */
    public void logOutUser(String session, boolean notify, String title, String msg) {
        JSONObject args = new JSONObject();
        try {
            // Only the given session and the client ID are sent.
            args.put("sessionID", session);
            args.put("clientID", AppConfig.clientID);
        } catch (JSONException ignored) {
        }
        post("evivaSessionEnd", args, new VolleyPostResponseDelegate() {
            @Override
            public void onSuccess(String response) {
                Log.d("logOutUser", response);
            }

            @Override
            public void onFailed(VolleyError error) {
                Log.d("logOutUser", String.valueOf(error));
            }
        });
        // Runs right after the request is started, not in its callbacks, so the stored user is
        // deleted whatever the server answers.
        AppController.getInstance().deleteUser();
    }

    void startSession(boolean abortOthers) {
        JSONObject args = new JSONObject();
        try {
            args.put("login", mUsername);
            args.put("password", mPassword);
            // ANDROID_ID is sent as deviceID, and the platform release after "Android " as system.
            args.put("deviceID", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            args.put("system", "Android " + Build.VERSION.RELEASE);
            args.put("clientID", AppConfig.clientID);
            args.put("abortOthers", abortOthers);
        } catch (JSONException ignored) {
        }
        // answer(null) marks this as a fresh login, so the password comes from this helper and the
        // session from the response.
        post("evivaSessionStart", args, answer(null));
    }

    void checkSession(UserModel stored) {
        JSONObject args = new JSONObject();
        try {
            args.put("sessionID", stored.session);
            args.put("clientID", AppConfig.clientID);
        } catch (JSONException ignored) {
        }
        // Passing stored keeps its password and session in the rebuilt user, since a check
        // response is not read for them.
        post("evivaSessionCheck", args, answer(stored));
    }

    private void post(String methodName, JSONObject args, VolleyPostResponseDelegate delegate) {
        Map<String, String> params = new HashMap<>();
        params.put("methodName", methodName);
        params.put("namespace", "m31\\API\\EvivaMethods");
        // args travels as one JSON string in a form field, next to the method name and the fixed
        // namespace.
        params.put("args", args.toString());
        new PostRequestWithVolley(AppConfig.getSessionRequestURL(), mContext, params, delegate).startRequest();
    }

    /**
     * Auswertung von evivaSessionStart (stored == null) und evivaSessionCheck (stored: der
     * gespeicherte Benutzer, dessen Passwort und Sitzung bleiben).
     */
    private VolleyPostResponseDelegate answer(UserModel stored) {
        return new VolleyPostResponseDelegate() {
            @Override
            public void onSuccess(String string) {
                try {
                    JSONObject response = new JSONObject(string).getJSONObject("response");
                    int status = response.getInt("status");
                    if (status == STATUS_OK) {
                        // The user is rebuilt from response.user. A start takes the password held
                        // here and the new session from the response, while a check copies both
                        // from the stored user.
                        UserModel user = readUser(response.getJSONObject("user"));
                        user.passwort = stored == null ? mPassword : stored.passwort;
                        user.session = stored == null ? response.getString("session") : stored.session;
                        // With mSave the user is stored once with true and then, in every case,
                        // with false; the delegate hears userIsLoggedIn before resumeSession.
                        if (mSave) {
                            AppController.getInstance().setUserdata(user, true);
                        }
                        AppController.getInstance().setUserdata(user, false);
                        mDelegate.userIsLoggedIn(user);
                        mDelegate.resumeSession();
                    } else if (status == STATUS_FAILED && stored == null) {
                        mDelegate.userLoginFailed("Benutzername oder/und Passwort nicht korrekt!", status);
                    } else if (status == STATUS_MAX_DEVICES) {
                        ArrayList<String> devices = new ArrayList<>();
                        // A missing devices array gives an empty list; each entry is read with
                        // optString.
                        JSONArray list = response.optJSONArray("devices");
                        for (int i = 0; list != null && i < list.length(); i++) {
                            devices.add(list.optString(i));
                        }
                        // Passes this helper and the credentials along with the server's message.
                        mDelegate.aboveMaxAllowedSessions(devices, false, EvivaLoginHelper.this,
                                response.optString("message"), mUsername, mPassword);
                    } else if (status == STATUS_SESSION_ENDED && stored != null) {
                        // A server-ended session counts only during a check. The stored user is
                        // deleted first, then the delegate gets an empty device list, true, the
                        // server's title and message, and "OK".
                        AppController.getInstance().deleteUser();
                        mDelegate.aboveMaxAllowedSessions(new ArrayList<>(), true, EvivaLoginHelper.this,
                                response.optString("title"), response.optString("message"), "OK");
                    } else {
                        mDelegate.userLoginFailed("", status);
                    }
                } catch (JSONException e) {
                    // A missing response, status or user key, or a missing session on a start,
                    // lands here. Code 0 marks a parse or request failure, not a server status.
                    mDelegate.userLoginFailed("", 0);
                }
            }

            @Override
            public void onFailed(VolleyError error) {
                // Reports the same code 0 as a parse error.
                mDelegate.userLoginFailed("", 0);
            }
        };
    }

    private static UserModel readUser(JSONObject json) {
        // Missing keys yield "" or 0 instead of throwing, so a sparse user object still logs in.
        UserModel user = new UserModel();
        user.custid = json.optString("custid");
        user.login = json.optString("login");
        user.salutation = json.optString("salutation");
        user.givenname = json.optString("givenname");
        user.surname = json.optString("surname");
        user.subscriptionnumber = json.optString("subscriptionnumber");
        user.accesslevel = json.optInt("accesslevel");
        JSONArray products = json.optJSONArray("products");
        // The products != null test sits in the loop condition, so a missing array skips the loop.
        for (int i = 0; products != null && i < products.length(); i++) {
            UserProductsModel product = new UserProductsModel();
            product.productname = products.optJSONObject(i).optString("productname");
            user.userProducts.add(product);
        }
        return user;
    }
}
