/*
 * Exercises the store screen of the app under Robolectric. Each test reaches RalrilorActivity
 * through AppTest helpers and waits on idleUntil until the expected view or list appears. It then
 * checks the rows the list shows, the visibility of the warning, spinner and category lines, and
 * the detail screen. Rows are compared as a string of lists of titles. The private helpers at the
 * end tap a button and wait for a new adapter, send a full Enter key press, and follow a web link
 * through BrowserActivity to get the Intent it starts.
 */
package hu.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import hu.ralrilor.activities.BrowserActivity;
import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.ralrilor.MainActivity;
import hu.ralrilor.ralrilor.R;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.PublisherServer;

public class StoreTest extends AppTest {

    /**
     * The full catalogue as rows: five titles, two per row, so the third row holds one. Every test
     * that expects the whole list compares against this string.
     */
    private static final String ALL = "[[Reggeli Hírek, Otthon és Kert], [Mérnök Szemle, Városi Napló], [Ingyenes Hírlevél]]";

    @Test
    public void offlineStartMovesOnAtOnceAndWarns() {
        // The network is removed before MainActivity is built, so the launch itself already runs
        // offline.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No idleUntil precedes this, so the hand-over to RalrilorActivity must happen during
        // setup itself, without waiting on any answer.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RalrilorActivity.class.getName(), next.getComponent().getClassName());

        RalrilorActivity activity = open(next);
        // Offline, the store tab stays reachable but shows the warning layout in place of its
        // content.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_button_piacter).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.piacter_warning_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.piacter_content_holder).getVisibility());
    }

    @Test
    public void startListsTheCatalogueTwoPerRowUnderTheServersCategories() throws Exception {
        final RalrilorActivity activity = start();
        // Készülő Magazin has no issue yet, so it is left out.
        assertEquals(ALL, rows(piacterList(activity)).toString());
        // The category labels are waited for separately from the list, so reading one only after
        // the list has filled could race.
        idleUntil(() -> text(activity, R.id.piacter_button_napilapok).equals("Napilapok"));
        assertEquals("Ingyenes", text(activity, R.id.piacter_button_free));
    }

