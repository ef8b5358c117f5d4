/*
 * An Application subclass that starts Firebase and the local database on launch and keeps the
 * process-wide instance for static access. On each start it registers the push token with the
 * server. It also caches the logged-in user on top of DBConnect and lazily builds one shared
 * Volley request queue. It checks on disk and in the database whether an issue has been
 * downloaded. getInstance returns null until onCreate has run.
 */
package de.obvenix.epaper.util;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.FirebaseMessaging.RegisterDevice;
import de.obvenix.epaper.Interfaces.DelegateLoginWindow;
import de.obvenix.epaper.Interfaces.IIssuesReload;
import de.obvenix.epaper.Models.DeviceModel;
import de.obvenix.epaper.Models.IssuesModel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AppController extends Application {

    public static final String TAG = "AppController";
    private RequestQueue mRequestQueue;
    private static AppController mInstance;
    private UserModel userdatamodel;
    private DBConnect mDB;

    public static IIssuesReload mIssueReloadDelegate;
    public Map<String,String> userdata = new HashMap<>();
    public String pushmessage;
    public Integer userfontsize=17;

    public DelegateLoginWindow delLoginWindow;



    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * DBConnect must be initialised before its instance is taken. mInstance is set before the
     * asynchronous token request, whose listener runs only on success and calls back into this
     * object.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(getApplicationContext());

        DBConnect.initialize(this.getApplicationContext());
        this.mDB = DBConnect.getInstance();

        mInstance = this;
        // Der Push-Token wird bei jedem Start beim Server registriert.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> sendRegistrationToServer(token, this));
    }


    /**
     * With saveInDatabase true the user is only stored and the in-memory copy is left as it was.
     * With false it is only cached and not stored. getUserdatamodel reads the database only while
     * the cache is null.
     */
    public synchronized void setUserdata(UserModel userdata, boolean saveInDatabase){
            if(saveInDatabase){
                mDB.saveUser(userdata);
            }else{
                userdatamodel=userdata;
            }
    }

    /**
     * Loads from the database on the first call and again after deleteUser has cleared the cache.
     */
    public synchronized UserModel getUserdatamodel() {

        if(userdatamodel==null){
           userdatamodel=mDB.getUser();
        }

        return userdatamodel;
    }

    /**
     * Clears both the cached user and the stored users, so the next getUserdatamodel call reads
     * the database again.
     */
    public synchronized void deleteUser(){
        userdatamodel = null;
        mDB.deleteUsers();

    }

    /**
     * Builds a device record with type "2", active "1", the token as data and the Android ID as
     * name, then posts it through RegisterDevice. A null context sends nothing.
     */
    public void sendRegistrationToServer(String token, Context context) {

        if(context != null){
            RegisterDevice registerDevice = new RegisterDevice(context);

            DeviceModel deviceModel = new DeviceModel();
            deviceModel.deviceType = "2";
            deviceModel.data = token;
            deviceModel.active = "1";
            deviceModel.devicename = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            registerDevice.sendData(deviceModel);
        }

    }


    /**
     * Built once on first use from the application context, so the queue is not tied to any
     * activity.
     */
    public RequestQueue getVolleyRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    /**
     * An issue counts as loaded when the file count in filesDir/pdf/<id> equals its page count, or
     * when the database marks its elements as loaded. For example, 12 files for 12 pages is
     * loaded, while 11 files is loaded only if the elements are. A missing directory makes
     * listFiles return null, leaving the database check to decide.
     */
    public boolean isIssueLoaded(final IssuesModel issue){

        if(AppController.getInstance() != null && AppController.getInstance().getApplicationContext() != null
                && AppController.getInstance().getApplicationContext().getFilesDir() !=null && issue != null)
        {
            String path = AppController.getInstance().getApplicationContext().getFilesDir() + "/pdf/" + issue.id;
            File[] fullImages = new File(path).listFiles();


            boolean imageOK = false;
            boolean articlesOK = false;


            if(fullImages != null && issue != null && issue.pages != null) {
                if (fullImages.length == issue.pages.size())
                    imageOK = true;
            }

            if(this.mDB.isElementsLoad(issue.id))
                articlesOK = true;

            // either the complete PDF pages or the loaded elements count as loaded
            return imageOK || articlesOK;
        }

        return false;

    }

    /**
     * Runs the same file-count test as isIssueLoaded without the database check, so only a
     * complete set of page files counts.
     */
    public boolean isOnlyPDFIssueLoaded(final IssuesModel issue){

        if(AppController.getInstance() != null && AppController.getInstance().getApplicationContext() != null
                && AppController.getInstance().getApplicationContext().getFilesDir() !=null && issue != null)
        {
            String path = AppController.getInstance().getApplicationContext().getFilesDir() + "/pdf/" + issue.id;
            File[] fullImages = new File(path).listFiles();

            boolean imageOK = false;

            if(fullImages != null && issue != null && issue.pages != null) {
                if (fullImages.length == issue.pages.size())
                    imageOK = true;
            }

            return imageOK;
        }

        return false;

    }

}
