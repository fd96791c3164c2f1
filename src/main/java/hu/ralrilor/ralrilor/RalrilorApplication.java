/*
 * Application subclass that holds process-wide screen-state flags and shared services, all set
 * once in onCreate. Activities reach them by casting getApplication(), as MainActivity does for
 * database.
 */
package hu.ralrilor.ralrilor;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import hu.ralrilor.libraries.ImageLoader;
import hu.ralrilor.model.DataManager;
import hu.ralrilor.model.Kiadvany;
import hu.ralrilor.model.UserManager;

public class RalrilorApplication extends Application {

    public int currentPage, currentPiacterTab, loader;
    public boolean piacterDetailOpen;
    public boolean piacterOpen;
    public boolean isBuyLogin;
    public boolean kiadvanyokOpen;
    public boolean kiadvanyokDetailOpen;
    public String imei;
    public DataManager database;
    public UserManager userManager;
    public ImageLoader imageLoader;
    public Kiadvany selectedKiadvanyForPiacterDetail;
    public Kiadvany selectedKiadvanyForKiadvanyDetail;

    @Override
    public void onCreate() {
        super.onCreate();

        currentPage = 199321;
        currentPiacterTab = 199321;
        piacterDetailOpen = false;
        piacterOpen = true;
        isBuyLogin = false;
        kiadvanyokOpen = false;
        kiadvanyokDetailOpen = false;
        selectedKiadvanyForPiacterDetail = null;
        selectedKiadvanyForKiadvanyDetail = null;

        // Turns off HTTP keep-alive for HttpURLConnection across the whole process, so each
        // request opens a new connection.
        System.setProperty("http.keepAlive", "false");
        // Both singletons receive the application context rather than an activity, so they keep no
        // screen alive.
        database = DataManager.getSingletonObject(getApplicationContext());
        userManager = UserManager.getSingletonObject(getApplicationContext());

        TelephonyManager tpm=(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // When getDeviceId returns null, the ANDROID_ID secure setting is used instead. In that
        // case imei holds that id rather than a device IMEI.
        if (tpm.getDeviceId()!=null) {
            imei = tpm.getDeviceId();
        }else{
            imei = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // Drawable id passed along with every cover image request made by list rows.
        loader = R.drawable.ds_tab_digitalstand_logo;
        imageLoader = new ImageLoader(getApplicationContext());
    }
}
