/*
 * Lists the logged-in user's publications in a grid. onCreateView binds the views and, when
 * DataManager holds a session id, starts a user-data request through app.database. The
 * onRequestFinished runnable then hides the warning and hands app.database.userKiadvanyok to a
 * GridViewAdapter. One spinner and the grid swap visibility around the request, so the show before
 * the request and the hide after it must stay paired.
 */
package hu.ralrilor.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.adapters.GridViewAdapter;
import hu.ralrilor.adapters.ListViewDoubleAdapter;
import hu.ralrilor.model.DataManager;
import hu.ralrilor.model.Lapszam;
import hu.ralrilor.ralrilor.RalrilorApplication;
import hu.ralrilor.ralrilor.R;
import hu.ralrilor.views.HorizontalListView;

public class KiadvanyokFragment extends ContentFragment {


    public Lapszam autoDownloadLapszam = null;

    private LinearLayout listViewHolder;

    private GridViewAdapter adapter;
    private ProgressBar spinner1;
    private  ProgressBar spinner2;
    private  ProgressBar spinner3;

    private ListViewDoubleAdapter letoltottAdapter;
    private ListViewDoubleAdapter nemLetoltottAdapter;

    private ListViewDoubleAdapter elofizuAdapter;

    private HorizontalListView horizontalLetoltottLapszamokListView;
    private HorizontalListView horizontalNemLetoltottLapszamokListView;

    private HorizontalListView horizontalElofizuTobbLapszamListView;
    private GridView kiadvanyokGridView;
    private RelativeLayout warning;

    private ListView letoltottLapszamokListView;
    private ListView nemLetoltottLapszamokListView;
    private ListView elofizuTobbLapszamListView;

    /**
     * Passed to startRequest as the completion callback. displayLists runs before requestFinished,
     * so the warning is hidden even when requestFinished returns early because the fragment is no
     * longer attached.
     */
    private final Runnable onRequestFinished = new Runnable() {
        public void run() {
            displayLists();
            requestFinished();
        }
    };

    public KiadvanyokFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_kiadvanyok, container,
                false);

        // activity and app must be set before setupViews and requestUserData, because the request
        // and the later callback both read app.database.
        activity = (RalrilorActivity) getActivity();
        app = (RalrilorApplication) activity.getApplication();

        setupViews(v);

        requestUserData();

        return v;
    }

    private void setupViews(View v) {

        // When the fragment is not attached nothing is bound, and spinner1, warning and the grid
        // stay null.
        if (isAdded() == false) {
            return;
        }

        spinner1 = (ProgressBar) v
                .findViewById(R.id.kiadvanyok_progress_bar_1);


        warning = (RelativeLayout) v
                .findViewById(R.id.piacter_warning_layout);

        kiadvanyokGridView = (GridView) v.findViewById(R.id.kiadvanyok_grid_view);


    }


    private void requestUserData() {

        // only logged-in users have publications to list
        if (DataManager.sessionId == null || DataManager.sessionId.isEmpty()) {
            return;
        }

        displayLists();

        // toggleSpinners flips whatever state it finds, so this call and the one in
        // requestFinished must stay matched one to one.
        toggleSpinners();

        // The same request type, user data, goes to both the URL lookup and startRequest, so keep
        // them matching.
        String url = DataManager.getUrlForRequest(DataManager.REQUEST_TYPE_USER_DATA);


        app.database.startRequest(onRequestFinished, url, DataManager.REQUEST_TYPE_USER_DATA);
    }

    private void displayLists() {

        warning.setVisibility(View.GONE);

    }

    private void requestFinished() {

        if (isAdded() == false) {
            return;
        }

        toggleSpinners();

        Log.e("USER KIADVANYOK COUNT", String.valueOf(app.database.userKiadvanyok.size()) + " db");

        // The adapter is rebuilt only when none exists or its count differs from the list size.
        // For example, an adapter built from 5 publications is replaced once the list holds 7,
        // while a list of the same size with changed entries keeps the old adapter.
        boolean refreshGrid = false;

        if (adapter != null && adapter.getCount() != app.database.userKiadvanyok.size()) {
            refreshGrid = true;
        }

        if (adapter == null || refreshGrid) {

            Log.v("DSAPP", "DB: " + app.database.userKiadvanyok.size() + "adapter: "
                    + adapter + " view: " + kiadvanyokGridView);

            adapter = new GridViewAdapter(app.database.userKiadvanyok,
                    activity, getString(R.string.ds_kiadvanyok_listazas_button), null, null);


        }

        // Set on every completion, including when the old adapter is kept.
        kiadvanyokGridView.setAdapter(adapter);

    }

    private void toggleSpinners() {

        // Flips based only on spinner1's current visibility: GONE shows the spinner and hides the
        // grid, and VISIBLE or INVISIBLE does the reverse.
        if (spinner1.getVisibility() == View.GONE) {
            spinner1.setVisibility(View.VISIBLE);
            kiadvanyokGridView.setVisibility(View.GONE);
        } else {

            spinner1.setVisibility(View.GONE);
            kiadvanyokGridView.setVisibility(View.VISIBLE);

        }

    }


}
