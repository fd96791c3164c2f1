/*
 * Drives the tab bar: two tab buttons switch the activity's content, and a settings button toggles
 * a panel with login or logout, delete-downloads and language options. setActiveTab tells the
 * activity which content to show, records piacterOpen and kiadvanyokOpen on the application, and
 * sets the tab backgrounds. checkLoginState reads the session from app.userManager to show the
 * username and to pick the logout or login caption. The logout button's click branch later depends
 * on that caption. loginCheck is a public Runnable that refreshes this state after a login.
 */
package hu.ralrilor.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.model.DataManager;
import hu.ralrilor.ralrilor.RalrilorApplication;
import hu.ralrilor.ralrilor.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TabBarFragment extends Fragment implements View.OnClickListener {

    private RalrilorActivity activity;
    private RalrilorApplication app;
    private Button piacterButton, kiadvanyokButton, logout, deleteLapszamok, selectLanguage;
    private TextView username, usernameList;
    private ImageButton settingsButton;
    private RelativeLayout settingsHolder;
    /**
     * Public and created in onCreateView, so it is null until the view exists.
     */
    public Handler uiHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (RalrilorActivity) getActivity();
        activity.setupLanguage();

        View v = inflater.inflate(R.layout.fragment_tabbar, container, false);

        piacterButton = (Button) v.findViewById(R.id.tab_button_piacter);
        piacterButton.setOnClickListener(this);

        kiadvanyokButton = (Button) v.findViewById(R.id.tab_button_kiadvanyok);
        kiadvanyokButton.setOnClickListener(this);

        app = (RalrilorApplication) activity.getApplication();

        username = (TextView) v.findViewById(R.id.tab_textview_username);

        usernameList = (TextView) v.findViewById(R.id.tab_textview_username_list);

        settingsButton = (ImageButton) v.findViewById(R.id.tab_button_settings);
        settingsButton.setOnClickListener(this);

        settingsHolder = (RelativeLayout) v.findViewById(R.id.tabbar_options_holder);

        uiHandler = new Handler();

        logout = (Button) v.findViewById(R.id.tab_bar_options_logout);
        logout.setOnClickListener(this);

        deleteLapszamok = (Button) v.findViewById(R.id.tab_bar_options_delete);
        deleteLapszamok.setOnClickListener(this);

        selectLanguage = (Button) v.findViewById(R.id.tab_bar_options_language);
        // With an empty languages array the language option is hidden and gets no listener.
        if (getResources().getStringArray(R.array.languages).length <= 0) {
            selectLanguage.setVisibility(View.GONE);
        } else {
            selectLanguage.setOnClickListener(this);
        }

        return v;
    }

    public void onClick(View v) {
        if (v == piacterButton) {
            // Both branches select piacter. If a detail view was open, it is reopened for the
            // stored selection.
            if (app.piacterDetailOpen) {
                setActiveTab("piacter");
                activity.beginOpenPiacterDetailed(app.selectedKiadvanyForPiacterDetail);
            } else {
                setActiveTab("piacter");
            }
        } else if (v == kiadvanyokButton) {
            // Without a non-empty session id this tab opens the szemelyes content instead, while
            // the kiadvanyok tab is still drawn as checked.
            if (DataManager.sessionId != null && !DataManager.sessionId.isEmpty()) {
                setActiveTab("kiadvanyok");
            } else {
                setActiveTab("szemelyes");
            }
        } else if (v == settingsButton) {
            toggleOptions();
        } else if (v == logout) {
            // The caption set by checkLoginState decides the action. With the logout caption, the
            // session is dropped, stored data is cleaned, the UI is refreshed, the panel closes
            // and piacter is shown. With any other caption, szemelyes opens with showLogin true.
            if (logout.getText().equals(getString(R.string.tab_logout))) {
                app.database.killSession();
                app.database.clean();
                // Do an UI check on the login state
                checkLoginState();
                // close the menu
                toggleOptions();
                // show the piacter tab
                setActiveTab("piacter");
                Toast.makeText(getActivity(), getString(R.string.ds_tabbar_kilepes_success_toast), Toast.LENGTH_SHORT).show();
            } else {
                setActiveTab("szemelyes", true);
            }
        } else if (v == deleteLapszamok) {
            // The downloaded list is emptied and saved before any files are touched. The download
            // folder is then removed with rm -r in a separate process; exec does not wait for it,
            // and an IOException is only printed.
            app.database.downloadedLapszamok = new ArrayList<>();
            app.database.saveUserData();
            Toast.makeText(getActivity(), getString(R.string.ds_tabbar_torles_success_toast), Toast.LENGTH_SHORT).show();
            // update the piacter page
            setActiveTab("piacter");
            toggleOptions();
            // remove the downloaded files
            String path = Environment.getExternalStorageDirectory() + "/Op3ndott_Magazines/";
            File file = new File(path);
            if (file.exists()) {
                String deleteCmd = "rm -r " + path;
                Runtime runtime = Runtime.getRuntime();
                try {
                    runtime.exec(deleteCmd);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (v == selectLanguage) {
            // The panel closes before the language dialog is shown under the tag "language".
            toggleOptions();
            FragmentManager fragmentManager = getFragmentManager();
            SelectDialogFragment dialog = new SelectDialogFragment();
            dialog.show(fragmentManager, "language");
        }
    }

    public void setActiveTab(String tab) {
        setActiveTab(tab, false);
    }

    /**
     * Names that match no case change nothing. Only the szemelyes case uses showLogin, and it
     * leaves piacterOpen and kiadvanyokOpen as they were.
     */
    public void setActiveTab(String tab, boolean showLogin) {
        if (tab == "piacter") {
            activity.setContent("piacter");
            app.piacterOpen = true;
            app.kiadvanyokOpen = false;
            piacterButton.setBackgroundResource(R.drawable.ds_tab_piacter_checked);
            kiadvanyokButton.setBackgroundResource(R.drawable.ds_tab_kiadvanyok_unchecked);
        } else if (tab == "kiadvanyok") {
            activity.setContent("kiadvanyok");
            app.piacterOpen = false;
            app.kiadvanyokOpen = true;
            piacterButton.setBackgroundResource(R.drawable.ds_tab_piacter_unchecked);
            kiadvanyokButton.setBackgroundResource(R.drawable.ds_tab_kiadvanyok_checked);
        } else if (tab == "szemelyes") {
            activity.setContent("szemelyes", showLogin);
            piacterButton.setBackgroundResource(R.drawable.ds_tab_piacter_unchecked);
            kiadvanyokButton.setBackgroundResource(R.drawable.ds_tab_kiadvanyok_checked);
        }
    }

    public void checkLoginState() {
        // The settings button's tag tells the layout variant: "tablet" shows the name in username,
        // and any other tag shows it in usernameList. When logged out, both name views and the
        // delete option are hidden and the button shows the login caption.
        String layoutTag = (String) settingsButton.getTag();
        if (app.userManager.getSession() != null) {

            if (layoutTag.equals("tablet")) {
                username.setVisibility(View.VISIBLE);
                username.setText(app.userManager.session.sessionName);
                usernameList.setVisibility(View.GONE);
            } else {
                usernameList.setVisibility(View.VISIBLE);
                usernameList.setText(app.userManager.session.sessionName);
                username.setVisibility(View.GONE);
            }
            deleteLapszamok.setVisibility(View.VISIBLE);
            logout.setText(R.string.tab_logout);
        } else {
            username.setVisibility(View.GONE);
            usernameList.setVisibility(View.GONE);
            deleteLapszamok.setVisibility(View.GONE);
            logout.setText(R.string.tab_login);
        }
    }

    /**
     * Runnable which updates the login state and opens the matching tab after the user logged in
     */
    public final Runnable loginCheck = new Runnable() {
        @Override
        public void run() {
            // After a login started from a purchase, piacter reopens on the selected detail, and
            // isBuyLogin is cleared so later logins go to kiadvanyok.
            checkLoginState();
            if (app.isBuyLogin) {
                setActiveTab("piacter");
                activity.beginOpenPiacterDetailed(app.selectedKiadvanyForPiacterDetail);
                app.isBuyLogin = false;
            } else {
                setActiveTab("kiadvanyok");
            }
        }
    };


    private void toggleOptions() {
        // Only GONE counts as closed, so an INVISIBLE panel is treated as open and becomes GONE.
        if (settingsHolder.getVisibility() == View.GONE) {
            settingsHolder.setVisibility(View.VISIBLE);
        } else {
            settingsHolder.setVisibility(View.GONE);
        }
    }
}