    @Test
    public void aCategoryButtonListsThatCategoryAndOsszesenAllAgain() throws Exception {
        final RalrilorActivity activity = start();
        final ListView list = piacterList(activity);
        idleUntil(() -> text(activity, R.id.piacter_button_magazinok).equals("Magazinok"));

        showAfterTap(activity, R.id.piacter_button_napilapok);
        assertEquals("[[Reggeli Hírek, Városi Napló]]", rows(list).toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.piacter_detail_line3).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.top_line).getVisibility());

        showAfterTap(activity, R.id.piacter_button_magazinok);
        assertEquals("[[Otthon és Kert]]", rows(list).toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.piacter_detail_line3).getVisibility());

        showAfterTap(activity, R.id.piacter_button_all);
        assertEquals(ALL, rows(list).toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_line).getVisibility());
    }

    @Test
    public void enterSearchesAndAnEmptyQueryStartsNothing() throws Exception {
        final RalrilorActivity activity = start();
        final ListView list = piacterList(activity);
        EditText field = (EditText) activity.findViewById(R.id.search_edit_text);

        // The adapter is kept so the check below proves an empty query left the list untouched,
        // and the spinner staying GONE shows no search began.
        ListAdapter before = list.getAdapter();
        type(activity, field, "");
        pressEnter(field);
        assertSame(before, list.getAdapter());
        assertEquals(View.GONE, activity.findViewById(R.id.piacter_main_spinner).getVisibility());

        // The query matches titles by substring, and only "Városi Napló" contains "i napló".
        type(activity, field, "i napló");
        pressEnter(field);
        // The wait needs both a new adapter and a visible list, since the list may be hidden while
        // a search is under way.
        idleUntil(() -> list.getAdapter() != before && list.getVisibility() == View.VISIBLE);
        assertEquals("[[Városi Napló]]", rows(list).toString());
    }

    @Test
    public void aRowOpensThePublicationsDetailsAndBackReturns() throws Exception {
        final RalrilorActivity activity = start();
        // The first row's button opens the first title, Reggeli Hírek.
        tap(piacterList(activity).getChildAt(0).findViewById(R.id.row_item_button));
        idleUntil(() -> activity.findViewById(R.id.piacter_detailed_kiadvany_nev) != null);

        assertEquals("Reggeli Hírek", text(activity, R.id.piacter_detailed_kiadvany_nev));
        assertEquals("Napilapok", text(activity, R.id.piacter_detailed_kiadvany_kategoria));
        assertEquals("Országos napilap.", text(activity, R.id.piacter_detailed_kiadvany_leiras));
        // The grid holds one cell per issue; this publication has two.
        assertEquals(2, ((GridView) activity.findViewById(R.id.piacter_detailed_grid_view)).getAdapter().getCount());
        assertEquals("Egy lapszám: 290 Ft", text(activity, R.id.piacter_detail_elofizetes_1));
        assertEquals("12 lapszám: 2990 Ft", text(activity, R.id.piacter_detail_elofizetes_2));
        assertEquals("36 lapszám: 7900 Ft", text(activity, R.id.piacter_detail_elofizetes_3));
        // Only three subscription offers exist, so the fourth slot is hidden rather than left
        // empty.
        assertEquals(View.GONE, activity.findViewById(R.id.piacter_detail_elofizetes_4).getVisibility());

        // Going back must rebuild the list screen and drop the detail views.
        activity.onBackPressed();
        idleUntil(() -> activity.findViewById(R.id.piacter_listview_main) != null);
        assertEquals(null, activity.findViewById(R.id.piacter_detailed_kiadvany_nev));
    }

    @Test
    public void aPublicationLinkOpensItsDetailsAndAnyOtherTheMainScreen() throws Exception {
        // A link that is not a publication page carries no kiadvanyId and opens the main screen
        // with the full list.
        Intent other = followLink("https://magazine-portal.example/kapcsolat");
        assertEquals(null, other.getStringExtra("kiadvanyId"));
        assertEquals(ALL, rows(piacterList(open(other))).toString());

        // A /kiadvany/ link with id 105 opens that publication's details directly.
        final RalrilorActivity detail = open(followLink("https://magazine-portal.example/kiadvany/105/ingyenes-hirlevel"));
        idleUntil(() -> detail.findViewById(R.id.piacter_detailed_kiadvany_nev) != null);
        assertEquals("Ingyenes Hírlevél", text(detail, R.id.piacter_detailed_kiadvany_nev));
    }

    @Test
    public void aSecondStartFillsTheListFromTheCacheWhileTheServerIsDown() throws Exception {
        // The first start fills the cache; with the server stopped, the second start can only list
        // from that cache.
        piacterList(start());
        PublisherServer.stop();
        assertEquals(ALL, rows(piacterList(start())).toString());
    }

    @Test
    public void anUnreadableCacheIndexStillListsTheCatalogue() throws Exception {
        // A cachedUrls file that cannot be parsed must not block the list; it still shows ALL.
        Files.write(RuntimeEnvironment.getApplication().getFileStreamPath("cachedUrls").toPath(), "sérült".getBytes());
        assertEquals(ALL, rows(piacterList(start())).toString());
    }

    @Test
    public void aRowsImageTurnsFromThePlaceholderToTheServersImage() throws Exception {
        final ImageView cover = (ImageView) piacterList(start()).getChildAt(0).findViewById(R.id.piacter_search_button);
        // The cover first shows the bundled placeholder, and the wait ends once it is replaced by
        // a drawable from another source.
        idleUntil(() -> shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.ds_tab_digitalstand_logo);
        assertNotEquals(null, ((BitmapDrawable) cover.getDrawable()).getBitmap());
    }

    private static void showAfterTap(final RalrilorActivity activity, int button) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.piacter_listview_main);
        // Without the old adapter, the wait could end on the list shown before the tap.
        final ListAdapter before = list.getAdapter();
        tap(activity.findViewById(button));
        idleUntil(() -> list.getAdapter() != before && list.getVisibility() == View.VISIBLE);
    }

    private static void pressEnter(EditText field) throws InterruptedException {
        // Down and up are both sent, so a handler that reacts to either sees a full press.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The always-true condition only gives posted work a chance to run, and the caller checks
        // the outcome itself.
        idleUntil(() -> true);
    }

    private static Intent followLink(String link) {
        // The link reaches the app as a VIEW intent to BrowserActivity, and the Intent it starts
        // next is what the caller opens.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        return shadowOf(browser).getNextStartedActivity();
    }
}
