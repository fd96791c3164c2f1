/*
 * Drives the account flows through the UI against the PublisherServer that AppTest starts: sign-in
 * and sign-out, registration and its validation toasts, the terms tabs, language choice, and
 * buying versus reading from a publication's details. Each test launches the app with start(),
 * taps views, and uses idleUntil to wait for asynchronous answers before asserting on toasts, view
 * text, files and started intents. Session persistence is checked across restartProcess, which
 * clears the singletons and creates the application again.
 */
package hu.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import hu.ralrilor.activities.PDFReaderActivity;
import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.model.DataManager;
import hu.ralrilor.ralrilor.R;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    @Test
    public void signingInShowsTheNameOpensTheLibraryAndLastsToTheNextStart() throws Exception {
        RalrilorActivity activity = start();
        signIn(activity);
        assertEquals("Sikeres bejelentkezés.", ShadowToast.getTextOfLatestToast());
        assertEquals("proba", text(activity, R.id.tab_textview_username_list));
        // Sign-in saves the session to the app's private file "s.s"; the sign-out test checks that
        // this file is removed.
        assertTrue(activity.getFileStreamPath("s.s").exists());
        // Waits until something has logged under the tag ID_CACHE, so the next check also covers
        // the logs written after sign-in.
        idleUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.tag.equals("ID_CACHE")));
        // No log message may contain the session id.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(DataManager.sessionId)));

        // restartProcess clears DataManager.sessionId and the singleton refs and runs
        // Application.onCreate again, so the next start can restore the signed-in name only from
        // "s.s".
        restartProcess();
        RalrilorActivity next = start();
        assertEquals(View.VISIBLE, next.findViewById(R.id.tab_textview_username_list).getVisibility());
        assertEquals("proba", text(next, R.id.tab_textview_username_list));
        // With a restored session, the settings button offers logout (Kijelentkezés) instead of
        // login.
        assertEquals("Kijelentkezés", text(next, R.id.tab_bar_options_logout));
    }

    @Test
    public void aWrongPasswordFailsAndClearsThePassword() throws Exception {
        RalrilorActivity activity = start();
        signIn(activity, "proba", "rossz");
        // The rejection arrives asynchronously, so the test polls the latest toast instead of
        // reading it right after the tap.
        idleUntil(() -> "Sikertelen bejelentkezés.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("", text(activity, R.id.digitalstand_login_password));
        // A failed sign-in must leave no session id behind.
        assertEquals(null, DataManager.sessionId);
    }

    @Test
    public void registeringClearsTheFormAndEachMistakeHasItsToast() throws Exception {
        RalrilorActivity activity = start();
        // Registration is reached the same way as sign-in: the Kiadványaim tab while signed out,
        // then its registration link.
        tap(activity.findViewById(R.id.tab_button_kiadvanyok));
        tap(activity.findViewById(R.id.digitalstand_registration));

        register(activity, "Új Olvasó", "uj.olvaso@example.com", true);
        idleUntil(() -> "Sikeres regisztráció, a jelszót e-mailben küldjük.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // A successful registration empties both form fields, which lets the next attempt start
        // from a blank form.
        assertEquals("", text(activity, R.id.ds_reg_name_edittext));
        assertEquals("", text(activity, R.id.ds_reg_email_edittext));

        // Opens the form again and reuses the e-mail under another name, which the server must
        // refuse as already registered.
        tap(activity.findViewById(R.id.digitalstand_registration));
        register(activity, "Másik Olvasó", "uj.olvaso@example.com", true);
        idleUntil(() -> "Ezzel az e-mail címmel már regisztráltak.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // The next three mistakes are caught before any request goes out, so each toast is read
        // right after the tap without waiting: an empty name, an e-mail without @, and the second
        // terms box left unticked.
        register(activity, "", "harmadik@example.com", true);
        assertEquals("Adja meg a nevét és az e-mail címét!", ShadowToast.getTextOfLatestToast());
        register(activity, "Harmadik", "harmadik.example.com", true);
        assertEquals("Hibás e-mail cím.", ShadowToast.getTextOfLatestToast());
        register(activity, "Harmadik", "harmadik@example.com", false);
        assertEquals("Fogadja el az ÁSZF-et és az ÁVSZ-t!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachTermsTabShowsItsOwnText() throws Exception {
        RalrilorActivity activity = start();
        tap(activity.findViewById(R.id.tab_button_kiadvanyok));
        tap(activity.findViewById(R.id.digitalstand_registration));

        tap(activity.findViewById(R.id.digitalstand_reg_tab_avsz));
        // Both tabs write into the same text view, each with its own string resource.
        assertEquals(activity.getString(R.string.avsz), text(activity, R.id.digitalstand_reg_terms_of_use_text_view));
        tap(activity.findViewById(R.id.digitalstand_reg_tab_aszf));
        assertEquals(activity.getString(R.string.aszf), text(activity, R.id.digitalstand_reg_terms_of_use_text_view));
    }

    @Test
    public void signingOutClearsTheSessionAndShowsPiacter() throws Exception {
        RalrilorActivity activity = start();
        signIn(activity);

        tap(activity.findViewById(R.id.tab_button_settings));
        tap(activity.findViewById(R.id.tab_bar_options_logout));
        assertEquals("Sikeres kijelentkezés.", ShadowToast.getTextOfLatestToast());
        // Sign-out deletes "s.s" and clears the in-memory session id.
        assertFalse(activity.getFileStreamPath("s.s").exists());
        assertEquals(null, DataManager.sessionId);
        // The settings button changes back to login (Bejelentkezés), and the user name is hidden
        // entirely (GONE).
        assertEquals("Bejelentkezés", text(activity, R.id.tab_bar_options_logout));
        assertEquals(View.GONE, activity.findViewById(R.id.tab_textview_username_list).getVisibility());
        // piacterList waits until the Piactér list is visible and has at least one child, so the
        // test passes only if sign-out lands there.
        piacterList(activity);
    }

    @Test
    public void aChosenLanguageIsSavedAppliedAndRestartsTheScreen() throws Exception {
        RalrilorActivity activity = start();
        // Picking a language other than the current one finishes this screen and starts an intent
        // for the same component.
        pickLanguage(activity, "en");
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getIntent().getComponent(), restart.getComponent());
        // The choice is both stored in the app database and applied to the default Locale.
        assertEquals("en", activity.app.database.loadLanguage());
        assertEquals("en", Locale.getDefault().getLanguage());

        RalrilorActivity restarted = open(restart);
        // Picking the language that is already active must neither finish the screen nor start
        // anything.
        pickLanguage(restarted, "en");
        assertFalse(restarted.isFinishing());
        assertEquals(null, shadowOf(restarted).getNextStartedActivity());
    }

    @Test
    public void buyingOpensTheCartWithTheSessionAndAsksGuestsToSignIn() throws Exception {
        final RalrilorActivity activity = start();
        openDetails(activity, 3);
        tap(activity.findViewById(R.id.piacter_detail_elofizetes_1));
        // A guest gets the same sign-in toast from the subscription button and from the grid cell
        // button.
        assertEquals("A vásárláshoz bejelentkezés szükséges!", ShadowToast.getTextOfLatestToast());
        tap(firstCellButton(activity));
        assertEquals("A vásárláshoz bejelentkezés szükséges!", ShadowToast.getTextOfLatestToast());
        // The guest is taken to the sign-in form inside the app, so no intent is started.
        idleUntil(() -> activity.findViewById(R.id.digitalstand_login) != null);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Signing in from there returns to the publication.
        signIn(activity, "proba", "titok123");
        idleUntil(() -> activity.findViewById(R.id.piacter_detailed_grid_view) != null
                && ((GridView) activity.findViewById(R.id.piacter_detailed_grid_view)).getChildCount() > 0);
        assertEquals("Városi Napló", text(activity, R.id.piacter_detailed_kiadvany_nev));
        // Each cart URL carries the session id, the language hu and the layout name as query
        // parameters.
        String session = "?uniqueHash=" + DataManager.sessionId + "&lng=hu&layout=ralrilor";
        tap(activity.findViewById(R.id.piacter_detail_elofizetes_1));
        // The two subscription buttons open different cart paths on one host, and the grid cell's
        // button opens the same lapszam path as the first but on another host. viewed() checks
        // that each is an ACTION_VIEW intent.
        assertEquals("https://newsstand.example/android/_android/_kosar/lapszam_104_1041" + session, viewed(activity));
        tap(activity.findViewById(R.id.piacter_detail_elofizetes_2));
        assertEquals("https://newsstand.example/android/_android/_kosar/5041" + session, viewed(activity));
        tap(firstCellButton(activity));
        assertEquals("https://press-kiosk.example/android/_android/_kosar/lapszam_104_1041" + session, viewed(activity));
    }

    @Test
    public void aFreeIssueIsReadInsteadOfBought() throws Exception {
        RalrilorActivity activity = start();
        openDetails(activity, 4);
        View read = firstCellButton(activity);
        // For a free issue the cell button reads Olvasás and starts PDFReaderActivity instead of a
        // cart.
        assertEquals("Olvasás", ((Button) read).getText().toString());
        tap(read);
        assertEquals(PDFReaderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Always ticks the first terms box. The terms flag sets only the ÁVSZ box, so false triggers
     * the terms toast.
     */
    private static void register(RalrilorActivity activity, String name, String email, boolean terms) throws Exception {
        type(activity, (EditText) activity.findViewById(R.id.ds_reg_name_edittext), name);
        type(activity, (EditText) activity.findViewById(R.id.ds_reg_email_edittext), email);
        ((CheckBox) activity.findViewById(R.id.digitalstand_terms_checkbox)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.digitalstand_avsz_checkbox)).setChecked(terms);
        tap(activity.findViewById(R.id.ds_reg_button));
    }

    private static void pickLanguage(RalrilorActivity activity, String code) throws Exception {
        tap(activity.findViewById(R.id.tab_button_settings));
        tap(activity.findViewById(R.id.tab_bar_options_language));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks by index in R.array.languages, the array the dialog lists, so code must be one of
        // its entries; otherwise indexOf returns -1.
        shadowOf(dialog).clickOnItem(Arrays.asList(activity.getResources().getStringArray(R.array.languages)).indexOf(code));
        idleUntil(() -> true);
    }

    private static View firstCellButton(RalrilorActivity activity) {
        // Child 0 is the first cell on screen, which exists only after openDetails has waited for
        // the grid to have children.
        return ((GridView) activity.findViewById(R.id.piacter_detailed_grid_view)).getChildAt(0).findViewById(R.id.grid_cell_item_button);
    }

    private static String viewed(RalrilorActivity activity) {
        // Takes the next started intent off the queue, so each call checks a new one.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }
}
