/*
 * Drives the personal screen: a login section with username and password, and a registration
 * section with name, email and two terms checkboxes, of which at most one is expanded at a time.
 * Taps arrive in onClick and go to the section toggles, to authenticate, or through
 * validateRegData to registrate. Both network requests run on a new background thread and report
 * back by posting Runnables to the fragment's handler. Toasts and view changes therefore happen on
 * the thread that built the view. A successful registration reopens the login section with a tip
 * shown, and isRegInProgress keeps that tip visible until a later login succeeds.
 */
package hu.ralrilor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.helper.JSONReciever;
import hu.ralrilor.model.DataManager;
import hu.ralrilor.ralrilor.RalrilorApplication;
import hu.ralrilor.ralrilor.R;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SzemelyesFragment extends ContentFragment implements View.OnClickListener {

    private LinearLayout digitalstandLogin, digitalstandLoginContent, digitalstandRegistration, digitalstandRegistrationContent;
    /**
     * When this is true at the time onCreateView runs, the login section is expanded right after
     * all views are wired.
     */
    public boolean clickDigitalstandLoginContentExpand;
    /**
     * These flags track which section is open. The select methods read them to decide between
     * collapsing and expanding, and to close the other section first.
     */
    private boolean isDigitalstandLoginContentExpanded, isDigitalstandRegistrationContentExpanded;
    private EditText dsLoginUsername, dsLoginPassword, dsRegEmail, dsRegName;
    private Button dsLoginButton, dsRegButton, dsRegCancelButton, dsRegAVSZTab, dsRegASZFTab, dsGoogleLoginButton;
    private TextView statusBarTextView;
    private RelativeLayout statusBar;
    private View dsLoginSeparator, dsRegistrationSepparator;
    private CheckBox dsRegASZF, dsRegAVSZ;
    private TextView dsRegTermsTextView, dsRegTipTextView;
    /**
     * Background threads post their result Runnables here so that view and toast work happens on
     * the handler's thread.
     */
    private Handler handler = new Handler();
    /**
     * True from a successful registration until the next successful login. While it is true,
     * collapsing the login section leaves the registration tip visible.
     */
    private boolean isRegInProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_szemelyes, container, false);

        // This replaces the handler created at construction, so posts go to the looper of the
        // thread that creates the view.
        handler = new Handler();

        isRegInProgress = false;

        activity = (RalrilorActivity) getActivity();
        app = (RalrilorApplication) activity.getApplication();

        digitalstandLogin = (LinearLayout) v.findViewById(R.id.digitalstand_login);
        digitalstandLoginContent = (LinearLayout) v.findViewById(R.id.digitalstand_login_content);
        dsLoginButton = (Button) v.findViewById(R.id.digitalstand_login_button);
        dsLoginButton.setOnClickListener(this);
        dsLoginUsername = (EditText) v.findViewById(R.id.digitalstand_login_username);

        dsRegTipTextView = (TextView) v.findViewById(R.id.ds_reg_tip_text_view);

        dsLoginPassword = (EditText) v.findViewById(R.id.digitalstand_login_password);
        // Enter or D-pad center in the password field submits the login and hides the keyboard.
        // Only ACTION_DOWN triggers it, so one key press logs in once rather than again on key up.
        // Returning true consumes the key so the field does not also handle it.
        dsLoginPassword.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            authenticate();
                            InputMethodManager inputManager = (InputMethodManager)
                                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            return true;
                    }
                }
                return false;
            }
        });
        digitalstandLogin.setOnClickListener(this);
        isDigitalstandLoginContentExpanded = false;

        digitalstandRegistration = (LinearLayout) v.findViewById(R.id.digitalstand_registration);
        digitalstandRegistrationContent = (LinearLayout) v.findViewById(R.id.digitalstand_registration_content);
        digitalstandRegistration.setOnClickListener(this);
        isDigitalstandRegistrationContentExpanded = false;

        dsRegButton = (Button) v.findViewById(R.id.ds_reg_button);
        dsRegCancelButton = (Button) v.findViewById(R.id.ds_reg_cancel_button);
        dsRegCancelButton.setOnClickListener(this);

        dsRegButton.setOnClickListener(this);

        dsLoginSeparator = v.findViewById(R.id.ds_login_separator);
        dsRegistrationSepparator = v.findViewById(R.id.ds_registration_separator);

        statusBar = (RelativeLayout) v.findViewById(R.id.status_bar_szemelyes);
        statusBarTextView = (TextView) v.findViewById(R.id.status_bar_szemelyes_text_view);

        // This wires the checkboxes, the terms text, both terms tabs and the register button,
        // which validateRegData, showASZF and showAVSZ rely on.
        setupRegViews(v);

        // An externally requested expansion is applied only here, after every view it touches has
        // been looked up, and only while the fragment is added.
        if (clickDigitalstandLoginContentExpand && isAdded()) {
            selectDigitalstandLogin();
        }

        return v;
    }

    /**
     * Dispatches by view identity. The cancel button reuses the registration toggle, so it
     * collapses the registration section when that section is expanded.
     */
    public void onClick(View v) {
        if (v == this.digitalstandLogin) {
            this.selectDigitalstandLogin();
        } else if (v == this.digitalstandRegistration) {
            this.selectDigitalstandRegistration();
        } else if (v == this.dsLoginButton) {
            this.authenticate();
        } else if (v == this.dsRegCancelButton) {
            this.selectDigitalstandRegistration();
        } else if (v == this.dsRegAVSZTab) {
            this.showAVSZ();
        } else if (v == this.dsRegASZFTab) {
            this.showASZF();
        } else if (v == this.dsRegButton) {
            this.validateRegData();
        }
    }

    /**
     * Toggles the login section and closes registration first if it is open. That nested call does
     * not come back here, because login is then closed. Collapsing fades out the content and
     * status bar, restores the separator and black header, and hides the tip unless a registration
     * just succeeded. Expanding does the reverse and sets the login status text.
     */
    private void selectDigitalstandLogin() {
        if (isDigitalstandRegistrationContentExpanded) {
            selectDigitalstandRegistration();
        }
        if (isDigitalstandLoginContentExpanded) {
            digitalstandLoginContent.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out));
            digitalstandLoginContent.setVisibility(View.GONE);
            dsLoginSeparator.setVisibility(View.VISIBLE);
            statusBar.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out));
            statusBar.setVisibility(View.GONE);
            isDigitalstandLoginContentExpanded = false;

            digitalstandLogin.setBackgroundResource(R.color.Black);

            if (!isRegInProgress) {
                dsRegTipTextView.setVisibility(View.GONE);
            }
        } else {
            isDigitalstandLoginContentExpanded = true;
            digitalstandLoginContent.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in));
            statusBarTextView.setText(R.string.ds_szemelyes_belepes_bartext);
            statusBar.setVisibility(View.VISIBLE);
            statusBar.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in));
            digitalstandLoginContent.setVisibility(View.VISIBLE);
            dsLoginSeparator.setVisibility(View.INVISIBLE);
            digitalstandLogin.setBackgroundResource(R.color.HeavyDarkGray);
        }
    }

    /**
     * Toggles the registration section and closes login first. Expanding hides the login header
     * and separator through hideLoginOptions, so only registration shows. Collapsing restores them
     * through showLoginOptions before fading out.
     */
    private void selectDigitalstandRegistration() {
        if (isDigitalstandLoginContentExpanded) {
            selectDigitalstandLogin();
        }
        if (isDigitalstandRegistrationContentExpanded) {
            showLoginOptions();
            digitalstandRegistrationContent.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out));
            digitalstandRegistrationContent.setVisibility(View.GONE);
            isDigitalstandRegistrationContentExpanded = false;
            statusBar.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out));
            statusBar.setVisibility(View.GONE);
            dsRegistrationSepparator.setVisibility(View.VISIBLE);
            digitalstandRegistration.setBackgroundResource(R.color.Black);
        } else {
            hideLoginOptions();
            isDigitalstandRegistrationContentExpanded = true;
            digitalstandRegistrationContent.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in));
            digitalstandRegistrationContent.setVisibility(View.VISIBLE);
            statusBarTextView.setText(R.string.ds_szemelyes_reg_bartext);
            statusBar.setVisibility(View.VISIBLE);
            statusBar.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in));
            dsRegistrationSepparator.setVisibility(View.INVISIBLE);
            digitalstandRegistration.setBackgroundResource(R.color.HeavyDarkGray);
        }
    }

    private void hideLoginOptions() {
        digitalstandLogin.setVisibility(View.GONE);
        dsLoginSeparator.setVisibility(View.GONE);
    }

    private void showLoginOptions() {
        digitalstandLogin.setVisibility(View.VISIBLE);
        dsLoginSeparator.setVisibility(View.VISIBLE);
    }

    /**
     * Runs the blocking fetch in login on a new thread so it stays off the main thread. Username
     * and password are URL-encoded as path segments, so a username of "a b" becomes "a+b", and
     * app.imei follows them. Any exception while building or fetching, including a response
     * without aid, posts onLoginFailed. The keyboard is hidden right away, without waiting for the
     * result.
     */
    private void authenticate() {
        final Thread thread = new Thread(new Runnable() {
            public void run() {

                try {
                    String username = URLEncoder.encode(dsLoginUsername.getText().toString());
                    String password = URLEncoder.encode(dsLoginPassword.getText().toString());

                    String url = "https://newsstand-service.example/ajaxx/_android/_login/" + username + "/" + password + "/" + app.imei + "?useApi=ralrilor";

                    login(url);
                } catch (Exception e) {
                    handler.post(onLoginFailed);
                }
            }
        });
        thread.start();

        InputMethodManager inputManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Runs on the background thread. The aid value becomes the session id, stored together with
     * the typed username. If the id ends up null or empty, the login counts as failed and nothing
     * is saved. Otherwise the success toast is posted, the session is saved, the activity is told,
     * and isRegInProgress is cleared.
     */
    private void login(String url) throws JSONException, IOException {
        JSONObject loginResponse = JSONReciever.fetchObject(url);

        app.userManager.setSession(loginResponse.getString("aid"), dsLoginUsername.getText().toString());

        DataManager.sessionId = app.userManager.getSession().sessionId;
        if (DataManager.sessionId == null || DataManager.sessionId.isEmpty()) {
            handler.post(onLoginFailed);
            return;
        }
        // Show the login success toast
        handler.post(loginSuccess);
        app.database.saveSession();
        activity.userLoggedIn();
        isRegInProgress = false;
    }

    /**
     * Only the password is cleared, so the username stays for another try.
     */
    private final Runnable onLoginFailed = new Runnable() {
        public void run() {
            Toast.makeText(activity, R.string.ds_szemelyes_belepes_unsuccess_toast, Toast.LENGTH_SHORT).show();
            dsLoginPassword.setText("");
        }
    };

    /**
     * Posted when registration answered 200. It shows the success toast and clears the form, then
     * shows the tip and expands login, which collapses registration. The flag then keeps the tip
     * up until a login succeeds.
     */
    private final Runnable regFinished = new Runnable() {
        public void run() {
            regFinished(true);
            dsRegTipTextView.setVisibility(View.VISIBLE);
            selectDigitalstandLogin();
            isRegInProgress = true;
        }
    };

    /**
     * Posted for any response code other than 200, and shows the failure toast through
     * regFinished(false).
     */
    private final Runnable regFailed = new Runnable() {
        public void run() {
            regFinished(false);
        }
    };

    private final Runnable loginSuccess = new Runnable() {
        public void run() {
            Toast.makeText(getActivity(), R.string.ds_szemelyes_belepes_success_toast, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Registrates in the web server with the given data
     */
    private void registrate(String userName, String email) {

        // The name and email are URL-encoded as two path segments after this base. Register then
        // runs on a new thread with the two result Runnables.
        final String baseUrl = "https://newsstand-service.example/ajaxx/_android/_register/";

        String encodedName = URLEncoder.encode(userName);
        String encodedEmail = URLEncoder.encode(email);
        final String url = baseUrl + encodedName + "/" + encodedEmail;

        final Thread thread = new Thread(new Register(
                url, regFinished, regFailed));
        thread.start();
    }

    /**
     * Called on the handler's thread. With true it shows the success toast and clears name and
     * email. With false the entered values stay so they can be corrected.
     */
    private void regFinished(final boolean code) {

        if (code) {
            Toast.makeText(activity, R.string.ds_szemelyes_reg_success_toast, Toast.LENGTH_LONG).show();
            dsRegName.setText("");
            dsRegEmail.setText("");
        } else {
            Toast.makeText(activity, R.string.ds_szemelyes_letezo_email_toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles one registration request: it fetches the JSON response and posts finishedCB when
     * responsecode is 200, or failedCB for any other code. If the fetch or parse throws, the trace
     * is printed and no callback is posted.
     */
    private class Register implements Runnable {
        private String url;
        private Runnable finishedCB;
        private Runnable failedCB;

        public Register(final String requestUrl, final Runnable finish, final Runnable failed) {
            url = requestUrl;
            finishedCB = finish;
            failedCB = failed;
        }

        public void run() {

            JSONObject result;
            try {
                result = JSONReciever.fetchObject(url);
                int code = result.getInt("responsecode");
                if (code == 200) {
                    handler.post(finishedCB);
                } else {
                    handler.post(failedCB);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both terms tabs and the register button route to onClick. The tabs swap the text shown in
     * dsRegTermsTextView.
     */
    private void setupRegViews(View v) {
        dsRegASZF = (CheckBox) v.findViewById(R.id.digitalstand_terms_checkbox);
        dsRegAVSZ = (CheckBox) v.findViewById(R.id.digitalstand_avsz_checkbox);
        dsRegEmail = (EditText) v.findViewById(R.id.ds_reg_email_edittext);
        dsRegName = (EditText) v.findViewById(R.id.ds_reg_name_edittext);
        dsRegTermsTextView = (TextView) v.findViewById(R.id.digitalstand_reg_terms_of_use_text_view);

        dsRegAVSZTab = (Button) v.findViewById(R.id.digitalstand_reg_tab_avsz);
        dsRegASZFTab = (Button) v.findViewById(R.id.digitalstand_reg_tab_aszf);
        dsRegButton = (Button) v.findViewById(R.id.ds_reg_button);
        dsRegASZFTab.setOnClickListener(this);
        dsRegAVSZTab.setOnClickListener(this);
        dsRegButton.setOnClickListener(this);
    }

    private void showASZF() {
        dsRegTermsTextView.setText(R.string.aszf);
    }

    private void showAVSZ() {
        dsRegTermsTextView.setText(R.string.avsz);
    }

    /**
     * Email + Name validity test.
     */
    public boolean isContentValid() {
        boolean res = true;
        if (dsRegEmail.getText().length() > 0 && dsRegName.getText().length() > 0) {

            String regEmail = dsRegEmail.getText().toString();

            String emailRegex = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";
            if (!regEmail.matches(emailRegex)) {
                Toast.makeText(activity, R.string.ds_szemelyes_email_toast, Toast.LENGTH_LONG).show();
                res = false;
            }
        } else {
            Toast.makeText(activity, R.string.ds_szemelyes_nev_email_toast, Toast.LENGTH_LONG).show();
            res = false;
        }
        return res;
    }

    /**
     * The function checks whether AVSZ and ASZF are accepted
     */
    private void validateRegData() {
        // Both checkboxes must be checked before any field is validated; otherwise only the terms
        // toast is shown. Valid input goes to registrate unencoded, and encoding happens there.
        if (dsRegASZF.isChecked() && dsRegAVSZ.isChecked()) {
            if (isContentValid()) {
                registrate(dsRegName.getText().toString(), dsRegEmail.getText().toString());
            }
        } else {
            Toast.makeText(activity, R.string.ds_szemelyes_aszf_toast, Toast.LENGTH_LONG).show();
        }
    }
}
