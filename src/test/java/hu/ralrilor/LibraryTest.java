/*
 * Exercises the signed-in library end to end: listing owned publications, downloading through the
 * platform DownloadManager, cancelling and hiding downloads, the notification's cancel action,
 * reading, deleting, and the preview reader. The test plays the download service itself:
 * downloaderWaits fetches each pending request to its destination and marks it running, and
 * completeDownloads then marks running requests successful and broadcasts
 * ACTION_DOWNLOAD_COMPLETE, so the two must be called in that order. Before each test,
 * playTheDevice registers the downloads list as a launcher activity.
 */
package hu.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import hu.ralrilor.activities.PDFReaderActivity;
import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.model.Kiadvany;
import hu.ralrilor.model.Lapszam;
import hu.ralrilor.ralrilor.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The tests play the device where Robolectric does not: its storage, its downloads UI and its
 * download service.
 */
@Config(shadows = LibraryTest.LegacyStorageRequest.class)
public class LibraryTest extends AppTest {

    /**
     * An app that targets API 22 keeps legacy external storage on a device, where a download may go
     * to any public folder, and public folders lie inside the external storage directory;
     * Robolectric's shadow accepts only the standard folders from API 29 on, and keeps them elsewhere.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // Places the folder under the external storage root and creates it first, so the copy
            // in downloaderWaits can write there. A download therefore lands below
            // getExternalStorageDirectory(), for example under Op3ndott_Magazines/1011, where the
            // tests look for it.
            File base = new File(Environment.getExternalStorageDirectory(), dirType);
            base.mkdirs();
            setDestinationFromBase(base, subPath);
            // Returns the real request so that calls can be chained as on the platform.
            return request;
        }
    }

    /**
     * The downloads list activity. The download flow needs it to be present: when the cancel test
     * removes it, the download fails at once.
     */
    private static final ComponentName DOWNLOAD_LIST = new ComponentName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");

    @Before
    public void playTheDevice() throws Exception {
        // The system's downloads list, a launcher activity.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        // Both categories are added so the activity resolves as a launcher and for intents with
        // the default category.
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // addActivityIfNotPresent lets playTheDevice run a second time within one test, which the
        // cancel test does after removing the activity.
        packages.addActivityIfNotPresent(DOWNLOAD_LIST);
        packages.addIntentFilterForActivity(DOWNLOAD_LIST, launcher);
    }

    @Test
    public void theLibraryListsTheUsersPublicationsAndATapOpensItsIssues() throws Exception {
        // The grants decide which publications the library lists; two grants give two entries.
        server.grant("proba", "1011");
        server.grant("proba", "1041");
        final RalrilorActivity activity = start();
        tap(activity.findViewById(R.id.tab_button_kiadvanyok));
        // Signed out, the Kiadványaim tab shows the login link rather than the library.
        assertNotEquals(null, activity.findViewById(R.id.digitalstand_login));

        GridView library = library(activity);
        assertEquals(2, library.getAdapter().getCount());
        // The two entries come back in this fixed order, Reggeli Hírek first.
        assertEquals("Reggeli Hírek", ((Kiadvany) library.getAdapter().getItem(0)).nev);
        assertEquals("Városi Napló", ((Kiadvany) library.getAdapter().getItem(1)).nev);

        View issue = openFirstPublication(activity);
        // The publication lists only its owned issue, offered for reading and for download.
        assertEquals(1, ((GridView) activity.findViewById(R.id.kiadvany_detail_grid_view)).getAdapter().getCount());
        assertEquals("Olvasás", text(issue, R.id.grid_cell_item_button));
        assertEquals("Letöltés", text(issue, R.id.grid_cell_download_button));
    }

