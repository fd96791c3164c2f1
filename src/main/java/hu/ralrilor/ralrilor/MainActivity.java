/*
 * With a network connection, only the main request's callback moves on to the next screen. A
 * second request for categories runs alongside it with no callback. Offline, the next screen opens
 * at once.
 */
package hu.ralrilor.ralrilor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.model.DataManager;
import hu.ralrilor.model.UserManager;

/**
 * Launch screen: starts the first data request, then hands over to RalrilorActivity and
 * finishes itself.
 */
public class MainActivity extends Activity {

    private final Runnable onMainRequestFinished = new Runnable() {
        public void run(){
            mainRequestFinished();
        }
    };
    private RalrilorApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        app = (RalrilorApplication) this.getApplication();
        String url = DataManager.getUrlForRequest(DataManager.REQUEST_TYPE_MAIN) + "1/999999999999///1";

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so both checks are needed
        // before any request starts.
        if (networkInfo != null && networkInfo.isConnected()) {
            app.database.startRequest(onMainRequestFinished,url,DataManager.REQUEST_TYPE_MAIN);

            // Passing null means nothing waits on the categories result; the screen switch depends
            // only on the main request.
            app.database.startRequest(null,"https://publisher.example/ajaxx/_android/_getCategories/",DataManager.REQUEST_TYPE_CURRENT_CATEGORIES);
        } else {
            mainRequestFinished();
        }
    }
    private void setupLayout(){
        Intent i = new Intent(this, RalrilorActivity.class);
        startActivity(i);
        // finish removes this screen, so Back from RalrilorActivity does not return here.
        finish();
    }
    private void mainRequestFinished(){
        // Runs on both the online and the offline path, so the UserManager singleton is always
        // requested with this activity before RalrilorActivity starts.
        UserManager.getSingletonObject(this);
        setupLayout();
    }
}