    @Test
    public void aDownloadAsksWithTheSizeAndSavesTheIssueWhichThenOpensOffline() throws Exception {
        RalrilorActivity activity = libraryIssue();
        tap(cell(activity).findViewById(R.id.grid_cell_download_button));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation states the issue size in MB before anything is enqueued.
        assertEquals("A lapszám mérete 3 MB. Letölti?", shadowOf(confirm).getMessage().toString());
        tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        downloaderWaits();
        // While the download is queued, the in-app popup is visible and a notification is posted
        // under the issue's id, 1011.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_dialog).getVisibility());
        assertNotEquals(null, shadowOf(notifications()).getNotification(1011));

        completeDownloads();
        // After completion the app unregisters its ACTION_DOWNLOAD_COMPLETE receiver, hides the
        // popup and turns the button into Törlés.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(receiver -> receiver.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        assertEquals(View.GONE, activity.findViewById(R.id.download_dialog).getVisibility());
        assertEquals("Törlés", text(cell(activity), R.id.grid_cell_download_button));
        // Downloaded issues are kept per user in proba.dt. Clearing the in-memory list and
        // reloading it shows that the file holds issue 1011.
        assertTrue(activity.getFileStreamPath("proba.dt").exists());
        activity.app.database.downloadedLapszamok.clear();
        activity.app.database.loadUserData();
        assertEquals("1011", ((Lapszam) activity.app.database.downloadedLapszamok.get(0)).ID);
        // The library's next answer lists the saved issue as downloaded only.
        tap(activity.findViewById(R.id.tab_button_kiadvanyok));
        idleUntil(() -> activity.findViewById(R.id.kiadvanyok_grid_view) != null
                && activity.findViewById(R.id.kiadvanyok_grid_view).getVisibility() == View.VISIBLE);
        // notDownloadedLapszamok must be empty, because the only owned issue has been downloaded.
        assertEquals(0, activity.app.database.notDownloadedLapszamok.size());
        openFirstPublication(activity);

        // With no active network, reading must open the saved copy, which shows page 1 of 4.
        offline();
        tap(cell(activity).findViewById(R.id.grid_cell_item_button));
        PDFReaderActivity reader = reader(activity);
        assertEquals("1 / 4", text(reader, R.id.reader_page_counter_textview));

        // A saved file that does not open leaves the reader loading.
        Files.write(new File(Environment.getExternalStorageDirectory(), "Op3ndott_Magazines/1011/android_pdf/Merged.ifda").toPath(), "nem PDF".getBytes());
        tap(cell(activity).findViewById(R.id.grid_cell_item_button));
        // Built directly instead of through reader(), which would wait for the loading screen to
        // go away.
        reader = Robolectric.buildActivity(PDFReaderActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.reader_loading_screen).getVisibility());
    }

    @Test
    public void thePopupsCancelStopsTheDownloadItsBackgroundButtonOnlyHidesItAndNoDownloadsListFailsIt() throws Exception {
        RalrilorActivity activity = libraryIssue();
        // Without the downloads list, the download fails right after confirmation: no popup, a
        // failure toast, and the read button stays enabled.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(DOWNLOAD_LIST);
        tap(cell(activity).findViewById(R.id.grid_cell_download_button));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        View popup = activity.findViewById(R.id.download_dialog);
        assertEquals(View.GONE, popup.getVisibility());
        assertEquals("A letöltés nem sikerült.", ShadowToast.getTextOfLatestToast());
        assertTrue(cell(activity).findViewById(R.id.grid_cell_item_button).isEnabled());

        // Registers the downloads list again so the next downloads can proceed.
        playTheDevice();
        download(activity);
        popup = activity.findViewById(R.id.download_dialog);
        // Inside the popup, grid_cell_item_button acts as cancel. It removes the request, leaving
        // a count of 0, and cancels notification 1011.
        tap(popup.findViewById(R.id.grid_cell_item_button));
        assertEquals(View.GONE, popup.getVisibility());
        assertEquals(0, shadowOf(downloads()).getRequestCount());
        assertEquals(null, shadowOf(notifications()).getNotification(1011));

        download(activity);
        popup = activity.findViewById(R.id.download_dialog);
        // The background button only hides the popup. The request stays queued and still completes
        // afterwards.
        tap(popup.findViewById(R.id.ds_download_background_button));
        assertEquals(View.GONE, popup.getVisibility());
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        completeDownloads();
        assertEquals("Törlés", text(cell(activity), R.id.grid_cell_download_button));
    }

    @Test
    public void theNotificationsCancelActionRemovesItsDownloadAndNotificationAndNoOther() throws Exception {
        // A second grant, so the library lists two publications and two downloads can run side by
        // side.
        server.grant("proba", "1041");
        final RalrilorActivity activity = libraryIssue();
        download(activity);
        // Városi Napló's issue downloads beside it.
        tap(activity.findViewById(R.id.tab_button_kiadvanyok));
        idleUntil(() -> activity.findViewById(R.id.kiadvanyok_grid_view) != null
                && ((GridView) activity.findViewById(R.id.kiadvanyok_grid_view)).getChildCount() == 2);
        // Index 1 of the library grid is the second publication, Városi Napló.
        tap(((GridView) activity.findViewById(R.id.kiadvanyok_grid_view)).getChildAt(1).findViewById(R.id.grid_cell_item_button));
        idleUntil(() -> cell(activity) != null);
        tap(cell(activity).findViewById(R.id.grid_cell_download_button));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Waits until both notifications exist before cancelling one of them.
        idleUntil(() -> shadowOf(notifications()).getNotification(1041) != null);

        Notification notification = shadowOf(notifications()).getNotification(1011);
        // Fires the first action of notification 1011. Only that download is removed, which leaves
        // one request, and only that notification disappears.
        notification.actions[0].actionIntent.send();
        idleUntil(() -> shadowOf(downloads()).getRequestCount() == 1);
        assertEquals(null, shadowOf(notifications()).getNotification(1011));
        assertNotEquals(null, shadowOf(notifications()).getNotification(1041));
    }

    @Test
    public void theReaderCountsPagesMovesJumpsTogglesAndGoesBack() throws Exception {
        RalrilorActivity activity = libraryIssue();
        tap(cell(activity).findViewById(R.id.grid_cell_item_button));
        final PDFReaderActivity reader = reader(activity);
        assertEquals("1 / 4", text(reader, R.id.reader_page_counter_textview));

        // Right and left move one page each. A thumbnail tap jumps to its index, so index 2 gives
        // page 3. After moving right to page 4, tapping the same thumbnail brings the reader back
        // to 3.
        tap(reader.findViewById(R.id.reader_right_button));
        assertEquals("2 / 4", text(reader, R.id.reader_page_counter_textview));
        tap(reader.findViewById(R.id.reader_left_button));
        assertEquals("1 / 4", text(reader, R.id.reader_page_counter_textview));
        thumbnail(reader, 2);
        assertEquals("3 / 4", text(reader, R.id.reader_page_counter_textview));
        tap(reader.findViewById(R.id.reader_right_button));
        thumbnail(reader, 2);
        assertEquals("3 / 4", text(reader, R.id.reader_page_counter_textview));

        View controls = reader.findViewById(R.id.lapszamkep_holder);
        int before = controls.getVisibility();
        // Tapping the page view toggles the visibility of the thumbnail holder.
        tap(((ViewGroup) reader.findViewById(R.id.reader_pdf_reader_holder)).getChildAt(0));
        assertNotEquals(before, controls.getVisibility());

        // Back finishes the reader and explicitly starts RalrilorActivity.
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        assertEquals(RalrilorActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingRemovesAnIssueAndDeleteAllEmptiesTheLibraryFolder() throws Exception {
        final RalrilorActivity activity = libraryIssue();
        download(activity);
        completeDownloads();
        // Once the issue is downloaded, this button deletes it: the issue's folder under external
        // storage is removed and the button returns to Letöltés.
        tap(cell(activity).findViewById(R.id.grid_cell_download_button));
        assertEquals("A lapszám törölve.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Op3ndott_Magazines/1011").exists());
        assertEquals(0, activity.app.database.downloadedLapszamok.size());
        idleUntil(() -> cell(activity) != null && text(cell(activity), R.id.grid_cell_download_button).equals("Letöltés"));

        download(activity);
        completeDownloads();
        // Delete-all in settings clears every downloaded issue and the whole library folder. The
        // folder's removal is polled because it completes later.
        tap(activity.findViewById(R.id.tab_button_settings));
        tap(activity.findViewById(R.id.tab_bar_options_delete));
        assertEquals("A letöltött lapszámok törölve.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.app.database.downloadedLapszamok.size());
        idleUntil(() -> !new File(Environment.getExternalStorageDirectory(), "Op3ndott_Magazines").exists());
    }

    @Test
    public void lookingInsideReadsThePreviewAFreeIssueWholeAndOfflineOnlyWarns() throws Exception {
        RalrilorActivity activity = start();
        // Place 0 in Piactér is the first publication; tapping its cover opens a preview of two
        // pages.
        openDetails(activity, 0);
        tap(activity.findViewById(R.id.piacter_detailed_kiadvany_kep));
        PDFReaderActivity reader = reader(activity);
        assertEquals("1 / 2", text(reader, R.id.reader_page_counter_textview));

        // Back leads to the publication again, and Back there to the list.
        reader.onBackPressed();
        // The intent the reader started on Back reopens the publication's details.
        activity = open(shadowOf(reader).getNextStartedActivity());
        idleUntil(() -> true);
        // Back on the details returns to the list, where place 4 opens the free publication; its
        // piacter_detail_main_belenezek button reads all three pages.
        activity.onBackPressed();
        openDetails(activity, 4);
        tap(activity.findViewById(R.id.piacter_detail_main_belenezek));
        reader = reader(activity);
        assertEquals("1 / 3", text(reader, R.id.reader_page_counter_textview));

        reader.onBackPressed();
        activity = open(shadowOf(reader).getNextStartedActivity());
        final RalrilorActivity details = activity;
        idleUntil(() -> details.findViewById(R.id.piacter_detail_main_belenezek) != null);
        assertEquals("Ingyenes Hírlevél", text(activity, R.id.piacter_detailed_kiadvany_nev));
        // Offline, the same button shows an alert and starts nothing.
        offline();
        tap(activity.findViewById(R.id.piacter_detail_main_belenezek));
        assertEquals("Az olvasáshoz internetkapcsolat szükséges.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Turned, the screen shows the notice again.
        activity.recreate();
        idleUntil(() -> true);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // After recreate, the alert must be showing again with the same message.
        assertTrue(notice.isShowing());
        assertEquals("Az olvasáshoz internetkapcsolat szükséges.", shadowOf(notice).getMessage().toString());
    }

    /** Signed in with issue 1011 of Reggeli Hírek owned, its publication opened from the library. */
    private RalrilorActivity libraryIssue() throws Exception {
        server.grant("proba", "1011");
        RalrilorActivity activity = start();
        library(activity);
        openFirstPublication(activity);
        return activity;
    }

    private static GridView library(final RalrilorActivity activity) throws Exception {
        // signIn only waits for the grid to exist, so this also waits until the grid is visible
        // and has cells.
        signIn(activity);
        final GridView grid = (GridView) activity.findViewById(R.id.kiadvanyok_grid_view);
        idleUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() > 0);
        return grid;
    }

    private static View openFirstPublication(final RalrilorActivity activity) throws Exception {
        // Opens the first library entry and waits for its issues grid to be laid out.
        tap(((GridView) activity.findViewById(R.id.kiadvanyok_grid_view)).getChildAt(0).findViewById(R.id.grid_cell_item_button));
        idleUntil(() -> cell(activity) != null);
        return cell(activity);
    }

    private static View cell(RalrilorActivity activity) {
        GridView issues = (GridView) activity.findViewById(R.id.kiadvany_detail_grid_view);
        // Returns null while the issues grid is not on screen, which lets callers poll for it.
        return issues == null ? null : issues.getChildAt(0);
    }

    private static void download(RalrilorActivity activity) throws Exception {
        tap(cell(activity).findViewById(R.id.grid_cell_download_button));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        downloaderWaits();
    }

    private static PDFReaderActivity reader(RalrilorActivity activity) throws Exception {
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFReaderActivity.class.getName(), open.getComponent().getClassName());
        final PDFReaderActivity reader = Robolectric.buildActivity(PDFReaderActivity.class, open).setup().visible().get();
        // The loading screen shows when the reader needs files, so the test plays the download
        // service before waiting for it to hide. An issue that is already downloaded skips this
        // step.
        if (reader.findViewById(R.id.reader_loading_screen).getVisibility() == View.VISIBLE) {
            downloaderWaits();
            completeDownloads();
        }
        idleUntil(() -> reader.findViewById(R.id.reader_loading_screen).getVisibility() == View.GONE);
        return reader;
    }

    private static void thumbnail(PDFReaderActivity reader, int page) throws Exception {
        AdapterView<?> strip = (AdapterView<?>) reader.findViewById(R.id.lapszamkep_scrollview);
        // Position and id are both set to the page index, matching what a tap on that thumbnail
        // passes.
        strip.performItemClick(strip.getAdapter().getView(page, null, strip), page, page);
        idleUntil(() -> true);
    }

    private static void offline() {
        // Clearing the active network info makes the ConnectivityManager report no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    private static DownloadManager downloads() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The Downloader enqueues on its own thread and then listens for the completion; the device's
     * download service meanwhile fetches each new request to its destination.
     */
    private static void downloaderWaits() throws Exception {
        // Waits for the completion receiver, which the Downloader registers after enqueueing, so
        // the requests are in place before the scan.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(receiver -> receiver.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        // Scans request ids 0 through 999; a request with a higher id would be skipped.
        for (long id = 0; id < 1000; id++) {
            DownloadManager.Request request = shadowOf(downloads()).getRequest(id);
            // Only requests that are neither running nor successful are fetched, so calling this
            // again does not copy a download twice.
            if (request != null && shadowOf(request).getStatus() != DownloadManager.STATUS_RUNNING
                    && shadowOf(request).getStatus() != DownloadManager.STATUS_SUCCESSFUL) {
                File file = new File(shadowOf(request).getDestination().getPath());
                // Fetches the request's URI from the server and writes it to the destination,
                // replacing any earlier file.
                try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // Setting total and downloaded bytes to the file length makes the progress read as
                // complete while the status is still running.
                shadowOf(request).setTotalSize(file.length());
                shadowOf(request).setBytesSoFar(file.length());
                shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
            }
        }
    }

    /** The download service finishes the fetched requests and says so. */
    private static void completeDownloads() throws Exception {
        for (long id = 0; id < 1000; id++) {
            DownloadManager.Request request = shadowOf(downloads()).getRequest(id);
            // Each running request becomes successful and gets its own completion broadcast,
            // carrying its id.
            if (request != null && shadowOf(request).getStatus() == DownloadManager.STATUS_RUNNING) {
                shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            }
        }
        // Lets the app's receivers handle the broadcasts before the caller asserts.
        idleUntil(() -> true);
    }
}
